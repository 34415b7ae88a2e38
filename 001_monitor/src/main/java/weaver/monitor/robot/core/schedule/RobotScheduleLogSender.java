/*
 * Records scheduled-job execution events for a monitoring agent and forwards them in batches to a
 * master server, keeping a local file as a durable backlog. logEvent writes each event as one JSON
 * line to a per-day file and queues it. A single daemon thread drains up to 50 queued events every
 * 500 ms, trims each to a fixed set of keys and sends them. After a successful send it saves a
 * cursor timestamp, and on the first start the day files are read again so that events at or after
 * that cursor are queued. Files not modified for seven days are deleted after each batch attempt,
 * and a static switch gates both logging and sending.
 */
package weaver.monitor.robot.core.schedule;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.util.IPUtil;
import weaver.monitor.common.RuntimeUtil;

public class RobotScheduleLogSender {

    private static final Logger logger = LogManager.getLogger(RobotScheduleLogSender.class);

    private static final String LOG_DIR_NAME = "schedule";
    private static final String LOG_FILE_PREFIX = "schedule-execution-";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static final String CURSOR_FILE_NAME = "schedule-log-cursor.txt";
    /**
     * Upper bound on events taken from the queue per run; a backlog of 120 events goes out as 50,
     * 50 and 20 over three runs.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Used both as the first delay and as the pause between the end of one run and the start of
     * the next, because the task uses a fixed delay.
     */
    private static final int BATCH_INTERVAL_MS = 500;
    /**
     * Age limit that cleanupOldFiles applies to a file's last-modified time, not to the day in its
     * name.
     */
    private static final int RETAIN_DAYS = 7;

    private static final String MASTER_ACTION = "ScheduleExecutionLogHandler";
    private static final String MASTER_RULE = "scheduleLog";

    private RobotScheduleLogSender() {
    }

    /**
     * The instance is created when getInstance first touches this holder class, relying on class
     * initialization happening once.
     */
    private static class RobotScheduleLogSenderHolder {
        private static final RobotScheduleLogSender INSTANCE = new RobotScheduleLogSender();
    }

    public static RobotScheduleLogSender getInstance() {
        return RobotScheduleLogSenderHolder.INSTANCE;
    }

