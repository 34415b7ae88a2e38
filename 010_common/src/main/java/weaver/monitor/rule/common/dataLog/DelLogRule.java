/*
 * Deletes aged monitoring and operations logs on a cron-driven schedule. process runs a fixed list
 * of cleanups over the monitor's log and logs directories and the web app download folder, then
 * hands the data directory sweep to cleanDataLog, which runs at most once per calendar day per
 * process. The delLog overloads all end in the seven-argument delLog, which reads a date from each
 * entry name with a per-call SimpleDateFormat and deletes entries older than a day count.
 * delPoolLog finds the date with a regex, recursively, and delDownLoad uses modification time
 * instead; any Throwable is logged, not rethrown.
 */
package weaver.monitor.rule.common.dataLog;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

public class DelLogRule extends CronScheduleRuleTemplate {

    /**
     * Root paths are resolved once, when the class loads, from RuntimeUtil and MonitorConfig;
     * later changes to those sources are not picked up until the class is loaded again.
     */
    private static String DataLogPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "data" + File.separator;
    private static String MonitorAppLogPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "log";
    private static String MonitorAppLogMonitorPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "log" + File.separator + "monitor" + File.separator;
    private static String MonitorLogPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "log" + File.separator;
    private static String MonitorAppDownLoadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;
    private static String MonitorLogsPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "logs" + File.separator;
    /**
     * Depends on the ecologyRootDirectory property being set when the class initializes.
     */
    private static String EcologyLogPath = MonitorConfig.getProperty("ecologyRootDirectory") + File.separator + "log" + File.separator;

    /**
     * Each format must match the date text that sits between a prefix and suffix (or the whole
     * entry name) in its directory, or parsing fails and the entry is skipped, never deleted.
     */
    private static SimpleDateFormat monitorlog_format = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat monitorapplog_format = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat monitorlogs_format = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat monitorAppDownLoadLog_format = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final String CONCURRENT = "concurrent";
    private static SimpleDateFormat concurrent_format = new SimpleDateFormat("yyyyMMdd");

    private static final String CPU = "cpu";

    private static final String CPU_DETAIL = "cpuDetail";

    private static final String SYSTEM_MEM = "system_mem";

    private static final String SERVER_HANDLE = "serverHandle";

    private static final String PROCESS_HANDLE = "processHandle";

    private static SimpleDateFormat cpu_format = new SimpleDateFormat("yyyyMMdd");

    private static final String REDISSLOWLOG = "database" + File.separator + "RedisSlowlog";
    private static SimpleDateFormat redisSlowlog_format = new SimpleDateFormat("yyyy-MM-dd");

    private static final String EBRIDGEMEM = "EBridgeMem";

    private static final String EBRIDGETHREAD = "EBridgethread";
    private static SimpleDateFormat ebridgethread_format = new SimpleDateFormat("yyyyMMdd");

    private static final String EM7MEM = "em7Mem";
     private static final String EM7THREAD = "EM7thread";
    private static SimpleDateFormat em7thread_format = new SimpleDateFormat("yyyyMMdd");

    private static final String EMOBILEMEM = "EMobilemem";
    private static final String EMOBILETHREAD = "EMobilethread";

    private static SimpleDateFormat emobilethread_format = new SimpleDateFormat("yyyyMMdd");

    private static final String THREAD = "thread";

    private static SimpleDateFormat thread_format = new SimpleDateFormat("yyyyMMdd");

    private static final String DB = "db";

    private static SimpleDateFormat db_format = new SimpleDateFormat("yyyyMMdd");

    private static final String topCpuThread = "topCpuThread";

    private static SimpleDateFormat topCpuThread_format = new SimpleDateFormat("yyyyMMdd");


    private static final String TOPH = "toph";

    private static SimpleDateFormat toph_format = new SimpleDateFormat("yyyyMMdd");

    private static final String DBPING = "dbPing";

    private static SimpleDateFormat dbping_format = new SimpleDateFormat("yyyyMMdd");

    private static final String SERVERPROCESS = "serverProcess";

    private static SimpleDateFormat serverprocess_format = new SimpleDateFormat("yyyyMMdd");

    private static final String POOL = "pool";

    private static SimpleDateFormat pool_format = new SimpleDateFormat("yyyyMMdd");

    /**
     * 匹配 pool 文件名中的日期部分：pool_yyyyMMdd_
     */
    private static final Pattern POOL_FILE_DATE_PATTERN = Pattern.compile("pool_(\\d{8})_");

    private static final String USEREXP = "userexp";

    private static SimpleDateFormat userexp_format = new SimpleDateFormat("yyyyMMdd");

    private static final String RUNTIME = "runtime_log";

