/*
 * Collects schedule execution log entries, both from master-side start, complete and misfire calls
 * and from agent reports, in an in-memory queue. After the first enqueue, one daemon thread drains
 * up to 50 entries every 500 ms and writes each to SCHEDULE_EXECUTION_LOG. Rows are keyed by
 * execution ID plus server ID. The first entry for a key inserts, and later entries update only
 * the columns they carry, so the START and COMPLETE entries of one run merge into one row
 * whichever arrives first. The service also offers paged queries, the list of distinct servers and
 * deletion by age, and it shares one SimpleDateFormat guarded by its own lock.
 */
package weaver.monitor.service.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 定时任务执行日志服务
 *
 * 核心职责：
 * 1. 主端 START/COMPLETE/MISFIRE 日志入库
 * 2. 代理端日志入库（根据 EXECUTION_ID + SERVER_ID 聚合 START/COMPLETE）
 * 3. 批量入队，异步写库（减少主线程阻塞）
 *
 */
public class ScheduleExecutionLogService {

    private static final Logger log = Logger.getLogger(ScheduleExecutionLogService.class);

    /** 主端标识 */
    private static final String MASTER_SERVER_ID = "MASTER";

    /** 执行上下文 Key */
    private static final String EXECUTION_CONTEXT_KEY = "SCHEDULE_EXECUTION_ID";

    /** 批量写入阈值 */
    private static final int BATCH_SIZE = 50;

    /** 批量写入间隔(ms) */
    private static final int BATCH_INTERVAL_MS = 500;

    /** 默认保留天数 */
    private static final int DEFAULT_RETAIN_DAYS = 7;

    /** 异步线程池大小 */
    private static final int ASYNC_POOL_SIZE = 5;

    /** 单例模式持有者 */
    private static class ScheduleExecutionLogServiceHolder {
        /**
         * The holder class is initialized on the first getInstance call, and the JVM runs that
         * initialization once, so the constructor's Spring lookup of JdbcTemplate happens at that
         * moment.
         */
        private static final ScheduleExecutionLogService INSTANCE = new ScheduleExecutionLogService();
    }

    /** 获取单例实例 */
    public static ScheduleExecutionLogService getInstance() {
        return ScheduleExecutionLogServiceHolder.INSTANCE;
    }

    private final JdbcTemplate jdbcTemplate;

    /**
     * SimpleDateFormat keeps mutable state, so formatDate locks on it; the batch thread and query
     * or cleanup callers can format at the same time.
     */
    private final SimpleDateFormat dateFormat;

    /** 异步写入线程池 */

    private final ExecutorService asyncExecutor;

    /** 待写入队列 */

    private final BlockingQueue<Map<String, Object>> writeQueue;

    /** 批量写入定时任务 */

    private final ScheduledExecutorService batchExecutor;

    /** 批量写入是否已启动 */

    private volatile boolean batchStarted = false;

