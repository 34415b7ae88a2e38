/*
 * Configures HTTPS for the nginx nodes the monitor knows about. It checks the environment, takes
 * an uploaded certificate and private key into an https folder under the web-app root, copies them
 * into each node's ssl_file folder, rewrites certificate, key and listen-port references in conf.d
 * files, and restarts nginx. Nodes whose machine id equals the fixed local id are handled by
 * direct file access; every other node is reached through HttpClient downloads, uploads and robot
 * actions. HTTPS_FILE_HOME is the shared state: uploads land there as server.key and server.crt or
 * server.pem, and temporary copies of remote config files pass through it. The expected order is
 * envCheck, the two uploads, then submitHttpsConfig. Separate helpers restore weapp.conf from a
 * timestamped backup and write a custom-domain value into the cas-core properties, either locally
 * or through Nacos.
 */
package weaver.monitor.rule.common.ui.httpsConfig.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.httpsConfig.BakupSystemLogger;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SecurityProcessProxy;

public class HttpsConfigService {
    // Https文件主目录
    private static String HTTPS_FILE_HOME = RuntimeUtil.getWebAppRootPath() + File.separator + "https";

    /**
     * Https环境检测
     * @return
     */
    public JSONObject envCheck(){
        // Returns status "1" with nginxIp, installPath and httpsPort, or status "0" with msg from
        // buildErrorRs. The checks run in a fixed order: container, OS, nginx registered, nginx at
        // status 6, robots reachable, then the ssl config file. The first check that fails decides
        // the message.
        BakupSystemLogger.info("开始HttpsConfigEnvCheck环境检测");
        if(ContainerUtil.isContainerDeploy()) {
            return buildErrorRs("E10容器环境不支持使用该功能");
        }
        if(SystemUtils.IS_OS_WINDOWS) {
            return buildErrorRs("Windows环境暂不支持该功能，请联系王明协助");
        }
        // Only services registered under the name nginx are considered. A null list and an empty
        // list fail the same way.
        List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null == nginxList || nginxList.isEmpty()) {
            BakupSystemLogger.info("HttpsConfigEnvCheck失败：未检测到nginx服务");
            return buildErrorRs("未检测到nginx服务");
        }

        List<ServerInfo> normalNginxList = new ArrayList<>();
        for(ServerInfo info : nginxList) {
            // A null status is excluded first because comparing a null Integer with 6 would unbox
            // it and throw a NullPointerException.
            if(info.getServerstatus() != null && info.getServerstatus() == 6) {
                normalNginxList.add(info);
            }
        }
        if(normalNginxList.isEmpty()) {
            BakupSystemLogger.info("HttpsConfigEnvCheck失败：nginx服务状态不正常（serverstatus != 6）");
            return buildErrorRs("nginx服务状态不正常，请检查nginx是否已启动");
        }

        // This runs only after at least one nginx node has status 6, so a lost robot is reported
        // only when nginx itself looks usable.
        if (!EnvCheck.checkRobotStatus()) {
            BakupSystemLogger.info("HttpsConfigEnvCheck失败：存在代理节点失联");
            return buildErrorRs("存在代理节点失联，请检查所有代理节点状态");
        }