    private static SimpleDateFormat runtime_format = new SimpleDateFormat("yyyy_MM_dd");


    private static final String FILESUFFIX = ".log";

    private static final String ARCHIVESUFFIX = ".log.gz";

    /**
     * 最近一次完成 data 目录历史日志清理的日期（yyyyMMdd），用于同一天内跳过重复清理。
     */
    private static volatile String lastCleanDay = "";

    static {
        // Static initializers run in text order, so this block must stay below every field above;
        // moved earlier, the paths, formats and lastCleanDay would still be null when process
        // reads them.
        DelLogRule delLogRule = new DelLogRule();
        // Loading the class triggers one full cleanup pass immediately, independent of the cron
        // schedule.
        delLogRule.process();
    }

    @Override
    public void process() {

        logger.info("执行定时删除运维产生的日志 Perform regular deletion of logs generated by operation and maintenance");

        // One Throwable catch covers every step, so an exception in any call skips all later calls
        // in this pass, including the download folder cleanup.
        try {
            //定时删除监控运维日志
            delLog(new File(MonitorAppLogMonitorPath), monitorapplog_format, false, "monitor-pool-", ARCHIVESUFFIX, false, 7);
            delLog(new File(MonitorAppLogMonitorPath), monitorapplog_format, false, "monitor-mem-", ARCHIVESUFFIX, false, 7);
            delLog(new File(MonitorAppLogMonitorPath), monitorapplog_format, false, "monitor-delete-file-", ARCHIVESUFFIX, false, 7);
            delLog(new File(MonitorAppLogMonitorPath), monitorapplog_format, false, "monitor-sql-", ARCHIVESUFFIX, false, 7);
            delLog(new File(MonitorAppLogMonitorPath), monitorapplog_format, false, "monitor-backup-", ARCHIVESUFFIX, false, 30);
            delLog(new File(MonitorAppLogPath, "serverOperation"), monitorapplog_format, false, "serverOperation-", FILESUFFIX, false, 7);
            delLog(new File(MonitorAppLogPath, "install"), monitorapplog_format, false, "install-", FILESUFFIX, false, 7);
            // Resolves to the six-argument overload with empty prefix and suffix and isbir true,
            // so each entry's whole name is parsed as yyyy-MM-dd, for example a directory named
            // "2024-01-05".
            delLog(new File(MonitorAppLogMonitorPath + "thread"), monitorapplog_format, true, "", false, 7);
            // logs/ 目录下 access- 前缀的归档访问日志，超 7 天删除
            delLog(new File(MonitorLogsPath), monitorlogs_format, false, "access-", ARCHIVESUFFIX, false, 7);
            // data/ 目录下各子目录历史日志：每天只清理一次
            cleanDataLog();
            //定时删除下载文件夹文件
            delDownLoad(14);
        } catch (Throwable e) {
            logger.error("执行定时删除运维产生的日志异常 Log deletion during operation and maintenance", new Object[]{e.getMessage()});
        }
    }

