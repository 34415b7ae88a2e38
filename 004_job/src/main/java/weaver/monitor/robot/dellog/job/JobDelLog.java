/*
 * Deletes dated log files and log directories of the monitor robot once they fall outside a
 * retention window, driven by a Quartz cron trigger that fires daily at 02:00. The constructor
 * resolves three directories under the configured resin home into shared static fields and then
 * runs execute at once, so each construction also performs a cleanup pass. execute hands each
 * directory to the main delLog overload, which parses a date from every entry's name and removes
 * entries older than 15 days, or the retention passed in.
 */
package weaver.monitor.robot.dellog.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.dellog.DelLogInit;

/**
 * 定时清理日志
 *
 */
@AnnotationJob(
        jobId = "jobDelLog",
        jobGroupId = "monitor-robot-delLog",
        triggerId = "jobDelLog",
        triggerGroupId = "monitor-robot-delLog",
        type = ConstantSchedulerType.CRON,
        cron = "0 0 2 * * ?"
)
public class JobDelLog implements Job {
    /**
     * Named after DelLogInit, so this job's messages appear under that class's logger.
     */
    private static Logger logger = LogManager.getLogger(DelLogInit.class.getName());
    /**
     * 运维日志
     */
    private static String robotEcologyLog = null;
    /**
     * em6 运维日志
     */
    private static String robotEm6Log = null;
    /**
     * em7 运维日志
     */
    private static String robotEm7Log = null;

    /**
     * e-search 运维日志
     */
    private static String robotEsearchLog = null;

    /**
     * e-bridge 运维日志
     */
    private static String robotEbridgeLog = null;

    /**
     * monitor 运维日志
     */
    private static String robotServerLog = null;

    private static String MonitorLogPath = null;

    private static String MonitorLogsPath = null;

    private static String MonitorAppLogPath = null;

    private static String MonitorAppCollectServiceLogPath = null;

    private static String MonitorAppMonitorLogPath = null;

    private static String EcologyLogPath = null;
    private static SimpleDateFormat monitorlog_format = new SimpleDateFormat("yyyyMMdd");
    /**
     * Shared by the thread directories and the monitor-robot log files, whose names carry
     * yyyy-MM-dd dates.
     */
    private static SimpleDateFormat monitorapplog_format = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat monitorlogs_format = new SimpleDateFormat("yyyyMMdd");
    private static final String THREAD = "thread";
    private static SimpleDateFormat thread_format = new SimpleDateFormat("yyyyMMdd");

    private static SimpleDateFormat topCpuThread_format = new SimpleDateFormat("yyyyMMdd");

    private static final String POOL = "pool";
    private static SimpleDateFormat pool_format = new SimpleDateFormat("yyyyMMdd");
    private static final String POOL_PREFIX = "pool_";
    private static final String POOL_SUFFIX = "_ecology.log";
    private static final String MEM = "mem";
    private static SimpleDateFormat mem_format = new SimpleDateFormat("yyyy-MM-dd");
    private static final String MEM_PREFIX = "memory_";
    private static final String MEM_SUFFIX = ".log";
    private static final String CPU = "cpu";
    private static SimpleDateFormat cpu_format = new SimpleDateFormat("yyyyMMdd");
    private static final String CPU_PREFIX = "cpu_";
    private static final String CPU_SUFFIX = ".log";
    private static final String RUNTIME = "runtime_log";
    private static SimpleDateFormat runtime_format = new SimpleDateFormat("yyyy_MM_dd");
    private static final String FILESUFFIX = ".log";
    private static final String ARCHIVESUFFIX = ".log.gz";

