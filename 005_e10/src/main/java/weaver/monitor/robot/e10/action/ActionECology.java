package weaver.monitor.robot.e10.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.core.base.entity.BaseException;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.entity.AsyncIptVO;
import weaver.monitor.robot.e10.service.CommCacheService;
import weaver.monitor.robot.e10.util.ZipUtils;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.util.UtilShell;

/**
 * e-cology10 服务的操作：启停、状态、指标、日志、dump、APM 等。
 * 本机操作（进程、文件、命令）在代理节点直接做；E10 JVM 内部的数据经 E10 服务的
 * /remote/emonitor/* 接口取得，地址取自 ServerInfoManager 中的 E10 服务（或入参 url）。
 */
public class ActionECology {
    private static final Logger logger = LogManager.getLogger(ActionECology.class.getName());

    /** E10 服务对代理开放的接口前缀 */
    public static final String REMOTE_PREFIX = "/remote/emonitor/";

    private static final ActionECology INSTANCE = new ActionECology();

    /** 正在进行的 dump：文件路径 -> 进程 */
    private final Map<String, Process> dumpProcess = new ConcurrentHashMap<>();

    private ActionECology() {
    }

    public static ActionECology getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ 公共

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private static String salt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    /** 取入参并解密，未传返回 null */
    static String param(JSONObject json, String name) {
        String value = json == null ? null : json.getString(name);
        if (value == null) {
            return null;
        }
        try {
            return AESCoder.decrypt(value, salt());
        } catch (Exception e) {
            logger.error("AESCoder.decrypt " + name + " error ", e);
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** 本机的 E10 服务 */
    static List<ServerInfo> e10Servers() {
        try {
            return ServerInfoManager.getInstance().getAllServerInfos().stream()
                    .filter(s -> "E10_MICRO".equals(s.getServertype()) || "ecology".equals(s.getServertype()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("获取E10服务信息失败", e);
            return Collections.emptyList();
        }
    }

    /** 入参 url 优先，否则本机第一个 E10 服务的地址 */
    static String serverUrl(JSONObject json) {
        String url = param(json, "url");
        if (StringUtils.isNotEmpty(url)) {
            return url;
        }
        return e10Servers().stream().map(ServerInfo::getServerUrl).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
    }

    /** 调 E10 的 /remote/emonitor/ 接口，返回其响应的 data（非 JSON 时原文） */
    static Map<String, Object> remote(String url, String path, Map<String, Object> params) {
        if (StringUtils.isEmpty(url)) {
            return result(0, "未找到E10服务地址", null);
        }
        try {
            // 没有参数的查询用 GET，带参数的用 POST（JSON）
            HttpResponse resp = params == null || params.isEmpty()
                    ? HttpRequest.get(url + REMOTE_PREFIX + path).timeout(15000).execute()
                    : HttpRequest.post(url + REMOTE_PREFIX + path).body(JSON.toJSONString(params)).timeout(15000).execute();
            String body = resp.body();
            if (resp.getStatus() != 200) {
                return result(0, "E10接口" + path + "返回" + resp.getStatus(), body);
            }
            Object data = body;
            if (body != null && body.trim().startsWith("{")) {
                JSONObject obj = JSON.parseObject(body);
                data = obj.containsKey("data") ? obj.get("data") : obj;
            }
            return result(1, "", data);
        } catch (Exception e) {
            logger.error("调用E10接口" + path + "失败", e);
            return result(0, "调用E10接口" + path + "失败:" + e.getMessage(), null);
        }
    }

    private static Map<String, Object> remote(JSONObject json, String path, String... names) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String name : names) {
            params.put(name, param(json, name));
        }
        return remote(serverUrl(json), path, params);
    }

    /** 对本机每个 E10 服务调用接口，按服务 id 汇总 */
    public static Map<String, Object> remoteAll(String path, Map<String, Object> params) {
        List<ServerInfo> servers = e10Servers();
        if (servers.isEmpty()) {
            return result(0, "未找到E10服务", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (ServerInfo server : servers) {
            data.put(server.getId(), remote(server.getServerUrl(), path, params).get("data"));
        }
        return result(1, "", data);
    }

    /** 运行 sh -c / cmd /c 并返回输出 */
    static String shell(String command) {
        List<String> cmd = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            cmd.add("cmd");
            cmd.add("/c");
        } else {
            cmd.add("/bin/sh");
            cmd.add("-c");
        }
        cmd.add(command);
        return UtilShell.getInstance().doLinuxShell(cmd, null, "\n", 60000L, "ActionECology");
    }

    /** 命令行含 installPath 的 java 进程 */
    public static Optional<ProcessHandle> e10Process(String installPath) {
        if (StringUtils.isEmpty(installPath)) {
            return Optional.empty();
        }
        String path = new File(installPath).getAbsolutePath();
        long self = ProcessHandle.current().pid();
        return ProcessHandle.allProcesses()
                .filter(p -> p.pid() != self)
                .filter(p -> p.info().commandLine().map(c -> c.contains("java") && c.contains(path)).orElse(false))
                .findFirst();
    }

    private static String installPath(JSONObject json) {
        String path = param(json, "installPath");
        if (StringUtils.isEmpty(path)) {
            path = e10Servers().stream().map(ServerInfo::getRootdir).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
        }
        return path;
    }

    private static File script(String installPath, String name) {
        String ext = SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh";
        File bin = new File(installPath, "bin" + File.separator + name + ext);
        File top = new File(installPath, name + ext);
        // 信创中间件上装的节点（服务域）：启动脚本为 script/start.sh，监控端装完后也以它启动
        File xc = new File(installPath, "script" + File.separator + "start" + ext);
        return bin.exists() ? bin : !top.exists() && "startup".equals(name) && xc.exists() ? xc : top;
    }

    // ------------------------------------------------------------------ E3 启停与身份

    public Map<String, Object> start(JSONObject json) {
        String installPath = installPath(json);
        if (StringUtils.isEmpty(installPath) || !new File(installPath).isDirectory()) {
            return result(0, "安装路径不存在:" + installPath, null);
        }
        if (e10Process(installPath).isPresent()) {
            return result(1, "服务已在运行", "running");
        }
        File script = script(installPath, "startup");
        if (!script.isFile()) {
            return result(0, "找不到启动脚本:" + script, null);
        }
        String out = SystemUtils.IS_OS_WINDOWS ? UtilShell.getInstance().doWindowsBat(script.getAbsolutePath(), 60000L)
                : shell("cd " + script.getParent() + " && sh " + script.getName());
        return result(1, "启动命令已执行", out);
    }

    public Map<String, Object> stop(JSONObject json) {
        String installPath = installPath(json);
        if (StringUtils.isEmpty(installPath) || !new File(installPath).isDirectory()) {
            return result(0, "安装路径不存在:" + installPath, null);
        }
        File script = script(installPath, "shutdown");
        String out = null;
        if (script.isFile()) {
            out = SystemUtils.IS_OS_WINDOWS ? UtilShell.getInstance().doWindowsBat(script.getAbsolutePath(), 60000L)
                    : shell("sh " + script.getAbsolutePath());
        }
        Optional<ProcessHandle> process = e10Process(installPath);
        if (process.isPresent()) {
            process.get().destroy();
        }
        return result(1, "停止命令已执行", out);
    }

    public Map<String, Object> restartStatus(JSONObject json) {
        return status(json);
    }

    public Map<String, Object> status(JSONObject json) {
        Optional<ProcessHandle> process = e10Process(installPath(json));
        Map<String, Object> data = new HashMap<>();
        data.put("running", process.isPresent());
        data.put("pid", process.map(ProcessHandle::pid).orElse(null));
        return result(1, process.isPresent() ? "running" : "stopped", data);
    }

    public Map<String, Object> serverRunningState(JSONObject json) {
        Map<String, Object> status = status(json);
        String url = serverUrl(json);
        Map<String, Object> data = new HashMap<>((Map<String, Object>) status.get("data"));
        data.put("access", StringUtils.isNotEmpty(url) && httpCode(url + REMOTE_PREFIX + "health") == 200);
        return result(1, "", data);
    }

    private static int httpCode(String url) {
        try {
            return HttpRequest.get(url).timeout(10000).execute().getStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    public Map<String, Object> canAccess(JSONObject json) {
        String url = serverUrl(json);
        int code = StringUtils.isEmpty(url) ? -1 : httpCode(url);
        return result(code > 0 && code < 500 ? 1 : 0, String.valueOf(code), code);
    }

    public Map<String, Object> getAccessException(JSONObject json) {
        String url = serverUrl(json);
        if (StringUtils.isEmpty(url)) {
            return result(0, "未找到E10服务地址", null);
        }
        try {
            HttpResponse resp = HttpRequest.get(url).timeout(10000).execute();
            return result(1, "", resp.getStatus() < 400 ? null : resp.getStatus() + ":" + StringUtils.left(resp.body(), 2000));
        } catch (Exception e) {
            return result(1, "", e.toString());
        }
    }

    public Map<String, Object> modifyRobotServerId(JSONObject json) {
        String serverId = param(json, "serverId");
        if (StringUtils.isEmpty(serverId)) {
            return result(0, "serverId为空", null);
        }
        try {
            UtilProperties.getInstance().store("weaver.monitor.robot.serverId", serverId);
            return result(1, "修改成功", serverId);
        } catch (Exception e) {
            logger.error("modifyRobotServerId error", e);
            return result(0, "修改失败:" + e.getMessage(), null);
        }
    }

    public Map<String, Object> info() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("os", SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION);
        data.put("arch", SystemUtils.OS_ARCH);
        data.put("cpu", Runtime.getRuntime().availableProcessors());
        data.put("javaVersion", SystemUtils.JAVA_VERSION);
        data.put("robotHome", RuntimeUtil.getMonitorPath());
        data.put("servers", e10Servers().stream().map(ServerInfo::getServerName).collect(Collectors.toList()));
        return result(1, "", data);
    }

    public Map<String, Object> getResinPid() {
        Map<String, Object> data = new LinkedHashMap<>();
        for (ServerInfo server : e10Servers()) {
            data.put(server.getId(), e10Process(server.getRootdir()).map(ProcessHandle::pid).orElse(null));
        }
        return result(1, "", data);
    }

    public Map<String, Object> getstarttime(JSONObject json) {
        Optional<ProcessHandle> process = e10Process(installPath(json));
        if (!process.isPresent()) {
            return result(0, "服务未运行", null);
        }
        return result(1, "", process.get().info().startInstant().map(i -> i.toEpochMilli()).orElse(null));
    }

    public Map<String, Object> joinCluster(JSONObject json) {
        return remote(json, "joinCluster", "clusterIp", "clusterPort");
    }

    public Map<String, Object> syncEcologyClusterState_queryLocalRealTime(JSONObject json) {
        return remote(json, "clusterState", "type");
    }

    // ------------------------------------------------------------------ E4 指标与探测

    public Map<String, Object> weaverProp() {
        return remoteAll("weaverProp", null);
    }

    public Map<String, Object> mem(JSONObject json) {
        return remote(json, "getCurrentMemInfo");
    }

    public Map<String, Object> pool() {
        return remoteAll("druid/datasource", null);
    }

    public Map<String, Object> getConcurrentInfo(JSONObject json) {
        return remote(json, "conn");
    }

    public Map<String, Object> accesslog() {
        return remoteAll("accesslog", null);
    }

    public Map<String, Object> exp(String url) {
        return remote(url, "exp", null);
    }

    public Map<String, Object> commcache() {
        return CommCacheService.getCommCache();
    }

    public Map<String, Object> cpu(float minRatio) {
        Map<String, Object> params = new HashMap<>();
        params.put("minRatio", minRatio);
        return remoteAll("cpu", params);
    }

    public Map<String, Object> killThreads(String urls) {
        Map<String, Object> params = new HashMap<>();
        params.put("urls", urls);
        return remoteAll("killThreads", params);
    }

    public Object diskInfo() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (File root : File.listRoots()) {
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("path", root.getAbsolutePath());
            disk.put("total", root.getTotalSpace());
            disk.put("free", root.getUsableSpace());
            list.add(disk);
        }
        return list;
    }

    public Map<String, Object> diskCheck() {
        List<String> full = new ArrayList<>();
        for (File root : File.listRoots()) {
            if (root.getTotalSpace() > 0 && root.getUsableSpace() * 10 < root.getTotalSpace()) {
                full.add(root.getAbsolutePath());
            }
        }
        return result(full.isEmpty() ? 1 : 0, full.isEmpty() ? "磁盘空间充足" : "磁盘空间不足10%", full);
    }

    public Map<String, Object> getFreeMem() {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> data = new HashMap<>();
        data.put("total", os.getTotalMemorySize());
        data.put("free", os.getFreeMemorySize());
        return result(1, "", data);
    }

    public Map<String, Object> doLinuxForDF() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return result(1, "", diskInfo());
        }
        return result(1, "", shell("df -h"));
    }

    public Map<String, Object> doLinuxForCPUTop() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return result(1, "", shell("tasklist"));
        }
        return result(1, "", shell("top -b -n 1 | head -n 30"));
    }

    public Map<String, Object> nginxStatus(String url) {
        if (StringUtils.isEmpty(url)) {
            return result(0, "url为空", null);
        }
        try {
            String body = HttpRequest.get(url).timeout(10000).execute().body();
            // stub_status：Active connections: N / accepts handled requests / Reading: Writing: Waiting:
            Map<String, Object> data = new LinkedHashMap<>();
            String[] lines = body.trim().split("\n");
            data.put("active", Long.parseLong(lines[0].replaceAll("\\D", "")));
            String[] counts = lines[2].trim().split("\\s+");
            data.put("accepts", Long.parseLong(counts[0]));
            data.put("handled", Long.parseLong(counts[1]));
            data.put("requests", Long.parseLong(counts[2]));
            String[] rw = lines[3].trim().split("\\s+");
            data.put("reading", Long.parseLong(rw[1]));
            data.put("writing", Long.parseLong(rw[3]));
            data.put("waiting", Long.parseLong(rw[5]));
            return result(1, "", data);
        } catch (Exception e) {
            logger.error("nginxStatus error", e);
            return result(0, "获取nginx状态失败:" + e.getMessage(), null);
        }
    }

    public Map<String, Object> checkwinefend(JSONObject json) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return result(0, "非windows环境", null);
        }
        String out = shell("powershell -Command \"Get-NetFirewallProfile | Select-Object Name,Enabled\"");
        return result(1, "", out);
    }

    // ------------------------------------------------------------------ E5 日志、dump、诊断包

    private static String logRoot() {
        return RuntimeUtil.getAppPath() + File.separator + "logs";
    }

    public Map<String, Object> logsE10(String desc, int start, int end, String type, String logPath, String fileName) {
        File file = new File(logPath, fileName);
        if (!file.isFile()) {
            return result(0, "日志文件不存在:" + file, null);
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if ("1".equals(desc) || "true".equalsIgnoreCase(desc) || "desc".equalsIgnoreCase(desc)) {
                Collections.reverse(lines);
            }
            int from = Math.max(0, start);
            int to = Math.min(lines.size(), end <= 0 ? lines.size() : end);
            Map<String, Object> data = new HashMap<>();
            data.put("total", lines.size());
            data.put("lines", from < to ? new ArrayList<>(lines.subList(from, to)) : new ArrayList<>());
            return result(1, "", data);
        } catch (Exception e) {
            logger.error("读取日志失败", e);
            return result(0, "读取日志失败:" + e.getMessage(), null);
        }
    }

    public Map<String, Object> logsDeleteE10(String logPath, String fileName) {
        File file = new File(logPath, fileName);
        if (!file.isFile()) {
            return result(0, "日志文件不存在", null);
        }
        return file.delete() ? result(1, "删除成功", null) : result(0, "删除失败", null);
    }

    public Map<String, Object> logsDelete(String logName, String type) {
        File dir = "collect".equalsIgnoreCase(type) ? new File(RuntimeUtil.getAppPath(), "collect") : new File(logRoot());
        File file = new File(dir, new File(logName).getName());
        if (!file.exists()) {
            return result(0, "文件不存在", null);
        }
        return cn.hutool.core.io.FileUtil.del(file) ? result(1, "删除成功", null) : result(0, "删除失败", null);
    }

    public Map<String, Object> clearLog(String path, String delete, String before, String time) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return result(0, "目录不存在:" + path, null);
        }
        int day = Integer.parseInt(StringUtils.defaultIfEmpty(time, "0"));
        long limit = System.currentTimeMillis() - day * 24L * 3600 * 1000;
        boolean beforeFlag = !"false".equalsIgnoreCase(before);
        List<String> files = new ArrayList<>();
        File[] list = dir.listFiles(File::isFile);
        if (list != null) {
            for (File f : list) {
                boolean match = beforeFlag ? f.lastModified() < limit : f.lastModified() >= limit;
                if (match) {
                    files.add(f.getName());
                    if ("true".equalsIgnoreCase(delete) || "1".equals(delete)) {
                        f.delete();
                    }
                }
            }
        }
        return result(1, "", files);
    }

    private static String dumpDir() {
        File dir = new File(RuntimeUtil.getAppPath(), "dump");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String jdkTool(String tool) {
        String home = System.getProperty("java.home");
        File f = new File(home, "bin" + File.separator + tool + (SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        return f.exists() ? f.getAbsolutePath() : tool;
    }

    public Map<String, Object> dump(JSONObject json) {
        Optional<ProcessHandle> process = e10Process(installPath(json));
        if (!process.isPresent()) {
            return result(0, "服务未运行，无法dump", null);
        }
        String file = dumpDir() + File.separator + "heap_" + process.get().pid() + "_" + now() + ".hprof";
        try {
            Process p = SecurityProcessProxy.processStart(new ProcessBuilder(jdkTool("jmap"),
                    "-dump:format=b,file=" + file, String.valueOf(process.get().pid())).redirectErrorStream(true));
            dumpProcess.put(file, p);
            return result(1, "dump已开始", file);
        } catch (Exception e) {
            logger.error("dump error", e);
            return result(0, "dump失败:" + e.getMessage(), null);
        }
    }

    public Object stopDump(JSONObject json) {
        String file = param(json, "fileName");
        List<String> stopped = new ArrayList<>();
        for (Map.Entry<String, Process> entry : dumpProcess.entrySet()) {
            if (file == null || entry.getKey().equals(file)) {
                entry.getValue().destroyForcibly();
                new File(entry.getKey()).delete();
                stopped.add(entry.getKey());
                dumpProcess.remove(entry.getKey());
            }
        }
        return stopped;
    }

    public Map<String, Object> dumpload(String fileName) {
        File file = new File(dumpDir(), new File(fileName).getName());
        Process p = dumpProcess.get(file.getAbsolutePath());
        if (p != null && p.isAlive()) {
            return result(0, "dump进行中", null);
        }
        dumpProcess.remove(file.getAbsolutePath());
        return file.isFile() ? result(1, "", file.getAbsolutePath()) : result(0, "dump文件不存在", null);
    }

    public Map<String, Object> createJstack(String serverId) {
        ServerInfo server = e10Servers().stream().filter(s -> serverId != null && serverId.equals(s.getId())).findFirst().orElse(null);
        if (server == null) {
            return result(0, "找不到服务:" + serverId, null);
        }
        Optional<ProcessHandle> process = e10Process(server.getRootdir());
        if (!process.isPresent()) {
            return result(0, "服务未运行", null);
        }
        String out = UtilShell.getInstance().doLinuxShell(Arrays.asList(jdkTool("jstack"), "-l", String.valueOf(process.get().pid())),
                null, "\n", 60000L, "jstack");
        File file = new File(dumpDir(), "jstack_" + serverId + "_" + now() + ".log");
        cn.hutool.core.io.FileUtil.writeUtf8String(out, file);
        return result(1, "", file.getAbsolutePath());
    }

    public Map<String, Object> createTopCpu() {
        String dir = RuntimeUtil.getAppPath() + File.separator + "collect" + File.separator + "monitor-robot-server"
                + File.separator + "topCpuThread" + File.separator + new SimpleDateFormat("yyyyMMdd").format(new Date());
        new File(dir).mkdirs();
        String out = SystemUtils.IS_OS_WINDOWS ? shell("tasklist") : shell("top -H -b -n 1 | head -n 60");
        File file = new File(dir, "top_cpu_thread_" + now() + ".log");
        cn.hutool.core.io.FileUtil.writeUtf8String(out, file);
        return result(1, "", file.getAbsolutePath());
    }

    /** 按时间段打包 E10 日志目录 */
    public Map<String, Object> collect(JSONObject json) {
        String logPath = param(json, "logPath");
        String start = param(json, "start");
        String end = param(json, "end");
        if (StringUtils.isEmpty(logPath) || StringUtils.isEmpty(start) || StringUtils.isEmpty(end)) {
            throw new BaseException("收集日志入参不对");
        }
        if (!new File(logPath).exists()) {
            throw new BaseException("日志目录不存在:" + logPath);
        }
        File dir = new File(RuntimeUtil.getAppPath(), "collect");
        dir.mkdirs();
        File zip = new File(dir, "collect_" + now() + ".zip");
        ZipUtils.logString.clear();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipUtils.compressbyType(true, logPath, zos, "", start, end, "Resin");
        } catch (Exception e) {
            logger.error("collect error", e);
            throw new BaseException("收集日志失败:" + e.getMessage());
        }
        return result(1, "", zip.getAbsolutePath());
    }

    public Map<String, Object> collectLoad(String fileName) {
        File file = new File(fileName);
        return file.isFile() ? result(1, "", file.getAbsolutePath()) : result(0, "文件不存在", null);
    }

    private static List<Map<String, Object>> listFiles(File dir) {
        List<Map<String, Object>> list = new ArrayList<>();
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", f.getName());
                item.put("path", f.getAbsolutePath());
                item.put("size", f.length());
                item.put("time", f.lastModified());
                list.add(item);
            }
        }
        return list;
    }

    public Map<String, Object> getFileList(String installPath, String ip) {
        File dir = new File(installPath);
        if (!dir.isDirectory()) {
            return result(0, "目录不存在:" + installPath, null);
        }
        return result(1, ip, listFiles(dir));
    }

    public Map<String, Object> getFileListForAsp(String installPath, String ip) {
        File dir = new File(installPath);
        if (!dir.isDirectory()) {
            return result(0, "目录不存在:" + installPath, null);
        }
        List<Map<String, Object>> list = listFiles(dir).stream()
                .filter(m -> String.valueOf(m.get("name")).matches(".*\\.(txt|collapsed|html|jfr)$"))
                .collect(Collectors.toList());
        return result(1, ip, list);
    }

    /**
     * 分析 async-profiler 的 collapsed 输出（每行“栈;栈;栈 次数”），按叶子方法汇总取前 top 个
     */
    public Map<String, Object> analySeasprofLog(String installPath, String ip, AsyncIptVO vo) {
        if (vo == null || StringUtils.isEmpty(vo.getFileName())) {
            return result(0, "未传入文件名", null);
        }
        File file = new File(installPath, new File(vo.getFileName()).getName());
        if (!file.isFile()) {
            return result(0, "文件不存在:" + file, null);
        }
        Map<String, Long> leaf = new HashMap<>();
        long total = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.lastIndexOf(' ');
                if (space <= 0) {
                    continue;
                }
                long count;
                try {
                    count = Long.parseLong(line.substring(space + 1).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] frames = line.substring(0, space).split(";");
                leaf.merge(frames[frames.length - 1], count, Long::sum);
                total += count;
            }
        } catch (Exception e) {
            logger.error("analySeasprofLog error", e);
            return result(0, "分析失败:" + e.getMessage(), null);
        }
        int top = vo.getTop() == null || vo.getTop() <= 0 ? 20 : vo.getTop();
        final long sum = total;
        List<Map<String, Object>> list = leaf.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(top)
                .map(e -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("method", e.getKey());
                    m.put("samples", e.getValue());
                    m.put("percent", sum == 0 ? 0 : Math.round(e.getValue() * 10000.0 / sum) / 100.0);
                    return m;
                }).collect(Collectors.toList());
        Map<String, Object> data = new HashMap<>();
        data.put("total", total);
        data.put("top", list);
        return result(1, ip, data);
    }

    public Map<String, Object> checkFile(String fileName, String type, String delete) {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new BaseException("文件不存在:" + fileName);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("size", file.length());
        data.put("type", type);
        if ("true".equalsIgnoreCase(delete) || "1".equals(delete)) {
            data.put("deleted", file.delete());
        }
        return result(1, "", data);
    }

    public Map<String, Object> checkSIZEFile(String serverName) {
        if (StringUtils.isEmpty(serverName)) {
            return result(0, "入参为空", null);
        }
        File file = new File(serverName);
        return result(1, "", file.exists() ? cn.hutool.core.io.FileUtil.size(file) : -1L);
    }

    public Map<String, Object> deleteOs() {
        File dir = new File(RuntimeUtil.getAppPath(), "collect");
        int count = 0;
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".zip"));
        if (files != null) {
            for (File f : files) {
                if (f.delete()) {
                    count++;
                }
            }
        }
        return result(1, "", count);
    }

    public Map<String, Object> updateLog(JSONObject json) {
        return remote(json, "updateLog", "logger", "level");
    }

    // ------------------------------------------------------------------ E6 APM、URL 防护、代码追踪

    public Map<String, Object> attachASMAgent(JSONObject json) {
        String agentPath = param(json, "agentPath");
        Optional<ProcessHandle> process = e10Process(installPath(json));
        if (!process.isPresent()) {
            return result(0, "服务未运行", null);
        }
        if (StringUtils.isEmpty(agentPath) || !new File(agentPath).isFile()) {
            return result(0, "agent包不存在:" + agentPath, null);
        }
        try {
            com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(String.valueOf(process.get().pid()));
            try {
                vm.loadAgent(agentPath, param(json, "agentArgs"));
            } finally {
                vm.detach();
            }
            return result(1, "attach成功", process.get().pid());
        } catch (Exception e) {
            logger.error("attach error", e);
            return result(0, "attach失败:" + e.getMessage(), null);
        }
    }

    public Map<String, Object> saveURLProtectStatus(String status, String commonCount) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", status);
        params.put("commonCount", commonCount);
        return remoteAll("urlProtect/status", params);
    }

    public Map<String, Object> delURLProtect(String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        return remoteAll("urlProtect/del", params);
    }

    public Map<String, Object> saveURLProtect(String url, String count) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        params.put("count", count);
        return remoteAll("urlProtect/save", params);
    }

    public Map<String, Object> getURlProtect() {
        return remoteAll("urlProtect/get", null);
    }

    public Map<String, Object> getURlProtectList() {
        return remoteAll("urlProtect/list", null);
    }

    public Map<String, Object> HttpUrl(JSONObject json) throws Exception {
        String url = param(json, "httpUrl");
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("httpUrl为空");
        }
        HttpResponse resp = HttpRequest.get(url).timeout(15000).execute();
        return result(resp.getStatus() < 400 ? 1 : 0, String.valueOf(resp.getStatus()), resp.body());
    }

    public Map<String, Object> getApmMonitorList(String days, String name, String startTimes, String endTimes, String menus,
                                                 String start, String sortProp, String sort, String keys) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("days", days);
        params.put("name", name);
        params.put("startTimes", startTimes);
        params.put("endTimes", endTimes);
        params.put("menus", menus);
        params.put("start", start);
        params.put("sortProp", sortProp);
        params.put("sort", sort);
        params.put("keys", keys);
        return remoteAll("apm/list", params);
    }

    public Map<String, Object> getSqlList(String days, String fileName) {
        Map<String, Object> params = new HashMap<>();
        params.put("days", days);
        params.put("fileName", fileName);
        return remoteAll("apm/sql", params);
    }

    public Map<String, Object> interceptMonitor(JSONObject json) {
        return remote(json, "apm/intercept", "className", "methodName", "status");
    }

    public Map<String, Object> getCodePath(JSONObject json) {
        return remote(json, "code/path", "className");
    }

    public Map<String, Object> getCodeInfo(JSONObject json) {
        return remote(json, "code/info", "className", "methodName");
    }

    public Map<String, Object> getShowLogPath(JSONObject json) {
        return remote(json, "log/path", "type");
    }

    public Map<String, Object> getLogInfo(JSONObject json) {
        return remote(json, "log/info", "traceId", "path");
    }

    // ------------------------------------------------------------------ E7 shell 与安装检查

    /** 把入参 shell 文本写成 cmd 目录下的脚本 */
    public Map<String, Object> createLinuxSH(JSONObject json) {
        String fileName = param(json, "fileName");
        String content = param(json, "content");
        if (StringUtils.isEmpty(fileName) || content == null) {
            return result(0, "入参不对", null);
        }
        File file = new File(weaver.monitor.common.RuntimeUtil.getAppPath() + File.separator + "cmd", new File(fileName).getName());
        cn.hutool.core.io.FileUtil.writeUtf8String(content.replace("\r\n", "\n"), file);
        file.setExecutable(true);
        return result(1, "", file.getAbsolutePath());
    }

    /** 把入参内容写入给定配置文件，原文件先备份 */
    public Map<String, Object> doingConfigFile(JSONObject json) {
        String filePath = param(json, "filePath");
        String content = param(json, "content");
        if (StringUtils.isEmpty(filePath) || content == null) {
            return result(0, "入参不对", null);
        }
        File file = new File(filePath);
        if (file.isFile()) {
            cn.hutool.core.io.FileUtil.copy(file, new File(filePath + "_bak_" + now()), true);
        }
        cn.hutool.core.io.FileUtil.writeUtf8String(content, file);
        return result(1, "", file.getAbsolutePath());
    }

    /** 执行 cmd 目录下的脚本 */
    public Map<String, Object> doLinuxSh(JSONObject json) {
        String fileName = param(json, "fileName");
        if (StringUtils.isEmpty(fileName)) {
            return result(0, "入参不对", null);
        }
        File file = new File(RuntimeUtil.getAppPath() + File.separator + "cmd", new File(fileName).getName());
        if (!file.isFile()) {
            return result(0, "脚本不存在:" + file, null);
        }
        return result(1, "", shell("sh " + file.getAbsolutePath()));
    }

    public Map<String, Object> doLinuxShell(String shell) {
        if (StringUtils.isEmpty(shell)) {
            return result(0, "shell为空", null);
        }
        return result(1, "", shell(shell));
    }

    public Map<String, Object> getJdk(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return result(0, "路径为空", null);
        }
        File java = new File(filePath, "bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java"));
        if (!java.isFile()) {
            java = new File(filePath);
        }
        if (!java.isFile()) {
            return result(0, "找不到java:" + filePath, null);
        }
        try {
            Process p = SecurityProcessProxy.processStart(new ProcessBuilder(java.getAbsolutePath(), "-version").redirectErrorStream(true));
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            p.waitFor();
            return result(1, "", sb.toString());
        } catch (Exception e) {
            return result(0, "执行java -version失败:" + e.getMessage(), null);
        }
    }
}