    /**
     * 清理 data/ 目录下各子目录的过期历史日志。
     *
     * <p>用当日日期做标记，同一天内只执行一次完整清理；进程重启后内存标记丢失，会重新执行一次。</p>
     */
    public void cleanDataLog() {
        // Locking on the class lets only one caller at a time run the sweep; a second caller
        // waiting here then sees the day already recorded and returns.
        synchronized (DelLogRule.class) {
            // A fresh formatter is used for the marker, so the day key does not share state with
            // the static formats used for parsing.
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (today.equals(lastCleanDay)) {
                logger.debug("当日已清理过 data 历史日志，跳过重复清理 skip cleanDataLog, day=" + today);
                return;
            }
            try {
                //定时删除数据日志
                delLog(new File(DataLogPath + CONCURRENT), concurrent_format, false, "concurrent_", FILESUFFIX, true, 7);
                delLog(new File(DataLogPath + CPU), cpu_format, false, "cpu_", FILESUFFIX, true, 7);
                delLog(new File(DataLogPath + CPU_DETAIL), cpu_format, false, "cpuDetail_", FILESUFFIX, false, 7);
                delLog(new File(DataLogPath + CPU_DETAIL), cpu_format, false, "cpuDetail_", ".zip", false, 7);
                delLog(new File(DataLogPath + SYSTEM_MEM), cpu_format, false, "system_mem_", FILESUFFIX, true, 7);
                delLog(new File(DataLogPath + SERVER_HANDLE), cpu_format, false, "serverHandle_", FILESUFFIX, false, 7);
                delLog(new File(DataLogPath + PROCESS_HANDLE), cpu_format, false, "processHandle_", FILESUFFIX, false, 7);
                // exdir is true, so each child of RedisSlowlog is swept on its own, with entry
                // names parsed as yyyy-MM-dd and a two-day limit.
                delLog(new File(DataLogPath + REDISSLOWLOG), redisSlowlog_format, true, true, FILESUFFIX, false, 2);
                // Six-argument overload with suffix "" and hasChild true: only entries inside
                // subdirectories of thread are checked, and their names are parsed directly as
                // yyyyMMdd.
                delLog(new File(DataLogPath + THREAD), thread_format, true, "", true, 7);
                delLog(new File(DataLogPath + USEREXP), userexp_format, false, "userexp_", FILESUFFIX, true, 7);
                delLog(new File(DataLogPath + DB), db_format, true, "", true, 7);
                delLog(new File(DataLogPath + topCpuThread), topCpuThread_format, true, "", true, 7);
                delLog(new File(DataLogPath + TOPH), toph_format, true, "", true, 7);
                // dbPing 目录：子目录中的日志、无前缀日志及 dbPing_ 前缀日志，均 7 天清理
                delLog(new File(RuntimeUtil.getAppDataPath() + File.separator + "dbPing"), dbping_format, false, "", FILESUFFIX, true, 7);
                // Top-level files here have the empty prefix, so "20240105.log" parses; a name
                // such as "dbPing_20240105.log" fails to parse on this call and is left for the
                // dbPing_ call below.
                delLog(new File(RuntimeUtil.getAppDataPath() + File.separator + "dbPing"), dbping_format, false, FILESUFFIX, false, 7);
                delLog(new File(RuntimeUtil.getAppDataPath() + File.separator + "dbPing"), dbping_format, false, "dbPing_", FILESUFFIX, false, 7);
                delLog(new File(RuntimeUtil.getAppDataPath() + File.separator + "serverProcess"), serverprocess_format, false, "", FILESUFFIX, true, 7);
                // pool 目录日志按文件名中的日期递归清理
                delPoolLog(new File(DataLogPath + POOL), 7);
                // The marker is set only after every call above returns; if any of them throws,
                // the day stays unrecorded and the next run tries the whole sweep again.
                lastCleanDay = today;
                logger.info("data 目录过期历史日志清理完成 cleanDataLog done, day=" + today);
            } catch (Throwable e) {
                logger.error("清理 data 目录过期历史日志异常 cleanDataLog error", new Object[]{e.getMessage()});
            }
        }
    }