    public JobDelLog() {
        // Each path is resolved in its own try, so one failing config lookup leaves only that
        // field null and does not stop the others.
        try {
            MonitorAppLogPath = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "logs" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MonitorAppCollectServiceLogPath = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator +"monitor-robot-server" + File.separator + "topCpuThread" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MonitorAppMonitorLogPath = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "logs" + File.separator + "monitor" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Construction itself triggers a full cleanup pass; the null context is never read by
        // execute.
        try {
            execute(null);
        } catch (JobExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * 实现定时删除日志
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("执行定时删除运维产生的日志 Perform regular deletion of logs generated by operation and maintenance");
        try {
            // Each directory gets its own try, so an exception from one does not skip the rest.
            try {
                // Subdirectories of app/logs/monitor/thread named yyyy-MM-dd are deleted whole
                // after the default 15 days; the empty prefix and suffix go unused because isbir
                // is true.
                delLog(new File(MonitorAppMonitorLogPath + THREAD), monitorapplog_format, true, "", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Plain files named monitor-robot.<yyyy-MM-dd>.log directly in app/logs, judged by
                // the date between prefix and suffix.
                delLog(new File(MonitorAppLogPath), monitorapplog_format, false,"monitor-robot.",FILESUFFIX,null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // isbir is true, so prefix and suffix are not checked and each whole entry name is
                // parsed as yyyyMMdd, kept for 7 days.
                delLog(new File(MonitorAppCollectServiceLogPath), topCpuThread_format, true,"top_cpu_thread_",CPU_SUFFIX,7);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Throwable e) {
            logger.error("执行定时删除运维产生的日志异常 Log deletion during operation and maintenance", e.getMessage());
        }
    }

    /**
     * @param file   log file or 日志目录
     * @param format 日志文件日期格式
     * @param isbir  folder = true, else false
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir,String perfix,String suffix,Integer retentionDays) {
        logger.info("清理日志路径{},format{},isbir{},perfix{},suffix{}",file.getAbsolutePath(),format,isbir,perfix,suffix);
        String time = "";
        // listFiles returns null for an existing non-directory, so requireNonNull throws there and
        // the caller's catch handles it.
        if (!file.exists() || Objects.requireNonNull(file.listFiles()).length == 0) {
            logger.info("清理日志路径{}不存在", file.getAbsolutePath());
            return;
        }
        List<File> files = Arrays.asList(file.listFiles());
        for (File log : files) {
            logger.info("文件{}",log.getAbsolutePath());
            String logname = log.getName();
            if(isbir){
                time = logname;
            }else{
                // The date text is whatever lies between prefix and suffix; names lacking either
                // are skipped untouched.
                if(logname.endsWith(suffix) && logname.startsWith(perfix) && logname.length() >= perfix.length() + suffix.length()){
                    time = logname.substring(logname.indexOf(perfix) + perfix.length(), logname.indexOf(suffix));
                }else{
                    continue;
                }
            }
            Date date = null;
            try {
                // A name that does not parse throws, leaving date null so the entry is skipped
                // rather than deleted.
                date = format.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                continue;
            }
            long timelong = date.getTime();
            long now = System.currentTimeMillis();
            int keepDays = retentionDays != null ? retentionDays:15;
            // Cutoff is now minus keepDays days: 15 days is 1,296,000,000 ms, 7 days 604,800,000
            // ms. The parsed date is midnight of its day, so at a 02:00 run with 7 days, an entry
            // dated seven days back falls before the cutoff and is deleted, while six days back is
            // kept, leaving today plus six earlier dates.
            long beforeDays = now - keepDays * 24 * 60 * 60 * 1000L;
            String beforeDaysDate = format.format(beforeDays);
            if (timelong < beforeDays) {
                if (isbir) {
                    try {
                        // Directory mode removes the entry with everything under it; file mode
                        // uses deleteQuietly, which swallows failures instead of throwing.
                        FileUtils.deleteDirectory(log);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    FileUtils.deleteQuietly(log);
                }
                logger.info("已清理" + beforeDaysDate + "天前log:" + log.getAbsolutePath());
            }

        }
    }

    /**
     * Same as the main overload with an empty prefix, which every name starts with.
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, String suffix,Integer retentionDays) {
        delLog(file, format, isbir, "", suffix,retentionDays);
    }


    /**
     * @param exdir true to clean each subdirectory of file, false to clean file itself
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, boolean exdir, String suffix,Integer retentionDays) {
        // With exdir each direct child of file is cleaned as its own log root; a null listing ends
        // the call.
        if (exdir) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File log : files) {
                delLog(log, format, isbir, "", suffix,retentionDays);
            }
        } else {
            delLog(file, format, isbir, "", suffix,retentionDays);
        }
    }
    
    private static String getEcologyLogPath() {
    	// try-with-resources closes the line stream, which holds app/conf/robot-ecology.properties
    	// open while it is read.
    	try(Stream<String> lines = Files.lines(Paths.get(MonitroConfig.init().resinHome, "app", "conf", "robot-ecology.properties"))) {
    		Optional<String> root = lines.filter(line -> line.contains("ecologyRootDirectory")).findFirst();
    		if (root.isPresent()) {
    			// Takes the text after the first '=' of the first line mentioning
    			// ecologyRootDirectory, up to any further '=', then appends log and a separator.
    			String path = root.get().split("=")[1] + File.separator + "log" + File.separator;
    			logger.info("get ecology log path is " + path);
    			return path;
    		}
    	} catch (IOException e) {
    		logger.error("get ecology log path error", e);
    	}
    	// An empty string means no matching line was found or reading failed.
    	return "";
    }

}
