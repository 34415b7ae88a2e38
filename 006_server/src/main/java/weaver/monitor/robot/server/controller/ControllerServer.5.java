package weaver.monitor.robot.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.JdbcUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.YamlUtil;

public class ControllerServer implements PluginController {

    private final static Logger logger = LogManager.getLogger(ControllerServer.class.getName());

    // 定义格式化器，输入用
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // 定义格式化器，日志用
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * liberoffice数据清除
     */
    private boolean shLibreofficeClear() {
        boolean success = false;
        try {
            File dir = new File("/opt");
            File[] files = dir.listFiles();
            int len = files.length;
            for (int i = 0; i < len; i++) {
                if (files[i].getName().startsWith("libreoffice")) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, files[i].getAbsoluteFile(), "");
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 通用数据文件清除（支持物理删除）
     * @param path 清除的文件路径
     * @param physicallyDelete 是否进行物理删除 (true|false)
     */
    private boolean shClear(String path, String physicallyDelete) {
        boolean success = false;
        try {
            File uninstallFile = new File(path);
            if(path.endsWith("nacos")) {
                File dir = new File("/opt/weaverdb/mysql");
                if(dir.exists()) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
                }
            }
            if (!uninstallFile.exists()) {
                return true;
            }
            if (path.endsWith("redis")) {
                File[] itemsAround = new File(path).getParentFile().listFiles();
                for (File file : itemsAround) {
                    if (file.getName().startsWith("redis")) {
                        File[] itemsRedis = file.listFiles();
                        for(File fileRedis : itemsRedis) {
                            if (fileRedis.getName().startsWith("uninstall") && fileRedis.getName().endsWith(".sh")) {
                                String commond = "sh " + fileRedis.getAbsolutePath();
                                UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                            }
                        }
                    }
                }
                return true;
            }
            File[] items = uninstallFile.listFiles();
            for (File file : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    String commond = "sh " + file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                }
            }

            if (physicallyDelete.equals("true")) {
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 配置文件操作
     */
    private Map<String,Object> propAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = PropUtil.getProperties(fileName, key);
            return this.buildResult(1,"",value);
        } else if (operation.equals("update")) {
            // 收到1个或者多个配置属性
            String propMap = (String) jsonObject.get("propMap");
            Map<String,Object> map = new HashMap<>();
            if(StringUtil.isNotEmpty(propMap)) {
                propMap = AESCoder.decrypt(propMap, getSalt());
                map = JSON.parseObject(propMap);
            }else{
                // 接收到单个参数
                String key = (String) jsonObject.get("key");
                key = AESCoder.decrypt(key, getSalt());
                String value = (String) jsonObject.get("value");
                value = AESCoder.decrypt(value, getSalt());
                if(StringUtil.isNotEmpty(key)) map.put(key,value);
            }
            boolean b = PropUtil.putSafeObjectProperties(fileName,map);
            if (b) {
                return this.buildResult(1,"修改成功",null);
            } else {
                return this.buildResult(0,"修改失败",null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            PropUtil.writeProperties(fileName, map);
            return this.buildResult(1,"",null);
        } else if (operation.equals("queryAll")) {
            Properties properties = PropUtil.getProperties(new File(fileName));
            return this.buildResult(1,"",properties);
        }
        return null;
    }

    /**
     * yml配置文件操作
     */
    private Map<String,Object> ymlAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) YamlUtil.getProperty(fileName, key);
            return this.buildResult(1,"",value);
        } else if (operation.equals("update")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) jsonObject.get("value");
            value = AESCoder.decrypt(value, getSalt());
            YamlUtil.setProperty(fileName, key,value);
            // 校验是否写入成功
            String newValue = (String) YamlUtil.getProperty(fileName, key);
            if (StringUtil.isNotEmpty(newValue) && newValue.equals(value)) {
                return this.buildResult(1,"修改成功",null);
            } else {
                return this.buildResult(0,"修改失败",null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            try {
                YamlUtil.dumpYaml(fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                return this.buildResult(0,"设置失败",e.getMessage());
            }
            return this.buildResult(1,"设置成功",null);
        }
        return null;
    }

    private void chmod(String path) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        long overTime = 10 * 1000;
        List<String> cmds = new ArrayList<>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("+755");
        cmds.add(path);
        UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), overTime, "");
    }

    /**
     * 读取当前环境的时区
     */
    public String getServerTimeZone() {

        String msg = "";
        try {
            // 重置并重新计算默认时区
            synchronized (TimeZone.class) {
                /** 重置为null后，后续请求线程会重新计算最新的当前服务器时区 */
                TimeZone.setDefault(null);

                /** 重置系统属性中的时区，后续新请求将不再使用旧属性中的时区，而是计算最新的当前服务器时区 */
                System.setProperty("user.timezone","");

                /** 重置系统属性后，立即计算最新的系统属性 */
                TimeZone.getDefault();
            }

            msg = System.getProperty("user.timezone");
            LogUtil.writeLog("timeZone", "Robot " + "[ZoneId.systemDefault().toString()]: " + ZoneId.systemDefault());
            LogUtil.writeLog("timeZone", "Robot " + "[ZoneOffset.systemDefault().normalized().toString()]: " + ZoneOffset.systemDefault().normalized());
            LogUtil.writeLog("timeZone", "Robot " + "[TimeZone.getDefault().getID()]: " + TimeZone.getDefault().getID());
            LogUtil.writeLog("timeZone", "Robot " + "use [System.getProperty(user.timezone)]：" + msg);
        } catch (Exception e) {
            LogUtil.writeErrorLog("timeZone","时区检测失败", e);
        }
        return msg;
    }

    private void writeFilecontent(File file, String content){
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.write(content);
        } catch (Exception e) {
            logger.error(e.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void searchClassFiles(File folder, String searchTerm, List<String> filePaths) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {

                if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                    filePaths.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 从inner的库中查询dataIds
     */
    private List<String> getDataIdsByInnerDb(String dbUrl, String sql) {
        List<String> dataIds = new ArrayList<>();
        try (Connection connection = JdbcUtil.getConnectionByUrl(0, dbUrl)) {
            if (connection == null) {
                return dataIds;
            }
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
            if (resultSet == null) {
                LogUtil.writeLog("nacos", "", "查询到的nacos的dataId数据为null");
                return dataIds;
            }
            while (resultSet.next()) {
                dataIds.add(resultSet.getString("data_id"));
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("执行查询dataIds的sql异常，原因：", e);
        }
        return dataIds;
    }

    private static File createFileWithDirs(String... paths) throws IOException {
        File file = new File(String.join(File.separator, paths));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static String generateJsAppend(String filePaths, String pageHash, String fileType, String packName) {
        List<String> fileNames = Arrays.stream(filePaths.split(",")).map(n -> "\"/" + n + "\"").collect(Collectors.toList());
        return "if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n" +
                "  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist"+File.separator+pageHash+File.separator+fileType+File.separator+packName+"\", " +
                fileNames +
                ");\n" +
                "}";
    }

    public List<Map<String, Object>> getURICountMap(String logFilePath, String startTimeStr, String endTimeStr) {
        ZonedDateTime startTime = ZonedDateTime.parse(startTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        ZonedDateTime endTime = ZonedDateTime.parse(endTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        List<Map<String, Object>> results = parseAndCountURIs(logFilePath, startTime, endTime);
        return results;
    }

    public static List<Map<String, Object>> parseAndCountURIs(String logFilePath, ZonedDateTime startTime, ZonedDateTime endTime) {
        ConcurrentMap<String, Integer> uriCountMap = new ConcurrentHashMap<>();
        int batchSize = 1000; // Define the batch size
        int numThreads = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
            List<String> batch = new ArrayList<>(batchSize);
            String line;

            while ((line = br.readLine()) != null) {
                batch.add(line);
                if (batch.size() >= batchSize) {
                    processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
            }
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            // 获取前100个URI
            List<Map.Entry<String, Integer>> topURIs = uriCountMap.entrySet().stream()
                                                                  .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue())) // 按照计数从大到小排序
                                                                  .limit(100) // 获取前100
                                                                  .collect(Collectors.toList());

            List<Map<String, Object>> results = new ArrayList<>();
            topURIs.forEach(entry -> {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", entry.getKey());
                map.put("count", entry.getValue());
                results.add(map);
            });
            return results;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private static void processBatch(List<String> batch, ConcurrentMap<String, Integer> uriCountMap, ExecutorService executor, ZonedDateTime startTime, ZonedDateTime endTime, DateTimeFormatter formatter) {
        Future<?> future = executor.submit(() -> {
            for (String line : batch) {
                Map<String, String> logEntry = parseLogLine(line);
                if (logEntry.containsKey("request") && logEntry.containsKey("local_time")) {
                    String uri = logEntry.get("request");
                    String localTimeString = logEntry.get("local_time");
                    try {
                        ZonedDateTime localTime = ZonedDateTime.parse(localTimeString, formatter);
                        if (localTime.isAfter(startTime) && localTime.isBefore(endTime)) {
                            uriCountMap.put(uri, uriCountMap.getOrDefault(uri, 0) + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parseLogLine(String line) {
        Map<String, String> logEntry = new HashMap<>();
        List<String> result = new ArrayList<>(); // 存储结果的列表
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        for (int i = 0; i < result.size() - 2; i += 2) {
            if (result.get(i).equals("request") || result.get(i).equals("local_time")) {
                logEntry.put(result.get(i), result.get(i + 1));
            }
        }
        return logEntry;
    }

    private static final Pattern ECOLOGY_BACKUP_TEMP_DIR_PATTERN = Pattern.compile(
            "^" + Pattern.quote("ecology_backup_temp_") + "(?:[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$"
    );

    private static boolean isEcologyBackupTempDirName(String dirName) {
        if (StringUtils.isBlank(dirName)) {
            return false;
        }
        if (!dirName.startsWith("ecology_backup_temp_")) {
            return false;
        }
        String suffix = dirName.substring("ecology_backup_temp_".length());
        if (suffix.isEmpty()) {
            return false;
        }
        if (ECOLOGY_BACKUP_TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        // 兜底：即使UUID格式不完全匹配，只要后缀长度达到32位(常见UUID无短横线长度)也认为匹配
        return suffix.length() >= 32;
    }

    private int cleanBackupTempDirectories(Path backupRoot) {
        if (backupRoot == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
            return 0;
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在或不是目录，跳过备份临时目录清理 -> " + backupRoot);
            return 0;
        }

        int deletedCount = 0;

        try (Stream<Path> stream = Files.list(backupRoot)) {
            List<Path> candidates = stream
                    .filter(Objects::nonNull)
                    .filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path))
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        if (fileName == null) return false;
                        return isEcologyBackupTempDirName(fileName.toString());
                    })
                    .collect(Collectors.toList());

            if (candidates.isEmpty()) {
                return 0;
            }

            for (Path candidate : candidates) {
                // 复用已有的目录清理能力
                boolean success = cleanTempFile(candidate);
                LoggerUtil.writeInfoLog("Ecology Backup: 删除备份临时目录结果: " + (success ? "成功" : "失败") + " -> " + candidate);
                if (success) {
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 扫描/清理备份临时目录失败 -> " + backupRoot);
        }

        return deletedCount;
    }

}