        StringBuilder ipSb = new StringBuilder();
        StringBuilder pathSb = new StringBuilder();
        // This default is overwritten only by the port parsed from the first running node.
        // parseHttpsPortFromFile also returns 443 when it finds nothing, so 443 here can mean
        // either configured or not found.
        String httpsPort = "443";
        // Only the first running node's weaver_ssl.conf is read, for the port and for the
        // existence check. Later nodes only add their ip and path to the joined lists.
        boolean sslChecked = false;
        for(ServerInfo info : normalNginxList) {
            String ip = info.getMachineInfo().getIp();
            String path = info.getInstallPath();
            if(ipSb.length() > 0) {
                ipSb.append(",");
            }
            // IPs are appended for every running node without deduplication, unlike paths.
            // Example: hosts A and B both installed at /opt/nginx give nginxIp "A,B" and
            // installPath "/opt/nginx".
            ipSb.append(ip);
            String currentPath = pathSb.toString();
            // A path is appended only when it is not already among the joined paths, so a
            // repeated install path appears once.
            if(currentPath.isEmpty()) {
                pathSb.append(path);
            }else if(!Arrays.asList(currentPath.split(",")).contains(path)) {
                pathSb.append(",").append(path);
            }
            if(!sslChecked) {
                // For the local machine the file is checked directly on disk. A missing
                // weaver_ssl.conf ends the whole check with an error, instead of falling back to
                // port 443.
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    String sslConfPath = path + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
                    if(!new File(sslConfPath).exists()) {
                        BakupSystemLogger.info("HttpsConfigEnvCheck失败：文件不存在 " + sslConfPath);
                        return buildErrorRs("nginx配置文件" + sslConfPath + "不存在");
                    }
                    httpsPort = parseHttpsPortFromFile(sslConfPath);
                }else {
                    String remoteSslPath = path + "/conf.d/weaver_ssl.conf";
                    // The remote file is downloaded to a fixed temporary name, parsed, then
                    // deleted. The existence test also covers a download that reports success
                    // without writing the file.
                    String tempFile = HTTPS_FILE_HOME + File.separator + "weaver_ssl_check.conf";
                    boolean downloadOk = HttpClient.postDownLoadSecurity(ip, remoteSslPath, tempFile, 60 * 1000, 10 * 1000);
                    if(!downloadOk || !new File(tempFile).exists()) {
                        BakupSystemLogger.info("HttpsConfigEnvCheck失败：代理节点nginx的weaver_ssl.conf不存在 " + ip + ":" + remoteSslPath);
                        return buildErrorRs("代理节点" + ip + "的nginx配置文件" + remoteSslPath + "不存在");
                    }
                    httpsPort = parseHttpsPortFromFile(tempFile);
                    new File(tempFile).delete();
                }
                sslChecked = true;
            }
        }

        BakupSystemLogger.info("HttpsConfigEnvCheck检测通过，nginxIp:" + ipSb + ", installPath:" + pathSb + ", httpsPort:" + httpsPort);
        JSONObject obj = new JSONObject();
        // On success, status is the string "1". The same field is "0" in buildErrorRs, so readers
        // of this result compare strings.
        obj.put("status", "1");
        obj.put("msg", "环境检测通过");
        obj.put("nginxIp", ipSb.toString());
        obj.put("installPath", pathSb.toString());
        obj.put("httpsPort", httpsPort);
        return obj;
    }

    /**
     * 从weaver_ssl.conf中解析HTTPS监听端口
     * @param filePath 文件路径
     * @return 端口号字符串，解析失败返回默认值"443"
     */
    private String parseHttpsPortFromFile(String filePath) {
        // Every failure path returns "443": a missing path, a directory, no matching line, or an
        // exception while reading.
        try {
            File file = new File(filePath);
            if(!file.exists() || !file.isFile()) {
                return "443";
            }
            String content = readFileToString(filePath);
            // Takes the first "listen <digits> ssl" occurrence. Example: "listen 8443 ssl;" gives
            // "8443". The digits must follow the whitespace directly, so a listen value of the
            // form address:port does not match, and the result falls back to 443.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("listen\\s+(\\d+)\\s+ssl");
            java.util.regex.Matcher matcher = pattern.matcher(content);
            if(matcher.find()) {
                String port = matcher.group(1);
                BakupSystemLogger.info("从" + filePath + "中解析到HTTPS端口:" + port);
                return port;
            }
        } catch (Exception e) {
            BakupSystemLogger.info("解析weaver_ssl.conf端口异常:" + e.toString());
        }
        return "443";
    }

    /**
     * 读取当前已配置的HTTPS端口
     * 从首个可读取的nginx节点的weaver_ssl.conf中解析listen端口
     * @param normalNginxList 正常状态的nginx服务列表
     * @return 当前配置的端口，未配置返回null
     */
    private String getCurrentConfiguredPort(List<ServerInfo> normalNginxList) {
        // Returns the port from the first node whose file could be read. The local node always
        // returns a value, even the 443 fallback for a missing file. A remote node whose download
        // fails or throws is skipped, and the next node is tried. Null comes back only for an
        // empty list or when every node tried was remote and failed.
        if(null == normalNginxList || normalNginxList.isEmpty()) {
            return null;
        }
        for(ServerInfo info : normalNginxList) {
            String machineId = info.getMachineInfo().getId();
            String installPath = info.getInstallPath();
            try {
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    String sslConfPath = installPath + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
                    return parseHttpsPortFromFile(sslConfPath);
                }else {
                    String remoteSslPath = installPath + "/conf.d/weaver_ssl.conf";
                    // Each helper uses its own temporary file name under HTTPS_FILE_HOME, so
                    // cleanup in one helper never deletes another helper's copy.
                    String tempFile = HTTPS_FILE_HOME + File.separator + "weaver_ssl_port_check.conf";
                    boolean downloadOk = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), remoteSslPath, tempFile, 60 * 1000, 10 * 1000);
                    if(downloadOk && new File(tempFile).exists()) {
                        String port = parseHttpsPortFromFile(tempFile);
                        new File(tempFile).delete();
                        return port;
                    }
                }
            } catch (Exception e) {
                BakupSystemLogger.info("读取节点" + info.getMachineInfo().getIp() + "的HTTPS配置端口异常:" + e.toString());
            }
        }
        return null;
    }

    /**
     * 构建错误响应
     */
    private JSONObject buildErrorRs(String msg) {
        // This is the error shape used by envCheck: status "0" plus msg, with none of the success
        // fields.
        JSONObject obj = new JSONObject();
        obj.put("status", "0");
        obj.put("msg", msg);
        return obj;
    }

    /**
     * 检查weapp.conf是否已配置Https证书文件
     * @return
     */
    public String checkNginxHttpsConfigExist(){
        // "success" means no node's config contained both markers. A missing file only sets res
        // and the loop goes on, so res ends up holding the message of the last node whose file was
        // missing. The first node found already configured returns at once.
        String res = "success";
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null != infoList && infoList.size() > 0){
            for(ServerInfo info : infoList){
                // Windows installs are checked in front.conf instead of weapp.conf, for local and
                // remote nodes alike.
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                    String weappConfPath = info.getInstallPath() + File.separator + "conf.d" + File.separator + "weapp.conf";
                    if(SystemUtils.IS_OS_WINDOWS){
                        weappConfPath = info.getInstallPath() + File.separator + "conf.d" + File.separator + "front.conf";
                    }
                    if(new File(weappConfPath).exists()){
                        String content = readFileToString(weappConfPath);
                        // Both substrings must appear. Example: a file whose ssl_certificate_key
                        // names tls.key does not count as configured, because "server.key" is
                        // absent.
                        if(content.contains("ssl_certificate_key") && content.contains("server.key")){
                            return "当前环境已配置Https，如要重新配置请删除NGINX中原先的Https相关配置";
                        }
                    }else {
                        res = "获取不到Nginx配置文件:" + weappConfPath;
                    }
                }else{
                    String ip = info.getMachineInfo().getIp();
                    String data = info.getInstallPath() + File.separator + "conf.d" + File.separator + "weapp.conf";//代理节点文件位置
                    if(SystemUtils.IS_OS_WINDOWS){
                        data = info.getInstallPath() + File.separator + "conf.d" + File.separator + "front.conf";
                    }
                    String filepath = HTTPS_FILE_HOME + File.separator + "weapp.conf";//主节点存放位置
                    if(SystemUtils.IS_OS_WINDOWS){
                        filepath = HTTPS_FILE_HOME + File.separator + "front.conf";
                    }
                    if(new File(filepath).exists() && new File(filepath).isFile()){
                        new File(filepath).delete();//存在就删除原有相同文件，重新获取nginx文件情况
                    }
                    // The download flag is only logged. Success is judged by whether the file
                    // exists afterwards, which is why any stale copy was deleted just before.
                    boolean flag = HttpClient.postDownLoadSecurity(ip,data,filepath, 21600 * 1000, 60 * 1000);
                    BakupSystemLogger.info("下载NGINX所在节点的配置文件结果:" + flag);
                    if(new File(filepath).exists()){
                        String content = readFileToString(filepath);
                        if(content.contains("ssl_certificate_key") && content.contains("server.key")){
                            return "当前环境已配置Https，如要重新配置请删除NGINX中原先的Https相关配置";
                        }
                    }else {
                        res = "获取不到Nginx配置文件:" + filepath;
                    }
                }
            }
        }else {
            // Reached only when no nginx service is registered. An empty or null list never gets
            // into the per-node checks.
            res = "未检测到Nginx服务，请先处理Nginx监控问题";
        }
        return res;
    }

    /**
     * 检查端口是否已被占用
     * 通过尝试绑定端口判断是否占用
     * @param port 端口号
     * @return true表示端口已被占用，false表示可用
     */
    public boolean checkPortUsed(int port) {
        // Binds a ServerSocket on all local interfaces of the machine running this code and closes
        // it through try-with-resources. Any IOException counts as "used", including a permission
        // error on a low port. Port 0 binds an ephemeral port and so reports free.
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            // 成功绑定则端口可用
            return false;
        } catch (IOException e) {
            // 绑定失败说明端口已被占用
            return true;
        }
    }

    /**
     * 判断端口是否存在"其他进程占用"的冲突
     * 仅当端口已被其他服务（非nginx自身）占用时返回true
     * @param port 端口号
     * @return true表示被其他进程占用（属于冲突），false表示可用或被nginx自身占用
     */
    public boolean isPortConflict(int port) {
        // A free port returns at once, so lsof runs only for ports that could not be bound.
        if(!checkPortUsed(port)) {
            return false;
        }
        // 端口已被占用，查询占用进程
        String processInfo = getProcessUsingPort(port);
        // This is a case-insensitive substring search over the whole lsof output, so any line
        // mentioning nginx makes the port non-conflicting. A null from getProcessUsingPort (no
        // output or an exception) falls through and counts as a conflict.
        if(null != processInfo && processInfo.toLowerCase().contains("nginx")) {
            BakupSystemLogger.info("端口" + port + "被nginx自身占用，不算端口冲突");
            return false;
        }
        BakupSystemLogger.info("端口" + port + "被其他进程占用：" + processInfo);
        return true;
    }

    /**
     * 获取占用指定端口的进程信息
     * 使用lsof命令查询
     * @param port 端口号
     * @return 进程信息字符串，无占用返回null
     */
    public String getProcessUsingPort(int port) {
        try {
            // Runs lsof through SecurityProcessProxy and reads only its standard output. Empty
            // output and any exception both return null.
            Process process = SecurityProcessProxy.runtimeExec("lsof -i :" + port);
            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } finally {
                // destroy runs in finally, so the lsof process is ended even when reading its
                // output throws.
                process.destroy();
            }
            if(result.length() > 0) {
                return result.toString();
            }
        } catch (Exception e) {
            BakupSystemLogger.info("查询端口" + port + "占用进程异常:" + e.toString());
        }
        return null;
    }

    /**
     * 从weaver_ssl.conf中检测证书文件扩展名（crt或pem）
     * 通过读取ssl_certificate指令中的文件名后缀判断
     * @return 证书扩展名（crt/pem），检测失败默认使用pem
     */
    private String detectCertExtension() {
        // Scans every registered nginx node in list order, whatever its status. It returns the
        // extension from the first config whose ssl_certificate line names a .crt or .pem file. It
        // falls back to "pem" when no node yields one, when the list is empty, or on any
        // exception.
        try {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null == infoList || infoList.isEmpty()) {
                return "pem";
            }
            for(ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String installPath = info.getInstallPath();
                String configContent = null;
                String sslConfRelPath = "conf.d" + File.separator + "weaver_ssl.conf";
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    String sslConfPath = installPath + File.separator + sslConfRelPath;
                    File sslConf = new File(sslConfPath);
                    if(sslConf.exists()) {
                        configContent = readFileToString(sslConfPath);
                    }
                }else {
                    String remotePath = installPath + "/conf.d/weaver_ssl.conf";
                    String tempPath = HTTPS_FILE_HOME + File.separator + "weaver_ssl_ext_check.conf";
                    boolean downloadOk = HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), remotePath, tempPath, 60 * 1000, 10 * 1000);
                    if(downloadOk) {
                        File tempFile = new File(tempPath);
                        if(tempFile.exists()) {
                            configContent = readFileToString(tempPath);
                            tempFile.delete();
                        }
                    }
                }
                if(null != configContent && configContent.length() > 0) {
                    // Example: "ssl_certificate /x/ssl_file/server.crt;" gives "crt". An
                    // ssl_certificate_key line never matches, because "_key" follows the directive
                    // name where whitespace is required.
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("ssl_certificate\\s+[^;]*\\.(crt|pem)");
                    java.util.regex.Matcher matcher = pattern.matcher(configContent);
                    if(matcher.find()) {
                        String ext = matcher.group(1);
                        BakupSystemLogger.info("从weaver_ssl.conf检测到证书扩展名:" + ext);
                        return ext;
                    }
                }
            }
        } catch (Exception e) {
            BakupSystemLogger.info("检测证书扩展名异常，默认使用pem:" + e.toString());
        }
        return "pem";
    }

    /**
     * 前端点击提交按钮时，进行以下操作：
     * 1.校验上传的Https相关文件是否存在，不存在则返回提示
     * 2.对nginx所在的节点情况进行判断
     * 3.主节点就是留存备份+复制证书文件，代理节点就是发送请求过去->备份+传送
     * 4.改动完成之后，将对应的nginx的conf.d下配置文件中的证书与密钥指向进行调整
     * 5.将weaver_ssl.conf文件中的监听端口更新为httpsPort
     * 6.重启nginx
     * @return
     * @param httpsPort
     */
    public String submitHttpsConfig(String httpsPort){
        // The extension comes from the current nginx configs, not from the uploaded file name. The
        // file looked up here is therefore the one uploadHttpsCertificate saved under that same
        // detected extension.
        String certExt = detectCertExtension();
        String certFileName = "server." + certExt;
        String certPath = HTTPS_FILE_HOME + File.separator + certFileName;
        String keyPath = HTTPS_FILE_HOME + File.separator + "server.key";
        // Both files must already be in HTTPS_FILE_HOME. Missing files stop the method before any
        // nginx node is inspected or changed.
        if(!new File(certPath).exists()) {
            BakupSystemLogger.info("submitHttpsConfig失败：未找到" + certFileName + "文件");
            return "未找到上传的证书文件" + certFileName + "，请先上传证书";
        }
        if(!new File(keyPath).exists()) {
            BakupSystemLogger.info("submitHttpsConfig失败：未找到server.key文件");
            return "未找到上传的私钥文件server.key，请先上传私钥";
        }
        List<ServerInfo> nginxList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null == nginxList || nginxList.isEmpty()) {
            BakupSystemLogger.info("submitHttpsConfig失败：未检测到nginx服务");
            return "未检测到nginx服务";
        }
        // This uses the same status-6 filter as envCheck. Only these nodes get new certificates,
        // new ports and restarts.
        List<ServerInfo> normalNginxList = new ArrayList<>();
        for(ServerInfo info : nginxList) {
            if(info.getServerstatus() != null && info.getServerstatus() == 6) {
                normalNginxList.add(info);
            }
        }
        if(normalNginxList.isEmpty()) {
            BakupSystemLogger.info("submitHttpsConfig失败：没有运行中的nginx服务");
            return "没有运行中的nginx服务，请先启动nginx";
        }
        // Port parsing, range checks and conflict checks all finish before any file is touched, so
        // a rejected port leaves every node unchanged.
        if(null != httpsPort && !httpsPort.trim().isEmpty()) {
            int customPort;
            try {
                // Numbers outside 0-65535 are rejected below before any port check.
                customPort = Integer.parseInt(httpsPort.trim());
            } catch (NumberFormatException e) {
                return "输入的端口号不是有效数字";
            }
            if(customPort < 0 || customPort > 65535) {
                return "输入的端口号超出有效范围";
            }
            // 检查端口是否存在冲突（被其他进程占用）
            // 仅当端口变化时才需要检测冲突，否则会误判为自身占用
            boolean portChanged = true;
            // The configured port is compared as a string after trim. Example: configured "8443"
            // and input " 8443 " count as unchanged, so the conflict check is skipped. Input
            // "08443" parses to 8443 but differs as a string, so the conflict check runs.
            String configuredPort = getCurrentConfiguredPort(normalNginxList);
            if(configuredPort != null && configuredPort.equals(httpsPort.trim())) {
                portChanged = false;
                BakupSystemLogger.info("用户未修改HTTPS端口(" + httpsPort + ")，跳过端口冲突检测");
            }
            if(portChanged) {
                for(ServerInfo info : normalNginxList) {
                    String machineId = info.getMachineInfo().getId();
                    String ip = info.getMachineInfo().getIp();
                    if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                        // 主节点直接检测
                        if(isPortConflict(customPort)) {
                            BakupSystemLogger.info("submitHttpsConfig失败：主节点端口" + httpsPort + "已被其他进程占用");
                            return "端口" + httpsPort + "在主节点上已被占用";
                        }
                    }else{
                        // 代理节点通过robot检测
                        Map<String, Object> portCheckParams = new HashMap<>();
                        portCheckParams.put("port", httpsPort.trim());
                        // The robot action checkPortUsed answers for the remote node. Any reply
                        // parseRs rejects, including null or unparsable JSON, is reported as the
                        // port being occupied.
                        String portCheckRes = HttpClient.doPostSecurity("checkPortUsed", "e-monitor-robot-e10", ip, portCheckParams,15 * 1000, 10 * 1000);
                        if(!parseRs(portCheckRes)) {
                            BakupSystemLogger.info("submitHttpsConfig失败：代理节点" + ip + "端口" + httpsPort + "已被占用");
                            return "端口" + httpsPort + "在代理节点" + ip + "上已被占用";
                        }
                    }
                }
            }
        }else {
            // A null or blank port is rejected only after the certificate, key and nginx checks
            // have passed.
            return "未传入HTTPS端口号";
        }
        // One timestamp is shared by every node, so all backups made in this run, local and
        // remote, carry the same suffix.
        String currentTime = EnvCheck.getCurrentTimeString();
        BakupSystemLogger.info("开始submitHttpsConfig，currentTime:" + currentTime + "，nginx节点数:" + normalNginxList.size());
        for(ServerInfo info : normalNginxList){
            String ip = info.getMachineInfo().getIp();
            String installPath = info.getInstallPath();
            String machineId = info.getMachineInfo().getId();
            String sslFilePath = installPath + File.separator + "ssl_file";
            BakupSystemLogger.info("处理nginx节点 - ip:" + ip + ", installPath:" + installPath + ", machineId:" + machineId);
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                File sslDir = new File(sslFilePath);
                if(!sslDir.exists()) {
                    sslDir.mkdirs();
                    BakupSystemLogger.info("创建ssl_file目录:" + sslFilePath);
                }
                // 将ssl_file目录下所有.pem/.crt/.key文件重命名备份
                File[] existingFiles = sslDir.listFiles();
                if(null != existingFiles) {
                    for(File f : existingFiles) {
                        String name = f.getName();
                        if(name.endsWith(".pem") || name.endsWith(".crt") || name.endsWith(".key")) {
                            // The backup name appends "_bak_" and the timestamp, so renamed files
                            // no longer end in .pem, .crt or .key and are not picked up again by a
                            // later run.
                            File bakFile = new File(f.getAbsolutePath() + "_bak_" + currentTime);
                            f.renameTo(bakFile);
                            BakupSystemLogger.info("备份文件:" + f.getName() + " -> " + bakFile.getName());
                        }
                    }
                }
                // The certificate is copied before the key. Either failure returns at once; nodes
                // already processed in this loop keep their new files, and nothing is restored.
                boolean copyCert = FileUtil.copyFileUsingFileChannels(certPath, sslFilePath + File.separator + certFileName);
                if(!copyCert) {
                    BakupSystemLogger.info("拷贝" + certFileName + "到主节点ssl_file失败");
                    return "拷贝" + certFileName + "到主节点" + ip + "的ssl_file失败";
                }
                boolean copyKey = FileUtil.copyFileUsingFileChannels(keyPath, sslFilePath + File.separator + "server.key");
                if(!copyKey) {
                    BakupSystemLogger.info("拷贝server.key到主节点ssl_file失败");
                    return "拷贝server.key到主节点" + ip + "的ssl_file失败";
                }
                // Rewrites the ssl_certificate and ssl_certificate_key references in the local
                // conf.d files to server.<certExt> and server.key.
                this.updateNginxConfigCertRef(installPath, certExt);
            }else{
                // 代理节点：ssl_file留存备份
                Map<String,Object> backupMap = new HashMap<>();
                backupMap.put("installPath",installPath);
                backupMap.put("currentTime",currentTime);
                // The remote backup uses the same installPath and timestamp as the local branch.
                // It must succeed before anything is uploaded to that node.
                String backupRes = HttpClient.doPostSecurity("httpsSslFileBackup", "e-monitor-robot-e10", ip, backupMap,21600 * 1000, 15 * 1000);
                if(!parseRs(backupRes)) {
                    BakupSystemLogger.info("代理节点" + ip + "备份ssl_file失败，backupRes:" + backupRes);
                    return "代理节点" + ip + "的ssl_file证书备份失败";
                }
                // 将Https的证书与私钥上传到该ip上的ssl_file下
                List<String> uploadFiles = Arrays.asList(certPath, keyPath);
                // Uploads the certificate path and then the key path to the node's ssl_file
                // directory. A reply rejected by parseRs stops the whole submit.
                String uploadRes = HttpClient.postUpdateSecurity(ip, false, sslFilePath, uploadFiles);
                if(!parseRs(uploadRes)) {
                    BakupSystemLogger.info("上传证书到代理节点" + ip + "失败，uploadRes:" + uploadRes);
                    return "上传证书到代理节点" + ip + "的ssl_file失败";
                }
                // 更新nginx下conf.d中配置文件的证书引用
                Map<String,Object> certRefMap = new HashMap<>();
                certRefMap.put("installPath",installPath);
                certRefMap.put("certExt",certExt);
                // The robot action updateNginxCertRef receives certExt, so remote config
                // references match the extension used for the uploaded certificate.
                String certRefRes = HttpClient.doPostSecurity("updateNginxCertRef", "e-monitor-robot-e10", ip, certRefMap,21600 * 1000, 15 * 1000);
                BakupSystemLogger.info("代理节点" + ip + "更新证书引用返回:" + certRefRes);
                if(!parseRs(certRefRes)) {
                    BakupSystemLogger.info("代理节点" + ip + "更新证书引用失败，certRefRes:" + certRefRes);
                    return "代理节点" + ip + "更新nginx证书引用失败";
                }
                BakupSystemLogger.info("代理节点" + ip + "更新证书引用成功");
            }
        }
        // 证书引用更新完成后，统一修改所有节点的weaver_ssl.conf端口
        for(ServerInfo info : normalNginxList) {
            String machineId = info.getMachineInfo().getId();
            String ip = info.getMachineInfo().getIp();
            String installPath = info.getInstallPath();
            boolean isMaster = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId);
            try {
                modifyWeaverSslPort(isMaster, ip, installPath, httpsPort.trim());
            } catch (Exception e) {
                BakupSystemLogger.info("修改" + ip + "节点weaver_ssl.conf端口异常:" + e.toString());
                return "修改" + ip + "节点weaver_ssl.conf端口失败";
            }
        }
        // 重启nginx
        for(ServerInfo info : normalNginxList){
            String ip = info.getMachineInfo().getIp();
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", info.getId());
            BakupSystemLogger.info("停止nginx节点:" + ip);
            boolean stopRes = ServerAction.getInstance().stopServer(requestBody);
            BakupSystemLogger.info("停止nginx结果:" + stopRes);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored){}
            BakupSystemLogger.info("启动nginx节点:" + ip);
            boolean startRes = ServerAction.getInstance().startServer(requestBody);
            BakupSystemLogger.info("启动nginx结果:" + startRes);
            if(!startRes) {
                BakupSystemLogger.info("启动nginx节点" + ip + "失败");
                return "重启nginx节点" + ip + "失败，请手动检查nginx状态";
            }
        }
        BakupSystemLogger.info("submitHttpsConfig执行完成");
        return "success";
    }

    /**
     * 失败就进行回滚操作，还原weapp.conf
     * @param currentTime
     * @return
     */
    public boolean roolbackWeapp(String currentTime){
        // Restores conf.d/weapp.conf on every registered nginx node, whatever its status, from a
        // backup named weapp.conf_<currentTime>_bak. currentTime must match the string used when
        // that backup was written. A failure on one node sets flag but the loop continues, so
        // every node is attempted, and true means all of them succeeded.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if(null != infoList && infoList.size() >= 1){
            boolean flag = true;
            for(ServerInfo info : infoList){
                String ip = info.getMachineInfo().getIp();
                String installPath = info.getInstallPath();
                String machineId = info.getMachineInfo().getId();
                String filePath = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
                String bakFilePath = filePath + "_" + currentTime + "_bak";
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                    //主节点，判断是否存在备份文件存在就删除原文件，将备份文件赋值粘贴
                    if(new File(bakFilePath).exists() && new File(bakFilePath).isFile()){
                        // The original must be deleted before the backup is copied back. If the
                        // delete fails, that node is marked failed and skipped.
                        boolean deleteFlag = new File(filePath).delete();
                        if(!deleteFlag){
                            BakupSystemLogger.info("删除weapp.conf文件失败");
                            flag = false;
                            continue;
                        }
                        // The copy comes first in the expression, so it always runs, and "&& flag"
                        // keeps any earlier node's failure.
                        flag = FileUtil.copyFileUsingFileChannels(bakFilePath, filePath) && flag;
                        BakupSystemLogger.info("主节点文件还原结果：" + flag);
                    }else{
                        BakupSystemLogger.info("weapp.conf文件备份不存在，无法回滚");
                        flag = false;
                    }
                }else{
                    //代理节点修改weapp.conf配置文件
                    BakupSystemLogger.info("代理节点修改weapp.conf");
                    Map<String,Object> map = new HashMap<>();
                    map.put("installPath",installPath);
                    map.put("currentTime",currentTime);
                    // The remote node is restored by the robot action httpsConfigFaildRookBak,
                    // using the same installPath and timestamp.
                    String respon = HttpClient.doPostSecurity("httpsConfigFaildRookBak", "e-monitor-robot-e10", ip, map,21600 * 1000, 15 * 1000);
                    if(null == respon || respon.length() < 1){
                        BakupSystemLogger.info("回滚weapp.conf失败1");
                        flag = false;
                        continue;
                    }
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        // Here status is read as a string and must equal "1". An empty reply,
                        // unparsable JSON or any other status marks the node failed.
                        if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                            BakupSystemLogger.info("回滚weapp.conf失败2");
                            flag = false;
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BakupSystemLogger.info("回滚weapp.conf失败，抛出异常:" + e.toString());
                        flag = false;
                        continue;
                    }
                    BakupSystemLogger.info("回滚weapp.conf成功");
                }
            }
            if(flag){
                BakupSystemLogger.info("回滚操作成功");
                return true;
            }else{
                return false;
            }
        }else{
            BakupSystemLogger.info("无法获取到nginx服务信息infoList为空");
            return false;
        }
    }

    /**
     * 单体环境下对nacos中weaver-common-cas-core.properties的配置文件进行修改
     * @return
     */
    public boolean standAloneModify(String value){
        // Works on servers registered as E10, not nginx. Unlike roolbackWeapp, the first failure
        // on any node returns false at once, so nodes later in the list are left unchanged.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        if(null != infoList && infoList.size() >= 1){
            for(ServerInfo serverInfo : infoList){
                String ip = serverInfo.getMachineInfo().getIp();
                // The same relative path is built under every node's install path. For a remote
                // node it is sent as-is to the robot, which edits the file there.
                String sourceNacosPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center" + File.separator +"weaver-common-cas-core.properties";
                if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    //主节点处理该nacos文件
                    File nacosFile = new File(sourceNacosPath);
                    if(!nacosFile.exists() || !nacosFile.isFile()){
                        BakupSystemLogger.info("找不到weaver-common-cas-core.properties配置:" + sourceNacosPath);
                        return false;
                    }
                    try{
                        BakupSystemLogger.info("修改" + ip + "节点的E10单体配置文件");
                        BakupSystemLogger.info("开始修改" + sourceNacosPath + "配置文件");
                        // Loads the whole properties file and changes only
                        // weaver.cas.private.single.custom.domains. It then writes all entries
                        // back through putSafeObjectProperties, so other keys keep their values.
                        Properties prop = PropUtil.getProperties(new File(sourceNacosPath));
                        prop.setProperty("weaver.cas.private.single.custom.domains", value);
                        if (!PropUtil.putSafeObjectProperties(sourceNacosPath,new HashMap<>(prop))) {
                            return false;
                        }
                        BakupSystemLogger.info("修改文件" + sourceNacosPath + "完成");
                    }catch (Exception e){
                        e.printStackTrace();
                        BakupSystemLogger.info("修改" + sourceNacosPath + "文件出现异常:" + e.toString());
                        return false;
                    }
                }else{
                    //代理节点
                    BakupSystemLogger.info("代理节点修改" + sourceNacosPath + "配置文件");
                    Map<String,Object> map = new HashMap<>();
                    map.put("sourceNacosPath",sourceNacosPath);
                    map.put("value",value);
                    BakupSystemLogger.info("修改" + ip + "节点的E10单体配置文件");
                    // The remote edit goes through the robot action httpsModifyE10CasCoreConfig.
                    // Its reply must be JSON with status "1".
                    String respon = HttpClient.doPostSecurity("httpsModifyE10CasCoreConfig","e-monitor-robot-e10",ip,map,21600 * 1000, 15 * 1000);
                    if(null == respon || respon.length() < 1) {
                        BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败1");
                        return false;
                    }
                    try {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null == jsonObject || null == jsonObject.getString("status") || !"1".equals(jsonObject.getString("status"))){
                            BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败1失败2");
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BakupSystemLogger.info("代理节点修改E10单体nacos配置文件失败3，抛出异常:" + e.toString());
                        return false;
                    }
                    BakupSystemLogger.info("代理节点修改E10单体nacos配置文件成功");
                }
            }
        }else{
            BakupSystemLogger.info("单体环境获取不到E10服务，修改配置失败");
            return false;
        }
        return true;
    }

    /**
     * 处理Nacos环境下，Https的修改，对weaver-common-cas-core.properties进行变更
     * @param value
     * @return
     */
    public boolean nacosModify(String value){
        String filePath = null;
        try{
            // Resolves the local file NacosUtil maps to DEFAULT_GROUP and
            // weaver-common-cas-core.properties, and edits the same key as standAloneModify. A
            // missing file, null properties or a failed write returns false before anything is
            // pushed.
            filePath = NacosUtil.getProp("DEFAULT_GROUP","weaver-common-cas-core.properties");
            if(!new File(filePath).exists() || !new File(filePath).isFile()){
                return false;
            }
            Properties properties = PropUtil.getProperties(new File(filePath));
            if(null == properties){
                return false;
            }
            properties.setProperty("weaver.cas.private.single.custom.domains", value);
            if (!PropUtil.putSafeObjectProperties(filePath, new HashMap<>(properties))) {
                return false;
            }
            // The result is whatever pushConfig reports, so true means the local write and the
            // push both succeeded.
            boolean pushFlag = NacosUtil.pushConfig("DEFAULT_GROUP", "weaver-common-cas-core.properties", filePath);
            BakupSystemLogger.info("处理Nacos环境下Https的修改，对weaver-common-cas-core.properties进行变更:" + pushFlag);
            return pushFlag;
        }catch (Exception e){
            e.printStackTrace();
            BakupSystemLogger.info("Https配置完成后，修改nacos信息抛出异常:" + e.toString());
            // Unlike the other boolean methods here, an exception is rethrown as RuntimeException,
            // so callers see a throw rather than false.
            throw new RuntimeException(e);
        }
    }

    /**
     * 针对新版nginx，配置文件发生变化了，处理逻辑需要调整
     * 路径：conf.d/weaver_ssl.conf
     * 证书路径:conf/ssl/server.pem
     * 密钥路径:conf/ssl/server.key
     * @param installPath
     * @return
     */
    public String handlerNewNginxConfig(String installPath,String httpsPort){
        // Returns "old" when conf.d/weaver_ssl.conf is absent and "success" when every step
        // passes. Otherwise it returns a message; exceptions are caught and turned into a message
        // too.
        String ssl_file_path = installPath + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
        File file = new File(ssl_file_path);
        if(!file.exists()){
            BakupSystemLogger.info("找不到weaver_ssl.conf文件，不是新版Nginx，仍走原逻辑");
            return "old";
        }
        try{
            //1、将conf/ssl/下面的server.pem重命名为server.crt，拷贝到nginx/ssl_file下，并将nginx/ssl_file下原先的server.crt先进行重命名备份操作
            String serverCrtPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.pem";
            String serverKeyPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.key";
            File serverCrtFile = new File(serverCrtPath);
            File serverKeyFile = new File(serverKeyPath);
            String destPath = installPath + File.separator + "ssl_file";
            File destDir = new File(destPath);
            if(!serverKeyFile.exists() || !serverKeyFile.isFile() || !serverCrtFile.exists() || !serverCrtFile.isFile()){
                return "找不到上传的证书和秘钥文件，请联系管理员排查";
            }
            if(destDir.exists() && destDir.isDirectory()){
                BakupSystemLogger.info("已有该文件夹，将该文件夹下的文件删除");
                File[] files = destDir.listFiles();
                if(null != files && files.length > 0){
                    String currentTime = EnvCheck.getCurrentTimeString();
                    for(File fi : files){
                        // Only server.crt and server.key in ssl_file are renamed. Other files,
                        // including any server.pem there, stay in place.
                        if(fi.isFile() && (fi.getName().equals("server.crt") || fi.getName().equals("server.key"))){
                            BakupSystemLogger.info("重命名该文件:" + fi.getAbsolutePath());
                            fi.renameTo(new File(fi.getAbsoluteFile() + "_bak_" + currentTime));
                        }
                    }
                }
            }else{
                destDir.mkdirs();
            }
            BakupSystemLogger.info("开始进行文件拷贝crt+key");
            boolean copyFlag = false;
            // The pem file is copied under the name server.crt with its content unchanged. That is
            // why "crt" is passed to updateNginxConfigCertRef below.
            copyFlag = FileUtil.copyFileUsingFileChannels(serverCrtPath, destPath + File.separator + "server.crt");
            if(!copyFlag){
                return "拷贝conf/ssl/server.pem为" + destPath + "/servver.crt失败";
            }
            copyFlag = FileUtil.copyFileUsingFileChannels(serverKeyPath, destPath + File.separator + "server.key");
            if(!copyFlag){
                return "拷贝conf/ssl/server.key为" + destPath + "/servver.key失败";
            }
            //2、修改conf.d/weaver_ssl.conf中的443端口信息为传入的httpsPort端口
            BakupSystemLogger.info("开始修改weaver_ssl.conf文件中的443端口信息:" + ssl_file_path + "//httpsPort:" + httpsPort);
            // Every standalone "443" anywhere in the file changes, not only in listen lines.
            boolean flag = replaceFileStrByRegex(ssl_file_path, "(?<!\\d)443(?!\\d)", java.util.regex.Matcher.quoteReplacement(httpsPort));
            if(!flag){
                return "修改weaver_ssl.conf中的443为:" + httpsPort + "失败";
            }
            // 3、更新conf.d下所有引用证书的配置文件
            this.updateNginxConfigCertRef(installPath, "crt");
            return "success";
        }catch (Exception e){
            e.printStackTrace();
            BakupSystemLogger.info("处理新版Nginx的Https功能配置抛出异常:" + e.toString());
            return "处理新版Nginx的weaver_ssl.conf文件失败";
        }
    }


    /**
     * 将https路径下的文件进行重命名备份
     * @param prefix
     * @return
     */
    public boolean renameOldHttpsFile(String prefix){
        // Files are matched by the end of their name. Example: prefix ".key" renames server.key to
        // server.key_<time>_bak, which no longer ends in ".key".
        File dirPath = new File(HTTPS_FILE_HOME);
        BakupSystemLogger.info("开始重命名旧的Https文件");
        String datePrefix = EnvCheck.getCurrentTimeString();
        if(null != dirPath && dirPath.exists() && dirPath.isDirectory()){
            File[] files = dirPath.listFiles();
            if(null != files && files.length > 0){
                for(File file : files){
                    String fileName = file.getName();
                    if(fileName.endsWith(prefix)){
                        file.renameTo(new File(file.getAbsolutePath() + "_" + datePrefix + "_" + "bak"));
                    }
                }
            }
        }

        // A second listing checks the result and returns false if any regular file still ends with
        // prefix, for example after a failed renameTo. A missing directory gives a null listing
        // and returns true.
        File[] files = dirPath.listFiles();
        boolean falg = true;
        if(null != files && files.length > 0){
            for(File file : files){
                if(file.exists() && file.isFile()){
                    String fileName = file.getName();
                    if(fileName.endsWith(prefix)){
                        falg = false;
                        return falg;
                    }
                }
            }
        }
        return falg;
    }

    /**
     * 上传Https证书.key文件
     *
     * @param request
     * @return
     */
    public String uploadHttpsKey(HttpServletRequest request) {
        MultipartFile files = null;
        try {
            // The file comes from the request attribute named file. A missing attribute returns
            // the message below, and a value of another type throws ClassCastException, which is
            // caught and reported as the exception message.
            files = (MultipartFile) request.getAttribute("file");
            if (files == null) {
                return "未获取到上传文件信息";
            }
        } catch (Exception e) {
            BakupSystemLogger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return "获取上传文件信息异常";
        }
        String fileName = files.getOriginalFilename();
        if (fileName != null && !"".equals(fileName)) {
            if (!fileName.endsWith(".key")) {
                return "上传文件格式错误，请上传.key格式的文件";
            }
            // 校验上传的.key文件内容是否为PEM格式的私钥
            String validateRes = validatePemContent(files, true);
            if (!"success".equals(validateRes)) {
                return validateRes;
            }
            // Renaming happens before saving. If saving then fails, the previous key remains only
            // under its backup name.
            boolean renameFlag = renameOldHttpsFile(".key");
            BakupSystemLogger.info("重命名旧的私钥文件结果：renameFlag:" + renameFlag);
            if (!renameFlag) {
                return "重命名旧的私钥文件失败";
            }
            // The key is always stored as server.key, whatever the uploaded file was called.
            boolean uploadFlag = uploadFileSingle(request, HTTPS_FILE_HOME, ".key");
            if (!uploadFlag) {
                return "保存私钥文件失败";
            }
            return "success";
        } else {
            return "未获取到上传文件名";
        }
    }

    /**
     * 上传Https证书.crt或.pem文件
     *
     * @param request
     * @return
     */
    public String uploadHttpsCertificate(HttpServletRequest request) {
        MultipartFile files = null;
        try {
            files = (MultipartFile) request.getAttribute("file");
            if (files == null) {
                return "未获取到上传文件信息";
            }
        } catch (Exception e) {
            BakupSystemLogger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return "获取上传文件信息异常";
        }
        String fileName = files.getOriginalFilename();
        if (fileName != null && !"".equals(fileName)) {
            // The uploaded name may end in .crt or .pem, but the stored extension comes from
            // detectCertExtension. Example: uploading site.crt while the configs reference
            // server.pem saves it as server.pem.
            if (!fileName.endsWith(".crt") && !fileName.endsWith(".pem")) {
                return "上传文件格式错误，请上传.crt或.pem格式的文件";
            }
            // 校验上传的证书文件内容是否为PEM格式
            String validateRes = validatePemContent(files, false);
            if (!"success".equals(validateRes)) {
                return validateRes;
            }
            // 重命名旧的证书文件（动态检测旧证书扩展名）
            String certExt = detectCertExtension();
            String oldPrefix = "." + certExt;
            boolean renameFlag = renameOldHttpsFile(oldPrefix);
            BakupSystemLogger.info("重命名旧的证书文件结果：renameFlag:" + renameFlag + ",检测到的证书扩展名:" + certExt);
            if (!renameFlag) {
                return "重命名旧的证书文件失败";
            }
            boolean uploadFlag = uploadFileSingle(request, HTTPS_FILE_HOME, oldPrefix);
            if (!uploadFlag) {
                return "保存证书文件失败";
            }
            return "success";
        } else {
            return "未获取到上传文件名";
        }
    }

    /**
     * 校验上传的PEM格式文件内容
     * 验证证书文件是否包含"-----BEGIN CERTIFICATE-----"和"-----END CERTIFICATE-----"
     * 验证私钥文件是否包含BEGIN/END ... PRIVATE KEY标记
     * 对于私钥文件，还需使用Base64解码验证标记间的内容确实是有效Base64编码
     *
     * @param file  上传的文件
     * @param isKey true表示校验私钥文件，false表示校验证书文件
     * @return "success"表示校验通过，否则返回错误提示
     */
    private String validatePemContent(MultipartFile file, boolean isKey) {
        try {
            // The whole upload is read into memory and decoded as UTF-8. An empty upload is
            // rejected before any marker check.
            byte[] content = file.getBytes();
            if (null == content || content.length < 1) {
                return "上传文件内容为空";
            }
            String text = new String(content, StandardCharsets.UTF_8);
            if (isKey) {
                // 校验私钥文件：带任意类型前缀(RSA/EC/DSA等)或无前缀的PRIVATE KEY标记均可
                if (!text.contains("-----BEGIN ") || !text.contains(" PRIVATE KEY-----")) {
                    BakupSystemLogger.info("私钥文件格式校验失败：缺少BEGIN PRIVATE KEY标记");
                    return "私钥文件格式不正确，缺少BEGIN PRIVATE KEY标记";
                }
                if (!text.contains("-----END ") || !text.contains(" PRIVATE KEY-----")) {
                    BakupSystemLogger.info("私钥文件格式校验失败：缺少END PRIVATE KEY标记");
                    return "私钥文件格式不正确，缺少END PRIVATE KEY标记";
                }
                // 使用Base64解码验证标记之间的内容是否为有效的Base64编码
                // 提取标记之间的内容（去掉头尾的BEGIN/END标记行），使用正则匹配各种类型的PRIVATE KEY标记
                String body = text.replaceAll("-----BEGIN[\\s\\S]*?PRIVATE KEY-----", "")
                        .replaceAll("-----END[\\s\\S]*?PRIVATE KEY-----", "")
                        .replaceAll("\\s", "");
                if (body.isEmpty() || !isBase64(body)) {
                    BakupSystemLogger.info("私钥文件格式校验失败：标记间内容不是有效的Base64编码");
                    return "私钥文件内容格式不正确，请确认文件是否完整";
                }
            } else {
                // 校验证书文件：必须包含"-----BEGIN CERTIFICATE-----"和"-----END CERTIFICATE-----"
                if (!text.contains("-----BEGIN CERTIFICATE-----")) {
                    BakupSystemLogger.info("证书文件格式校验失败：缺少BEGIN CERTIFICATE标记");
                    return "证书文件格式不正确，缺少BEGIN CERTIFICATE标记";
                }
                if (!text.contains("-----END CERTIFICATE-----")) {
                    BakupSystemLogger.info("证书文件格式校验失败：缺少END CERTIFICATE标记");
                    return "证书文件格式不正确，缺少END CERTIFICATE标记";
                }
            }
            return "success";
        } catch (Exception e) {
            BakupSystemLogger.info("验证PEM文件内容异常:" + e.toString());
            return "验证文件内容异常";
        }
    }

    /**
     * 校验字符串是否为有效的Base64编码
     *
     * @param str 待校验的字符串
     * @return true表示是有效的Base64编码，false表示不是
     */
    private boolean isBase64(String str) {
        if (null == str || str.isEmpty()) {
            return false;
        }
        try {
            // Uses the basic decoder, which rejects any character outside the base64 alphabet,
            // including line breaks. That is why the caller strips whitespace first.
            // IllegalArgumentException is caught and returned as false.
            byte[] decoded = java.util.Base64.getDecoder().decode(str);
            // 解码后内容不为空即可认为是有效的Base64
            return decoded.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean uploadFileSingle(HttpServletRequest request, String path, String endPrefix) {
        // Reads the same request attribute again, independent of the caller's copy. The file is
        // always named "server" plus endPrefix; example: ".pem" writes server.pem.
        MultipartFile files = (MultipartFile) request.getAttribute("file");
        if (files == null) {
            return false;
        }
        String fileName = "server" + endPrefix;
        if (!files.isEmpty()) {
            String destPath = "";
            // An empty path falls back to InstallConstant.PACKAGE_PATH, used as-is as the prefix
            // with no separator added.
            if (StringUtils.isNotEmpty(path)) {
                destPath = path + File.separator;
            } else {
                destPath = InstallConstant.PACKAGE_PATH;
            }
            File dest = new File(destPath + fileName);
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            try {
                // Any exception from transferTo turns into false. The caller then reports the save
                // as failed, after the old file has already been renamed.
                files.transferTo(dest);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads line by line with Scanner and appends each line with no separator, so later
            // searches see the file as one unbroken string. A missing file prints the stack trace
            // and yields an empty string, which callers treat as having no markers or port.
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 将path路径下的文件的'sourceStr' 替换为 'targetStr'
     *
     * @param filePath
     * @param sourceStr
     * @param targetStr
     * @return
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            // Reads through FileReader and writes through FileWriter with the platform default
            // charset. Every literal (non-regex) occurrence is replaced. The result is true even
            // when nothing matched, and false only on an exception.
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();

            // 替换
            str = str.replace(sourceStr, targetStr);

            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新nginx conf.d目录下所有涉及证书引用的配置文件中的证书和密钥引用文件名
     * 涉及conf.d目录下的配置文件：weaver_ssl.conf、7070-ssl.conf、5222-ssl.streamconf
     * certExt为证书文件扩展名（crt/pem），上传的私钥固定为server.key
     * 使用正则同时替换证书和密钥引用，密钥始终使用server.key
     *
     * @param installPath nginx安装路径
     * @param certExt     证书扩展名（crt/pem），决定证书引用文件名如server.crt或server.pem
     * @return true表示所有存在的文件均更新成功
     */
    public boolean updateNginxConfigCertRef(String installPath, String certExt) {
        String confdPath = installPath + File.separator + "conf.d";
        // Only these three files in conf.d are edited. Each missing file is skipped and does not
        // affect the result.
        String[] configFiles = {"weaver_ssl.conf", "7070-ssl.conf", "5222-ssl.streamconf"};
        // 正则：匹配ssl_certificate 或 ssl_certificate_key 后面的路径中的文件名并替换文件名部分
        // 捕获组1捕获指令名部分，捕获组2捕获路径中文件名之前的部分，替换字符串保留原始文件名之前的所有内容
        String certRegex = "(ssl_certificate\\s+)([^;\\r\\n]*?)([^/\\s;]+\\.(?:crt|pem))";
        String certReplacement = "$1$2server." + certExt;
        // The whitespace required after ssl_certificate_key keeps this pattern off plain
        // ssl_certificate lines. The key name always becomes server.key, and its directory is
        // kept.
        String keyRegex = "(ssl_certificate_key\\s+)([^;\\r\\n]*?)([^/\\s;]+\\.key)";
        String keyReplacement = "$1$2server.key";
        boolean allSuccess = true;
        for (String fileName : configFiles) {
            String filePath = confdPath + File.separator + fileName;
            File configFile = new File(filePath);
            if (configFile.exists()) {
                BakupSystemLogger.info("开始更新" + fileName + "中的证书引用为server." + certExt + "、私钥引用为server.key");
                boolean certFlag = replaceFileStrByRegex(filePath, certRegex, certReplacement);
                // Each call reads and rewrites the file, so the key pass works on the file the
                // certificate pass has just written.
                boolean keyFlag = replaceFileStrByRegex(filePath, keyRegex, keyReplacement);
                if (certFlag && keyFlag) {
                    BakupSystemLogger.info("更新" + fileName + "中的证书与私钥引用完成");
                } else {
                    BakupSystemLogger.info("更新" + fileName + "中的证书或私钥引用失败");
                    allSuccess = false;
                }
            } else {
                BakupSystemLogger.info(fileName + "不存在，跳过证书引用更新");
            }
        }
        return allSuccess;
    }

    /**
     * 使用正则表达式替换路径下的文件中匹配的内容
     *
     * @param filePath    文件路径
     * @param regex       正则表达式，如ssl_certificate\s+/.*?/server\.(crt|pem)
     * @param replacement 替换内容，支持$1等捕获组反向引用
     * @return true表示替换成功
     */
    public static boolean replaceFileStrByRegex(String filePath, String regex, String replacement) {
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                sb.append(String.valueOf(data, 0, rn));
            }
            fis.close();
            String content = sb.toString();
            // 统计匹配项数量并输出日志
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
            java.util.regex.Matcher matcher = pattern.matcher(content);
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            BakupSystemLogger.info("正则替换文件:" + filePath + "，命中证书引用" + count + "处");
            // The replacement is parsed for $n group references. A literal $ or \ must therefore
            // be quoted, as handlerNewNginxConfig does with quoteReplacement.
            String str = content.replaceAll(regex, replacement);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            BakupSystemLogger.info("正则替换文件异常:" + filePath + ":" + e.toString());
        }
        return false;
    }

    /**
     * 修改weaver_ssl.conf中的HTTPS监听端口
     * 主节点直接读写文件，代理节点通过下载→替换→上传方式处理
     * @param isMaster 是否为主节点
     * @param ip 代理节点IP
     * @param installPath nginx安装路径
     * @param newPort 新端口号
     */
    private void modifyWeaverSslPort(boolean isMaster, String ip, String installPath, String newPort) {
        // On the local node a missing weaver_ssl.conf returns silently without an exception, so
        // submitHttpsConfig continues with the next node.
        if(isMaster) {
            String sslConfPath = installPath + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
            File sslConf = new File(sslConfPath);
            if(!sslConf.exists()) {
                BakupSystemLogger.info("modifyWeaverSslPort: weaver_ssl.conf不存在，" + sslConfPath);
                return;
            }
            // 先读取旧端口并对比，相同则跳过修改
            String currentPort = parseHttpsPortFromFile(sslConfPath);
            if(currentPort.equals(newPort)) {
                BakupSystemLogger.info("modifyWeaverSslPort: 端口未变化，跳过修改，port=" + newPort);
                return;
            }
            BakupSystemLogger.info("修改主节点weaver_ssl.conf端口: " + currentPort + " -> " + newPort);
            replaceFileStr(sslConfPath, "listen " + currentPort + " ssl", "listen " + newPort + " ssl");
        }else {
            // 先下载再替换再上传
            String remotePath = installPath + "/conf.d/weaver_ssl.conf";
            // The temporary file has the same name as the remote file, weaver_ssl.conf, and is
            // uploaded back into the node's conf.d directory.
            String tempFile = HTTPS_FILE_HOME + File.separator + "weaver_ssl.conf";
            // A stale copy is removed first, so the existence check after the download reflects
            // this download only.
            new File(tempFile).delete();
            boolean downloadOk = HttpClient.postDownLoadSecurity(ip, remotePath, tempFile, 60 * 1000, 10 * 1000);
            if(!downloadOk || !new File(tempFile).exists()) {
                BakupSystemLogger.info("modifyWeaverSslPort: 下载代理节点weaver_ssl.conf失败，" + ip);
                // Thrown rather than returned. submitHttpsConfig catches it and reports the port
                // change as failed for this node.
                throw new IllegalStateException("下载代理节点weaver_ssl.conf失败，" + ip);
            }
            // 先读取旧端口并对比，相同则跳过修改
            String currentPort = parseHttpsPortFromFile(tempFile);
            if(currentPort.equals(newPort)) {
                BakupSystemLogger.info("modifyWeaverSslPort: 端口未变化，跳过修改，ip=" + ip + ",port=" + newPort);
                new File(tempFile).delete();
                return;
            }
            BakupSystemLogger.info("修改代理节点weaver_ssl.conf端口: " + currentPort + " -> " + newPort + ", ip:" + ip);
            replaceFileStr(tempFile, "listen " + currentPort + " ssl", "listen " + newPort + " ssl");
            List<String> uploadFiles = Arrays.asList(tempFile);
            // A failed upload is thrown to the caller.
            String uploadRes = HttpClient.postUpdateSecurity(ip, false, installPath + "/conf.d", uploadFiles);
            BakupSystemLogger.info("上传修改后的weaver_ssl.conf到代理节点" + ip + "结果:" + uploadRes);
            // The temporary file is deleted before the upload result is checked, so it is gone
            // whether or not the upload succeeded.
            new File(tempFile).delete();
            if(!parseRs(uploadRes)) {
                throw new IllegalStateException("上传weaver_ssl.conf到代理节点" + ip + "失败");
            }
        }
    }

    /**
     * A robot reply counts as success only when its JSON status converts to integer 1; fastjson's
     * getInteger also converts the string "1". A null reply, invalid JSON, or a missing status (a
     * null Integer compared with 1 throws, and the exception is caught) all give false.
     */
    private boolean parseRs(String resp) {
        try{
            if(resp == null){
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if(obj.getInteger("status") == 1){
                return true;
            }
        }catch (Exception e){
            return false;
        }
        return false;
    }

}