    private void delDownLoad(int delDay) {
        File downLoad = new File(MonitorAppDownLoadPath);
        if (downLoad.exists()) {
            File[] files = downLoad.listFiles();
            if (files != null) {
                for (File logPath : files) {
                    // Nothing is deleted unless the resolved download directory path contains
                    // "download".
                    if (downLoad.getAbsolutePath().trim().contains("download")) {
                        long timelong = logPath.lastModified();
                        long now = System.currentTimeMillis();
                        // Age comes from lastModified, not from the name; with delDay 14 the
                        // cutoff is now minus 1,209,600,000 ms, and FileUtil.del also removes a
                        // matching subdirectory with its contents.
                        long before7 = now - delDay * 24 * 60 * 60 * 1000L;
                        if (timelong < before7) {
                            try {
                                FileUtil.del(logPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            logger.info("已清理" + delDay + "天前下载文件夹下文件:" + logPath.getAbsolutePath());
                        }
                    }
                }
            }
        }


    }

    /**
     *      * 日志清理
     *      * @param file      日志目录
     *      * @param format    日期格式
     *      * @param isbir     日期是否独立
     *      * @param prefix    需要删除的特征字符
     *      * @param suffix    删除文件后缀
     *      * @param hasChild  文件下是否拥有子文件
     *      * @param delDay  删除天数
     *      
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, String prefix, String suffix, boolean hasChild, int delDay) {
        // Returns early for a missing or empty directory; if listFiles returns null,
        // requireNonNull throws NullPointerException, which ends in the caller's catch.
        if (!file.exists() || Objects.requireNonNull(file.listFiles()).length == 0) {
            return;
        }
        List<File> files = Arrays.asList(file.listFiles());
        for (File server : files) {
            // 目录下存在2级
            if (hasChild && server.isDirectory()) {
                List<File> logs = Arrays.asList(server.listFiles());
                for (File log : logs) {
                    String logname = log.getName();
                    String time = "";
                    if (isbir) {
                        time = logname;
                    } else {
                        // The name must both start with the prefix and end with the suffix; an
                        // empty prefix or suffix always matches its side.
                        if (!logname.endsWith(suffix) || !logname.startsWith(prefix)) {
                            continue;
                        }
                        // The date text lies between the prefix and the first suffix occurrence:
                        // "concurrent_20240105.log" with "concurrent_" and ".log" yields
                        // "20240105", and "monitor-pool-2024-01-05.log.gz" with ".log.gz" yields
                        // "2024-01-05".
                        time = logname.substring(logname.indexOf(prefix) + prefix.length(),
                                logname.indexOf(suffix));
                    }
                    Date date = null;
                    try {
                        // DateFormat.parse(String) may stop before the end of the text, so with
                        // isbir a name like "20240105.log" still parses under yyyyMMdd; text that
                        // fails leaves date null and the entry is skipped.
                        date = format.parse(time);
                    } catch (ParseException e) {

                    }
                    if (date == null) {
                        continue;
                    }
                    long timelong = date.getTime();
                    long now = System.currentTimeMillis();
                    // The parsed date is midnight of its day; with delDay 7 and now at Jan 12
                    // 10:00 the cutoff is Jan 5 10:00, so a file dated Jan 5 is already deleted
                    // while one dated Jan 6 is kept.
                    long before2 = now - delDay * 24 * 60 * 60 * 1000L;
                    if (timelong < before2) {
                        try {
                            // A failed delete is printed and the loop goes on to the next log.
                            FileUtil.del(log);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logger.info("已清理" + delDay + "天前log:" + log.getAbsolutePath());
                    }
                }
            }
            // 单层目录
            if (!hasChild) {
                String logname = server.getName();
                String time = "";
                if (isbir) {
                    time = logname;
                } else {
                    if (!logname.endsWith(suffix) || !logname.startsWith(prefix)) {
                        continue;
                    }
                    time = logname.substring(logname.indexOf(prefix) + prefix.length(),
                            logname.indexOf(suffix));
                }
                Date date = null;
                try {
                    date = format.parse(time);
                } catch (ParseException e) {

                }
                if (date == null) {
                    continue;
                }
                long timelong = date.getTime();
                long now = System.currentTimeMillis();
                long before2 = now - delDay * 24 * 60 * 60 * 1000L;
                if (timelong < before2) {
                    // There is no local catch here, so a delete failure leaves this method and
                    // ends the calling pass in its catch.
                    FileUtil.del(server);
                    logger.info("已清理" + delDay + "天前log:" + server.getAbsolutePath());
                }
            }

        }
    }

    /**
     * 日志清理（无前缀）
     *
     * @param file
     * @param format
     * @param isbir
     * @param suffix
     * @param hasChild
     * @param delDay
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, String suffix, boolean hasChild, int delDay) {
        // Passes an empty prefix, so any name ending in suffix qualifies and the date must start
        // the name.
        delLog(file, format, isbir, "", suffix, hasChild, delDay);
    }

    /**
     * 日志清理（无前缀），exdir 为 true 时对目录下的每个子项分别清理
     *
     * @param file
     * @param format
     * @param isbir
     * @param exdir
     * @param suffix
     * @param hasChild
     * @param delDay
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, boolean exdir, String suffix, boolean hasChild, int delDay) {
        // With exdir true, each direct child of file is treated as its own log directory; with
        // false this is the same as the no-prefix overload.
        if (exdir) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File log : files) {
                delLog(log, format, isbir, "", suffix, hasChild, delDay);
            }
        } else {
            delLog(file, format, isbir, "", suffix, hasChild, delDay);
        }
    }

    /**
     * 递归清理 pool 目录下文件名日期早于保留天数的文件。
     *
     * @param file   当前递归节点
     * @param delDay 保留天数，超过此天数的文件将被删除
     */
    private void delPoolLog(File file, int delDay) {
        // Anything but an existing directory ends the recursion, so a missing pool directory is a
        // no-op.
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        // The cutoff is computed with 24L, so the whole product is long; delDay 7 gives now minus
        // 604,800,000 ms, recomputed at each directory level.
        long before = System.currentTimeMillis() - (delDay * 24L * 60 * 60 * 1000);
        for (File child : children) {
            if (child.isDirectory()) {
                // Subdirectories are walked to any depth, but only files are deleted; emptied
                // directories remain.
                delPoolLog(child, delDay);
            } else {
                Matcher matcher = POOL_FILE_DATE_PATTERN.matcher(child.getName());
                if (!matcher.find()) {
                    continue;
                }
                Date date = null;
                try {
                    // pool_format is yyyyMMdd, matching the eight digits the pattern captures.
                    date = pool_format.parse(matcher.group(1));
                } catch (ParseException ignore) {
                }
                if (date == null) {
                    continue;
                }
                if (date.getTime() < before) {
                    try {
                        FileUtil.del(child);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logger.info("已清理" + delDay + "天前log:" + child.getAbsolutePath());
                }
            }
        }
    }

}