    /**
     * Only parseLogTime uses this formatter, for startTime or fireTime values that are text rather
     * than numbers.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Unbounded, so offer does not block; it holds live events, events reloaded from files and
     * events put back after a failed send.
     */
    private final BlockingQueue<Map<String, Object>> sendQueue = new LinkedBlockingQueue<>();
    /**
     * One daemon thread runs every sendBatch call, so batches do not overlap and the thread does
     * not keep the JVM alive.
     */
    private final ScheduledExecutorService senderExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "robot-schedule-log-sender");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Static and volatile so that a change made from any thread is seen by the sender thread; it
     * starts false, so nothing is logged until setEnabled(true).
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabledFlag) {
        enabled = enabledFlag;
        logger.info("代理节点执行日志开关状态变更为: {}", enabledFlag);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The enabled check comes first, so while disabled the sender is not even started; an enabled
     * call with a null or empty map still starts it but records nothing.
     */
    public void logEvent(Map<String, Object> event) {
        if (!enabled) {
            return;
        }
        start();
        if (event == null || event.isEmpty()) {
            return;
        }
        appendToFile(event);
        // The event goes to the file before the queue, so it is still on disk after a restart even
        // if it was never sent.
        sendQueue.offer(event);
    }

    /**
     * Synchronized together with the started flag so the backlog is loaded and the task scheduled
     * once; later calls return at once.
     */
    public synchronized void start() {
        if (started.get()) {
            return;
        }
        started.set(true);
        // Reloading happens before scheduling and, when reached through logEvent, before the first
        // new event is queued, so old events sit ahead of new ones.
        loadBacklog();
        senderExecutor.scheduleWithFixedDelay(this::sendBatch,
                BATCH_INTERVAL_MS, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow stops the scheduled task, but started stays true, so a later start call does not
     * schedule it again.
     */
    public synchronized void stop() {
        senderExecutor.shutdownNow();
    }

    private void appendToFile(Map<String, Object> event) {
        try {
            File logFile = getTodayLogFile();
            FileUtils.writeStringToFile(logFile,
                    JSON.toJSONString(event) + System.lineSeparator(),
                    StandardCharsets.UTF_8, true);
        } catch (Exception e) {
            logger.error("写入代理执行日志文件异常", e);
        }
    }

    private File getTodayLogFile() {
        File dir = new File(RuntimeUtil.getAppLogPath(), LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name embeds the current local day as yyyyMMdd, so events roll into a new file when
        // the day changes.
        return new File(dir, LOG_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date()) + LOG_FILE_SUFFIX);
    }

    private File getLogDir() {
        File dir = new File(RuntimeUtil.getAppLogPath(), LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File getCursorFile() {
        return new File(getLogDir(), CURSOR_FILE_NAME);
    }

    /**
     * Returns 0 when the cursor file is missing, blank, unreadable or not a number, which makes
     * loadBacklog queue every line in the day files.
     */
    private long readCursorTime() {
        try {
            File cursorFile = getCursorFile();
            if (!cursorFile.exists()) {
                return 0;
            }
            String text = FileUtils.readFileToString(cursorFile, StandardCharsets.UTF_8).trim();
            if (!StringUtils.isNotBlank(text)) {
                return 0;
            }
            return Long.parseLong(text);
        } catch (Exception e) {
            logger.error("读取执行日志发送游标异常", e);
            return 0;
        }
    }

    /**
     * Replaces the file contents (append is false) with the single millisecond value.
     */
    private void saveCursorTime(long cursorTime) {
        try {
            FileUtils.writeStringToFile(getCursorFile(),
                    String.valueOf(cursorTime), StandardCharsets.UTF_8, false);
        } catch (Exception e) {
            logger.error("保存执行日志发送游标异常", e);
        }
    }

    /**
     * Reads every day file, oldest modified first, and queues each line whose time is at or after
     * the saved cursor; a line that fails to parse is logged and skipped without stopping the
     * rest.
     */
    @SuppressWarnings("unchecked")
    private void loadBacklog() {
        try {
            long cursorTime = readCursorTime();
            File logDir = getLogDir();
            File[] files = logDir.listFiles((dir, name) ->
                    name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX));
            if (files == null || files.length == 0) {
                return;
            }
            // Sorting by last-modified time puts earlier days first, so the queue holds events
            // roughly in time order.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int loaded = 0;
            for (File file : files) {
                List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    try {
                        Map<String, Object> event = JSON.parseObject(line, Map.class);
                        long logTime = parseLogTime(event);
                        // Newer or equal. An event whose time equals the cursor is queued again,
                        // since it may not have been sent.
                        if (logTime >= cursorTime) {
                            sendQueue.offer(event);
                            loaded++;
                        }
                    } catch (Exception e) {
                        logger.error("解析历史执行日志行异常, line: {}", line, e);
                    }
                }
            }
            logger.info("加载代理执行日志离线待发送记录 {} 条", loaded);
        } catch (Exception e) {
            logger.error("加载代理执行日志离线记录异常", e);
        }
    }

    /**
     * Gets the event time in milliseconds from startTime first and then fireTime, each taken as a
     * number or parsed as yyyy-MM-dd HH:mm:ss text. If both are absent, or a parse throws, the
     * current time is returned; a startTime that fails to parse therefore yields the current time
     * without fireTime being tried.
     */
    private long parseLogTime(Map<String, Object> event) {
        try {
            Object startTime = event.get("startTime");
            if (startTime != null) {
                if (startTime instanceof Number) {
                    return ((Number) startTime).longValue();
                }
                Date date = dateFormat.parse(String.valueOf(startTime));
                if (date != null) {
                    return date.getTime();
                }
            }
            Object fireTime = event.get("fireTime");
            if (fireTime != null) {
                if (fireTime instanceof Number) {
                    return ((Number) fireTime).longValue();
                }
                Date date = dateFormat.parse(String.valueOf(fireTime));
                if (date != null) {
                    return date.getTime();
                }
            }
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis();
    }

    /**
     * Runs on the sender thread. When disabled it drops everything queued, including reloaded
     * backlog; otherwise it sends one batch and puts the batch back if the send fails.
     */
    private void sendBatch() {
        if (!enabled) {
            sendQueue.clear();
            return;
        }
        List<Map<String, Object>> batch = new ArrayList<>();
        // drainTo removes at most BATCH_SIZE events in one step, leaving the rest for later runs.
        sendQueue.drainTo(batch, BATCH_SIZE);
        if (batch.isEmpty()) {
            return;
        }
        try {
            List<Map<String, Object>> sendList = new ArrayList<>();
            long maxCursor = 0;
            for (Map<String, Object> event : batch) {
                // Only these twelve keys go into the payload; other keys stay in the file only,
                // and a missing key is sent with a null value.
                Map<String, Object> clean = new HashMap<>();
                clean.put("executionId", event.get("executionId"));
                clean.put("serverId", event.get("serverId"));
                clean.put("jobId", event.get("jobId"));
                clean.put("jobGroup", event.get("jobGroup"));
                clean.put("jobName", event.get("jobName"));
                clean.put("nodeIp", event.get("nodeIp"));
                clean.put("fireTime", event.get("fireTime"));
                clean.put("startTime", event.get("startTime"));
                clean.put("endTime", event.get("endTime"));
                clean.put("status", event.get("status"));
                clean.put("costMs", event.get("costMs"));
                clean.put("errorMsg", event.get("errorMsg"));
                sendList.add(clean);

                long logTime = parseLogTime(event);
                if (logTime > maxCursor) {
                    maxCursor = logTime;
                }
            }
            boolean success = SendMsgProcessor.getInstance().sendDataToServer(
                    IPUtil.getInnerIp(), MASTER_RULE, MASTER_ACTION, sendList);
            if (success) {
                // Lowers the cursor to the oldest event still queued so a restart reloads it.
                // Example: batch times 100 and 200 with a queued event at 150 give a saved cursor
                // of 150, so a reload queues the 150 and 200 events again.
                for (Map<String, Object> pending : sendQueue) {
                    long pendingTime = parseLogTime(pending);
                    if (pendingTime < maxCursor) {
                        maxCursor = pendingTime;
                    }
                }
                // Nothing is written when no positive time was found or a queued event's time is
                // zero or less, so the previous cursor stays.
                if (maxCursor > 0) {
                    saveCursorTime(maxCursor);
                }
            } else {
                // Failed events go to the back of the queue behind newer ones, and the cursor is
                // left unchanged, so a restart also reloads them.
                for (Map<String, Object> item : batch) {
                    sendQueue.offer(item);
                }
            }
        } catch (Exception e) {
            logger.error("批量发送代理执行日志异常", e);
            for (Map<String, Object> item : batch) {
                sendQueue.offer(item);
            }
        }
        // Runs after every non-empty batch, whether or not the send succeeded.
        cleanupOldFiles();
    }

    private void cleanupOldFiles() {
        try {
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the long cast keeps the multiplication in
            // long arithmetic.
            long deadline = System.currentTimeMillis() - (long) RETAIN_DAYS * 24 * 60 * 60 * 1000;
            File logDir = getLogDir();
            File[] files = logDir.listFiles((dir, name) ->
                    name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX));
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.lastModified() < deadline) {
                    FileUtils.deleteQuietly(file);
                    logger.info("删除过期代理执行日志文件: {}", file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.error("清理过期代理执行日志文件异常", e);
        }
    }
}
