/*
 * Takes a snapshot of the `top` thread listing on non-Windows hosts and writes it to a log file
 * under the web app's data directory, in a folder per IP and per date. collectAndSaveForMachine
 * picks the route for each machine: the master monitor runs collectAndSave itself, and any other
 * machine is sent a "CREATETOPHLOG" request over HTTP. collectAndSave starts the process under a
 * 30-second limit and keeps every non-task line but only the first N lines that begin with a
 * digit. It then passes the text to writeTopHLog. When the class loads, a static block scans /proc
 * and kills leftover matching processes that have been blocked on a futex for at least 60 seconds.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.process.WatchProcessThread;
import weaver.monitor.util.SecurityProcessProxy;

public class TopHLogUtil {
    private static final Logger logger = Logger.getLogger(TopHLogUtil.class);

    /**
     * Output root; each snapshot lands at topHBase/<ip>/<date folder>/topH_<time>.log.
     */
    public static String topHBase = RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "toph" + File.separator;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("");
    
    // 是否采集（默认开启）
    public static final String TOPH_ENABLE_KEY = "monitor.log.toph";
    // 只保留前 N 条任务行（默认 100，可配置）
    public static final String TOPH_MAX_LINES_KEY = "monitor.log.toph.maxLines";
    /**
     * Used when the setting is missing, blank, fails the pattern check, is too large for an int,
     * or is zero or negative.
     */
    public static final int DEFAULT_MAX_TASK_LINES = 100;
    // topH 单次执行超时（毫秒）
    public static final long TOPH_TIMEOUT_MS = 30000L;
    private static final String TOP_H_CMD = "";
    // 进程运行超过该秒数视为陈旧进程
    private static final long STALE_SECONDS = 60L;

    static {
        // Runs once at class load, and any Throwable is swallowed so that cleanup can never make
        // class initialisation fail.
        try {
            cleanStaleTopH();
        } catch (Throwable t) {}
    }

    /**
     * 将收集到的topH信息写入文件（不创建topH子目录，直接放在日期目录下）
     * @param ipAddress 机器IP地址
     * @param topHResult topH命令执行结果
     */
    public static void writeTopHLog(String ipAddress, String topHResult) {
        try {
            // Same "unknown" fallback as in collectAndSave, so both entry points use the same
            // folder for a missing IP.
            if(ipAddress == null || ipAddress.trim().isEmpty()){
                ipAddress = "unknown";
            }
            File outputDir = new File(topHBase + ipAddress + File.separator + DATE_FORMAT.format(new Date()));
            // The result of mkdirs is not checked; if the folder cannot be made, the FileWriter
            // below throws, and the catch only prints the trace.
            if(!outputDir.exists()){
                outputDir.mkdirs();
            }

            String logFileName = "topH_" + TIME_FORMAT.format(new Date()) + ".log";
            File logFile = new File(outputDir, logFileName);
            // Append is false, so a second write whose formatted time matches an earlier file
            // replaces that file.
            try (FileWriter writer = new FileWriter(logFile, false)) {
                // 写入时间戳
                writer.write("" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + System.lineSeparator());
                writer.write("" + System.lineSeparator());
                writer.write("==================================================" + System.lineSeparator());
                if (topHResult != null) {
                    writer.write(topHResult);
                    // Adds a final line separator only when the text lacks one, so a non-null
                    // result always ends with a newline.
                    if (!topHResult.endsWith(System.lineSeparator())) {
                        writer.write(System.lineSeparator());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收集topH信息并保存到文件
     * @param ipAddress 机器IP地址
     */
    public static void collectAndSave(String ipAddress) {
        // IP 为空时使用 unknown 作为目录名
        if(ipAddress == null || ipAddress.trim().isEmpty()){
            ipAddress = "unknown";
        }
        // Windows 下直接跳过
        if(SystemUtils.IS_OS_WINDOWS){
            return;
        }
        // 允许通过配置关闭采集（默认开启）
        if("0".equals(SystemSetting.getProperty(TOPH_ENABLE_KEY, "1"))){
            // Only the exact string "0" turns collection off; any other value, or no value (the
            // default is "1"), collects.
            return;
        }
        // 读取任务行上限（默认 100，可配置）
        int maxTaskLines = getMaxTaskLines();
        Process process = null;
        try {
            // 使用 ProcessBuilder 并引入超时保护
            ProcessBuilder pb = new ProcessBuilder("top", "", "", "", "1");
            // Merging stderr into stdout lets the single reader below drain both streams, so the
            // child cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            process = SecurityProcessProxy.processStart(pb);
            WatchProcessThread.watch(process, TOPH_TIMEOUT_MS, "topH");
            StringBuilder out = new StringBuilder();
            String line;
            int taskLines = 0;
            boolean truncated = false;
            // 逐行读取输出：保留全部表头（PID 前的行），只截取“开头为数字”的任务行前 N 条
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                while((line = reader.readLine()) != null){
                    if(isTaskLine(line)){
                        taskLines++;
                        // 超过 N 条的任务行直接丢弃，不累积内存
                        if(taskLines > maxTaskLines){
                            truncated = true;
                            continue;
                        }
                    }
                    out.append(line).append(System.lineSeparator());
                }
            }
            // 在末尾追加截断提示
            if(truncated){
                // The notice is added after reading ends and includes the limit in use and the
                // setting key that changes it.
                out.append("")
                        .append(maxTaskLines).append("")
                        .append(TOPH_MAX_LINES_KEY).append("")
                        .append(System.lineSeparator());
            }
            // 在IO读完后再等待进程结束，避免大输出时 waitFor 阻塞
            try {
                // If `top` is still running 30 000 ms after output ends, it is killed rather than
                // waited on further.
                if(!process.waitFor(TOPH_TIMEOUT_MS, TimeUnit.MILLISECONDS)){
                    process.destroyForcibly();
                }
            } catch (InterruptedException ie) {
                process.destroyForcibly();
                // Restores the interrupt flag that InterruptedException cleared, so callers higher
                // up can still see the interrupt.
                Thread.currentThread().interrupt();
            }

            String topHResult = out.toString();
            // The builder never yields null, so in practice this only skips output that is empty
            // or all whitespace.
            if (topHResult != null && !topHResult.trim().isEmpty()) {
                // 将收集到的topH信息写入文件
                writeTopHLog(ipAddress, topHResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(process != null){
                try{
                    process.destroyForcibly();
                }catch (Exception ignore){}
            }
        }
    }

    /**
     * 判断是否为任务行：非空且首字符为 ASCII 数字
     */
    private static boolean isTaskLine(String line){
        if(line == null){
            return false;
        }
        // Trimming handles top's right-aligned PID column. "  1234 root ..." becomes "1234 ..."
        // and counts as a task, while "  PID USER ..." starts with 'P' and does not.
        String trim = line.trim();
        if(trim.isEmpty()){
            return false;
        }
        char c = trim.charAt(0);
        return c >= '0' && c <= '9';
    }

    /**
     * 读取任务行上限配置，无效配置、0 或负数均回退默认值
     */
    public static int getMaxTaskLines(){
        try{
            String val = SystemSetting.getProperty(TOPH_MAX_LINES_KEY);
            // "250" gives 250 and "0" gives 100. A value that passes the pattern but overflows int
            // makes parseInt throw, which the catch turns into the default.
            if(StringUtils.isNotBlank(val) && val.trim().matches("")){
                int n = Integer.parseInt(val.trim());
                if(n <= 0){
                    return DEFAULT_MAX_TASK_LINES;
                }
                return n;
            }
        }catch (Exception ignore){}
        return DEFAULT_MAX_TASK_LINES;
    }

    /**
     * 根据机器ID收集topH信息并保存
     * @param machineId 机器ID
     */
    public static void collectAndSaveForMachine(String machineId) {
        try {
            // An unknown machine id returns silently. Exceptions from the lookup, from local
            // collection or from the request are printed and swallowed.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if(machineInfo == null){
                return;
            }

            String ipAddress = machineInfo.getIp();
            if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
                collectAndSave(ipAddress);
            }else{
                Map<String,Object> req = new HashMap<>();
                // Remote machines get an empty request body, and the command name alone asks that
                // machine to run the collection.
                HttpClient.doPostSecurityByIp("CREATETOPHLOG", ipAddress, req, 6000000, 60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动前清理：扫描 /proc，强制结束 wchan 含 futex、运行 ≥60 秒且符合匹配条件的陈旧进程。
     */
    private static void cleanStaleTopH() throws Exception {
        // listFiles returns null when /proc is not a readable directory, and then there is nothing
        // to scan.
        File[] pids = new File("/proc").listFiles();
        if(pids == null){
            return;
        }
        // The first field of /proc/uptime is seconds since boot. If the read fails, readProc gives
        // "", parseDouble throws, and the static block swallows the error.
        double uptime = Double.parseDouble(readProc("/proc/uptime").split(" ")[0]);
        List<String> stale = new ArrayList<>();
        for(File d : pids){
            String pid = d.getName();
            if(!pid.matches("")){
                continue;
            }
            String cmd = readProc("/proc/" + pid + "/cmdline");
            if(!"".equals(cmd)){
                continue;
            }
            String wchan = readProc("/proc/" + pid + "/wchan");
            // Only processes whose wait channel mentions futex are candidates.
            if(!wchan.contains("futex")){
                continue;
            }
            String stat = readProc("/proc/" + pid + "/stat");
            if(stat.isEmpty()){
                continue;
            }
            // Fields are split from two characters past the last occurrence of character code 41,
            // and parts[19] is read as a start time in hundredths of a second since boot.
            String[] parts = stat.substring(stat.lastIndexOf(41) + 2).split(" ");
            if(parts.length < 20){
                continue;
            }
            // For example, uptime 5000.0 and parts[19] of 480000 give a start at 4800 s and a run
            // time of 200 s, which is at least 60, so the PID counts as stale.
            double runTime = uptime - Long.parseLong(parts[19]) / 100.0;
            if(runTime < STALE_SECONDS){
                continue;
            }
            stale.add(pid);
        }
        if(stale.isEmpty()){
            return;
        }
        List<String> cmdList = new ArrayList<>();
        cmdList.add("/bin/kill");
        cmdList.add("-9");
        cmdList.addAll(stale);
        // One kill -9 covers all stale PIDs. The kill process is started but never waited on, so
        // the logged count is the number of PIDs signalled, not a confirmed result.
        new ProcessBuilder(cmdList).start();
        logger.warn("topH 启动清理：已回收 " + stale.size() + "");
    }

    private static String readProc(String path){
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(path);
            byte[] buf = new byte[4096];
            int n = fis.read(buf);
            // Reads at most 4096 bytes in a single read call, so longer content is cut. Any
            // failure or empty read returns "", which every check above treats as non-matching.
            return n <= 0 ? "" : new String(buf, 0, n, "UTF-8");
        }catch (Throwable t){
            return "";
        }finally{
            if(fis != null){ try{ fis.close(); }catch (Exception ignore){} }
        }
    }
}