    private ScheduleExecutionLogService() {
        this.jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.asyncExecutor = ExecutorFactory.getFixedThreadPool("monitor-pool-schedule-log", ASYNC_POOL_SIZE);
        // The queue is created without a capacity, so its bound is Integer.MAX_VALUE and offer
        // fails only at that size.
        this.writeQueue = new LinkedBlockingQueue<Map<String, Object>>();
        // A daemon thread does not keep the JVM running, so entries still queued at exit are not
        // written.
        this.batchExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "schedule-log-batch-writer");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 启动批量写入定时任务（首次写入时启动）
     */
    private void ensureBatchStarted() {
        // Double-checked on a volatile flag: concurrent first callers schedule the flush task
        // once, and later calls skip the lock.
        if (!batchStarted) {
            synchronized (this) {
                if (!batchStarted) {
                    batchStarted = true;
                    // With a fixed delay, the next run starts 500 ms after the previous one ends,
                    // so a slow flush never overlaps itself and at most 50 entries are written per
                    // cycle.
                    batchExecutor.scheduleWithFixedDelay(this::flushBatch,
                            BATCH_INTERVAL_MS, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    // ==================== 主端日志写入 ====================

    /**
     * 主端记录执行开始（START）
     *
     * @param serverId    服务器标识
     * @param jobId       任务ID
     * @param jobGroup    任务分组
     * @param jobName     任务名称
     * @param nodeIp      执行节点IP
     * @param fireTime    触发时间
     * @param startTime   开始时间
     * @param executionId 执行ID
     */
    public void startExecution(String serverId, String jobId, String jobGroup, String jobName,
                             String nodeIp, Date fireTime, Date startTime, String executionId) {
        // The master-side methods enqueue without the isLogEnabled check that the agent methods
        // apply.
        ensureBatchStarted();

        // A START entry has no end time, cost or error, so on the UPDATE path it touches none of
        // those columns.
        Map<String, Object> logData = buildLogMap(
                executionId, serverId, jobId, jobGroup, jobName, nodeIp,
                fireTime, startTime, null, "EXECUTING", null, null
        );

        writeQueue.offer(logData);
    }

    /**
     * 主端记录执行完成（COMPLETE）
     *
     * @param serverId    服务器标识
     * @param jobId       任务ID
     * @param jobGroup    任务分组
     * @param executionId 执行ID
     * @param endTime     结束时间
     * @param costMs      耗时毫秒数
     * @param exception   执行异常（null表示成功）
     */
    public void completeExecution(String serverId, String jobId, String jobGroup, String executionId,
                                 Date endTime, long costMs, Throwable exception) {
        ensureBatchStarted();

        // For example, exception == null gives status SUCCESS with a null errorMsg, and an
        // IOException gives FAILED with its truncated message.
        String status = (exception == null) ? "SUCCESS" : "FAILED";

        String errorMsg = (exception == null) ? null : truncateError(exception);

        // Name, IP, fire time and start time are null here, so on UPDATE this entry never fills or
        // changes those columns.
        Map<String, Object> logData = buildLogMap(
                executionId, serverId, jobId, jobGroup, null, null,
                null, null, endTime, status, costMs, errorMsg
        );

        writeQueue.offer(logData);
    }

    /**
     * 主端记录执行错过（MISFIRE）
     *
     * @param serverId    服务器标识
     * @param jobId       任务ID
     * @param jobGroup    任务分组
     * @param jobName     任务名称
     * @param nodeIp      执行节点IP
     * @param fireTime    触发时间
     * @param executionId 执行ID
     */
    public void misfireExecution(String serverId, String jobId, String jobGroup, String jobName,
                                String nodeIp, Date fireTime, String executionId) {
        ensureBatchStarted();

        // MISFIRED has no start time, so such rows drop out of queryLogs filters on START_TIME.
        Map<String, Object> logData = buildLogMap(
                executionId, serverId, jobId, jobGroup, jobName, nodeIp,
                fireTime, null, null, "MISFIRED", null, null
        );

        writeQueue.offer(logData);
    }

    // ==================== 代理端日志写入 ====================

    /**
     * 保存代理端执行日志（直接入队）
     *
     * @param agentLog 代理端上报的日志数据
     */
    public void saveAgentExecution(Map<String, Object> agentLog) {
        // When logging is disabled the entries are dropped before the batch thread is even
        // started.
        if (!ScheduleManageService.getInstance().isLogEnabled()) {
            return;
        }

        ensureBatchStarted();

        if (agentLog == null || agentLog.isEmpty()) {
            return;
        }

        writeQueue.offer(agentLog);
    }

    /**
     * 批量保存代理端执行日志
     *
     * @param agentLogs 代理端上报的日志数据列表
     */
    public void saveAgentExecutions(List<Map<String, Object>> agentLogs) {
        if (!ScheduleManageService.getInstance().isLogEnabled()) {
            return;
        }

        ensureBatchStarted();

        if (agentLogs == null || agentLogs.isEmpty()) {
            return;
        }

        // The caller's map objects are queued as they are, so their keys must match the names
        // doFlush reads, such as executionId, serverId and jobId.
        for (Map<String, Object> logData : agentLogs) {
            if (logData != null && !logData.isEmpty()) {
                writeQueue.offer(logData);
            }
        }
    }

    // ==================== 内部方法 ====================

    private Map<String, Object> buildLogMap(String executionId, String serverId, String jobId,
                                            String jobGroup, String jobName, String nodeIp,
                                            Date fireTime, Date startTime, Date endTime,
                                            String status, Long costMs, String errorMsg) {
        // Absent values are stored as explicit null keys, which is why the UPDATE path checks for
        // non-null and not only containsKey.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("executionId", executionId);
        map.put("serverId", serverId);
        map.put("jobId", jobId);
        map.put("jobGroup", jobGroup);
        map.put("jobName", jobName);
        map.put("nodeIp", nodeIp);
        map.put("fireTime", fireTime);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("status", status);
        map.put("costMs", costMs);
        map.put("errorMsg", errorMsg);
        return map;
    }

    /**
     * 截断错误信息（最大长度限制）
     */
    private String truncateError(Throwable exception) {
        if (exception == null) {
            return null;
        }
        String msg = exception.getMessage();
        if (StringUtils.isBlank(msg)) {
            // A blank message falls back to the class name; for example, a message-less
            // NullPointerException yields "java.lang.NullPointerException".
            msg = exception.getClass().getName();
        }
        // 限制最大长度 4000 字符
        int maxLen = 4000;
        // For example, a 5000-character message keeps its first 4000 characters.
        if (msg.length() > maxLen) {
            msg = msg.substring(0, maxLen);
        }
        return msg;
    }

    /**
     * 批量写入定时任务执行
     */
    private void flushBatch() {
        List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
        // drainTo removes up to BATCH_SIZE entries in FIFO order, and the rest wait; 120 queued
        // entries take three cycles of 50, 50 and 20.
        writeQueue.drainTo(batch, BATCH_SIZE);

        if (batch.isEmpty()) {
            return;
        }

        for (Map<String, Object> item : batch) {
            try {
                // Each entry gets its own doFlush call, so one failing entry does not stop the
                // rest of the batch.
                doFlush(Collections.singletonList(item));
            } catch (Exception e) {
                log.error("批量写入定时任务执行日志异常", e);
                // Only an entry that failed on a temporary database condition is re-queued, behind
                // newer entries; the UPDATE path tolerates that order. Other failures drop it.
                if (e instanceof TransientDataAccessException || e instanceof RecoverableDataAccessException
                        || e instanceof DataAccessResourceFailureException) {
                    // A re-queued entry is retried on later cycles with no retry count for as long
                    // as the database condition persists.
                    writeQueue.offer(item);
                }
            }
        }
    }

    /**
     * 执行批量写入
     * 根据 EXECUTION_ID + SERVER_ID 聚合，先查询是否存在，不存在则 INSERT，存在则 UPDATE
     */
    private void doFlush(List<Map<String, Object>> batch) {
        if (batch.isEmpty()) {
            return;
        }

        // Computed once per call and used for both CREATE_TIME and UPDATE_TIME on insert.
        String now = formatDate(new Date());

        for (Map<String, Object> item : batch) {
            // A non-String value here throws ClassCastException, which flushBatch logs and does
            // not re-queue.
            String executionId = (String) item.get("executionId");
            String serverId = (String) item.get("serverId");
            String jobId = (String) item.get("jobId");
            String jobGroup = (String) item.get("jobGroup");
            String status = (String) item.get("status");

            // Entries missing any key field are skipped silently, neither written nor re-queued,
            // while a blank jobGroup is allowed.
            if (StringUtils.isBlank(executionId) || StringUtils.isBlank(serverId) || StringUtils.isBlank(jobId)) {
                continue;
            }

            // Only the single batch thread calls doFlush, so this lookup and the following write
            // do not race each other. A failed lookup also returns null and sends the entry down
            // the INSERT path.
            Map<String, Object> exist = queryExecutionLog(executionId, serverId);

            if (exist == null) {

                String sql = "INSERT INTO SCHEDULE_EXECUTION_LOG "
                        + "(EXECUTION_ID, SERVER_ID, JOB_ID, JOB_GROUP, JOB_NAME, NODE_IP, "
                        + "FIRE_TIME, START_TIME, END_TIME, STATUS, COST_MS, ERROR_MSG, CREATE_TIME, UPDATE_TIME) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                // Date values become "yyyy-MM-dd HH:mm:ss" strings. Other types, which agent
                // entries may carry, go through String.valueOf, so a numeric timestamp is stored
                // as its digits.
                jdbcTemplate.update(sql,
                        executionId,
                        serverId,
                        jobId,
                        jobGroup,
                        item.get("jobName"),
                        item.get("nodeIp"),
                        formatDate(item.get("fireTime")),
                        formatDate(item.get("startTime")),
                        formatDate(item.get("endTime")),
                        status,
                        item.get("costMs"),
                        item.get("errorMsg"),
                        now,
                        now);
            } else {
                // UPDATE_TIME is always set. Other columns are set only when the entry carries a
                // non-null value, so a later partial entry never blanks stored data. An EXECUTING
                // entry never replaces a status already stored.
                StringBuilder sql = new StringBuilder("UPDATE SCHEDULE_EXECUTION_LOG SET UPDATE_TIME=?");

                List<Object> params = new ArrayList<Object>();
                params.add(now);

                if (item.containsKey("endTime") && item.get("endTime") != null) {
                    sql.append(", END_TIME=?");
                    params.add(formatDate(item.get("endTime")));
                }

                // For example, if COMPLETE stored SUCCESS first and START then arrives as
                // EXECUTING, STATUS is left alone while the empty START_TIME is still filled.
                if (item.containsKey("status") && item.get("status") != null
                        && !("EXECUTING".equals(item.get("status")) && exist.get("STATUS") != null)) {
                    sql.append(", STATUS=?");
                    params.add(item.get("status"));
                }

                if (item.containsKey("costMs") && item.get("costMs") != null) {
                    sql.append(", COST_MS=?");
                    params.add(item.get("costMs"));
                }

                if (item.containsKey("errorMsg") && item.get("errorMsg") != null) {
                    sql.append(", ERROR_MSG=?");
                    params.add(item.get("errorMsg"));
                }

                // Name, IP, fire time and start time are fill-only: they are written only while
                // the stored column is null, unlike end time and cost, which later values
                // overwrite. Spring's queryForList rows match column names case-insensitively.
                if (exist.get("JOB_NAME") == null && item.get("jobName") != null) {
                    sql.append(", JOB_NAME=?");
                    params.add(item.get("jobName"));
                }
                if (exist.get("NODE_IP") == null && item.get("nodeIp") != null) {
                    sql.append(", NODE_IP=?");
                    params.add(item.get("nodeIp"));
                }
                if (exist.get("FIRE_TIME") == null && item.get("fireTime") != null) {
                    sql.append(", FIRE_TIME=?");
                    params.add(formatDate(item.get("fireTime")));
                }
                if (exist.get("START_TIME") == null && item.get("startTime") != null) {
                    sql.append(", START_TIME=?");
                    params.add(formatDate(item.get("startTime")));
                }

                sql.append(" WHERE EXECUTION_ID=? AND SERVER_ID=?");
                params.add(executionId);
                params.add(serverId);

                // The statement always sets at least UPDATE_TIME, so the SET clause is never
                // empty.
                jdbcTemplate.update(sql.toString(), params.toArray());
            }
        }
    }

    /**
     * 查询定时任务执行已有记录
     */
    private Map<String, Object> queryExecutionLog(String executionId, String serverId) {
        try {
            String sql = "SELECT * FROM SCHEDULE_EXECUTION_LOG WHERE EXECUTION_ID=? AND SERVER_ID=?";
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, executionId, serverId);
            if (list == null || list.isEmpty()) {
                return null;
            }
            // If several rows share the key, only the first returned is used for the null checks
            // in doFlush.
            return list.get(0);
        } catch (Exception e) {
            log.error("queryExecutionLog error", e);
            return null;
        }
    }

    /**
     * 格式化日期
     */
    private String formatDate(Object date) {
        if (date == null) {
            return null;
        }
        if (date instanceof Date) {
            synchronized (dateFormat) {
                return dateFormat.format((Date) date);
            }
        }
        // Non-Date values pass through as their string form, and null stays null so the column is
        // written as NULL.
        return String.valueOf(date);
    }

    // ==================== 查询接口 ====================

    /**
     * 分页查询日志
     *
     * @param serverId     服务器标识
     * @param jobId        任务ID
     * @param jobGroup     任务分组
     * @param status       状态（EXECUTING/SUCCESS/FAILED/MISFIRED）
     * @param startTimeFrom 开始时间下限
     * @param startTimeTo   开始时间上限
     * @param page         页码
     * @param pageSize     每页条数
     * @return 分页结果
     */
    public PageInfo<Map<String, Object>> queryLogs(String serverId, String jobId, String jobGroup,
                                                 String status, Date startTimeFrom, Date startTimeTo,
                                                 Integer page, Integer pageSize) {
        // WHERE 1=1 lets each filter append " AND ..." the same way; a blank or null argument
        // simply adds no condition.
        StringBuilder sql = new StringBuilder("SELECT * FROM SCHEDULE_EXECUTION_LOG WHERE 1=1");
        List<Object> params = new ArrayList<Object>();

        if (StringUtils.isNotBlank(serverId)) {
            sql.append(" AND SERVER_ID=?");
            params.add(serverId);
        }

        if (StringUtils.isNotBlank(jobId)) {
            sql.append(" AND JOB_ID=?");
            params.add(jobId);
        }

        if (StringUtils.isNotBlank(jobGroup)) {
            sql.append(" AND JOB_GROUP=?");
            params.add(jobGroup);
        }

        if (StringUtils.isNotBlank(status)) {
            sql.append(" AND STATUS=?");
            params.add(status);
        }

        // Bounds are inclusive and compared against the formatted string, which sorts
        // chronologically as text. Rows with a null START_TIME, such as MISFIRED ones, never match
        // either bound.
        if (startTimeFrom != null) {
            sql.append(" AND START_TIME>=?");
            params.add(formatDate(startTimeFrom));
        }

        if (startTimeTo != null) {
            sql.append(" AND START_TIME<=?");
            params.add(formatDate(startTimeTo));
        }

        // ID DESC breaks ties among equal start times, so the order between pages is repeatable.
        sql.append(" ORDER BY START_TIME DESC, ID DESC");

        return JdbcTemplateUtil.queryListForPage(sql.toString(), params.toArray(), page, pageSize);
    }

    /**
     * 查询日志中出现的所有服务器列表
     *
     * @return 服务器列表
     */
    public List<String> queryLogServers() {
        try {
            String sql = "SELECT DISTINCT SERVER_ID FROM SCHEDULE_EXECUTION_LOG ORDER BY SERVER_ID";
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
            List<String> result = new ArrayList<String>();
            for (Map<String, Object> row : list) {
                Object serverId = row.get("SERVER_ID");
                // Rows with a null SERVER_ID are skipped; on a query error the caller gets an
                // empty list, not an exception.
                if (serverId != null) {
                    result.add(String.valueOf(serverId));
                }
            }
            return result;
        } catch (Exception e) {
            log.error("queryLogServers error", e);
            return new ArrayList<String>();
        }
    }

    // ==================== 清理日志 ====================

    /**
     * 清理过期日志
     *
     * @param retainDays 保留天数
     */
    public void cleanup(int retainDays) {
        try {
            if (retainDays <= 0) {
                // Zero or negative values, including those from getRetainDays, fall back to 7
                // days.
                retainDays = DEFAULT_RETAIN_DAYS;
            }

            // The cast makes the whole product long; for example, 30 days is 2,592,000,000 ms,
            // which is past Integer.MAX_VALUE.
            long deadline = System.currentTimeMillis() - (long) retainDays * 24 * 60 * 60 * 1000;
            String deadlineStr = formatDate(new Date(deadline));

            // Age is judged by CREATE_TIME, which is set when a run's first entry is inserted, not
            // by its end time.
            String sql = "DELETE FROM SCHEDULE_EXECUTION_LOG WHERE CREATE_TIME<?";
            int count = jdbcTemplate.update(sql, deadlineStr);

            log.info("清理定时任务执行日志完成，保留 {} 天，删除 {} 条", retainDays, count);
        } catch (Exception e) {
            log.error("清理定时任务执行日志异常", e);
        }
    }

    /**
     * 获取配置的保留天数
     *
     * @return 保留天数
     */
    public int getRetainDays() {
        try {
            String value = MonitorSettingManager.getInstance().getSetting("core.logCleanRule.scheduleExecutionLogRetainDay");
            if (StringUtils.isNotBlank(value)) {
                // Non-numeric text throws, is logged and yields the default; zero or negative
                // numbers are returned as they are, and cleanup replaces them.
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            log.error("读取 scheduleExecutionLogRetainDay 配置异常", e);
        }
        return DEFAULT_RETAIN_DAYS;
    }

    /**
     * 异步保存主端日志
     *
     * @param logData 日志数据
     */
    public void asyncSaveMasterLog(Map<String, Object> logData) {
        ensureBatchStarted();
        // The map is queued without checks, so its keys must match those doFlush reads, and a null
        // map makes offer throw NullPointerException.
        writeQueue.offer(logData);
    }
}
