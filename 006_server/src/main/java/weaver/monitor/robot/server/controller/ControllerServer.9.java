package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;

public class ControllerServer implements PluginController {

    /**
     * Holds the command that was run, its exit code and its output lines.
     */
    private static class WindowsCommandResult {
        private final List<String> command;
        private final int exitCode;
        private final List<String> outputLines;

        private WindowsCommandResult(List<String> command, int exitCode, List<String> outputLines) {
            this.command = command;
            this.exitCode = exitCode;
            this.outputLines = outputLines;
        }
    }

    private void rollbackWindowsTomcatUpgrade(String serverInstallPath,
                                              File backupDir,
                                              String serviceName,
                                              boolean serviceExisted,
                                              boolean serviceCreatedByCurrentUpgrade,
                                              WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                              String baseLog,
                                              String wsGuid,
                                              boolean startOldService,
                                              Exception failure) {
        // Without a backup, no files are touched and only the service state is settled. A
        // pre-existing service is restarted if requested and still present. A service created by
        // this upgrade is deleted.
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(baseLog + "未生成有效备份，无法执行回滚: " + (failure == null ? "" : failure.getMessage()));
            if (serviceExisted) {
                if (startOldService && windowsServiceExists(serviceName, serverInstallPath)) {
                    startWindowsServiceAndWaitRunning(serviceName, serverInstallPath, baseLog);
                }
            } else if (serviceCreatedByCurrentUpgrade) {
                deleteWindowsServiceIfPresent(serviceName, serverInstallPath, baseLog);
            }
            return;
        }
        String startedLog = baseLog + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(startedLog);
        UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, startedLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[停止服务]开始: " + serviceName);
        // The service is stopped before the Tomcat directories are restored, so files are not
        // replaced under a running service.
        stopWindowsService(serviceName, serverInstallPath, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复 Tomcat 目录]开始");
        restoreWindowsTomcatDirs(serverInstallPath, backupDir, baseLog);
        // A service that did not exist before the upgrade is never restarted. It is deleted only
        // if this upgrade created it.
        if (!serviceExisted) {
            if (serviceCreatedByCurrentUpgrade) {
                deleteWindowsServiceIfPresent(serviceName, serverInstallPath, baseLog);
                LoggerUtil.writeInfoLog(baseLog + "升级前 Windows 服务不存在，已删除本次新建服务: " + serviceName);
            }
        } else {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复 Windows 服务配置]开始: " + serviceName);
            restoreWindowsServiceIfNeeded(serviceName, serverInstallPath, originalRegistrySnapshot, baseLog, wsGuid);
            if (startOldService) {
                LoggerUtil.writeInfoLog(baseLog + "回滚步骤[启动旧服务]开始: " + serviceName);
                startWindowsServiceAndWaitRunning(serviceName, serverInstallPath, baseLog);
            }
        }
        String finishedLog = baseLog + "回滚完成";
        LoggerUtil.writeInfoLog(finishedLog);
        UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, finishedLog);
    }

    private void restoreWindowsServiceIfNeeded(String serviceName,
                                               String serverInstallPath,
                                               WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                               String baseLog,
                                               String wsGuid) {
        File binDir = new File(serverInstallPath, "bin");
        if (!windowsServiceExists(serviceName, serverInstallPath)) {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[重新注册服务]开始: " + serviceName);
            registerWindowsService(serviceName, serverInstallPath, baseLog, wsGuid);
            LoggerUtil.writeInfoLog(baseLog + "Windows 服务缺失，已重新注册: " + serviceName);
        } else {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复服务可执行路径]开始: " + serviceName);
            updateWindowsServiceExecutablePath(serviceName, binDir, baseLog);
            try {
                LoggerUtil.writeInfoLog(baseLog + "回滚步骤[同步旧服务模板]开始: " + serviceName);
                syncWindowsServiceTemplateParameters(serviceName, binDir, baseLog);
            } catch (Exception ex) {
                // A failed template sync is tolerated only when a readable pre-upgrade snapshot
                // exists to restore the JVM parameters. Otherwise the rollback is aborted with an
                // exception.
                if (originalRegistrySnapshot == null || !originalRegistrySnapshot.isReadable()) {
                    throw new RuntimeException(baseLog + "回滚时旧服务模板同步失败，且无升级前注册表快照可兜底: " + ex.getMessage(), ex);
                }
                LoggerUtil.writeErrorLog(ex, baseLog + "回滚步骤[同步旧服务模板]失败，将继续按升级前注册表快照恢复 JVM 参数: " + ex.getMessage());
            }
        }
        // The snapshot is applied after re-registering or syncing, so its values override whatever
        // those steps wrote.
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复注册表快照]开始: " + serviceName);
        restoreWindowsServiceRegistrySnapshot(binDir, originalRegistrySnapshot, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复服务启动类型]开始: " + serviceName);
        updateWindowsServiceStartup(serviceName, binDir, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "Windows 服务配置回滚完成: " + serviceName);
    }

    private void deleteWindowsServiceIfPresent(String serviceName, String serverInstallPath, String baseLog) {
        if (!windowsServiceExists(serviceName, serverInstallPath)) {
            return;
        }
        // Refuses to delete a service whose binary path does not match this install directory.
        if (!windowsServiceBinaryPathMatches(serviceName, serverInstallPath)) {
            throw new RuntimeException(baseLog + "拒绝删除路径不属于本次安装目录的 Windows 服务: " + serviceName);
        }
        File binDir = new File(serverInstallPath, "bin");
        File serviceExe = resolveWindowsServiceExecutable(binDir, serviceName);
        // Prefers the service executable's //DS// command and falls back to sc.exe when no
        // executable is resolved.
        WindowsCommandResult result = serviceExe == null
                ? execWindowsDirectCommand(binDir, "sc.exe", "delete", serviceName)
                : execWindowsDirectCommand(binDir, serviceExe.getAbsolutePath(), "//DS//" + serviceName);
        // A non-zero exit only matters if the service still exists. In that case sc.exe delete is
        // tried as well.
        if (result.exitCode != 0 && windowsServiceExists(serviceName, serverInstallPath)) {
            execWindowsDirectCommandChecked(binDir, "sc.exe", "delete", serviceName);
        }
        // Registry keys are removed only after the service is gone. Their delete results are
        // ignored, so keys that are already absent do not fail the call.
        waitWindowsServiceDeleted(serviceName, serverInstallPath, baseLog);
        for (String regPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            execWindowsDirectCommand(binDir, "reg.exe", "delete", regPath, "/f");
        }
    }

    private void waitWindowsServiceDeleted(String serviceName, String serverInstallPath, String baseLog) {
        // Polls for up to 120 s in steps of at most 5 s. Each existence query is given a timeout
        // bounded by the remaining time, and the last sleep is shortened to what is left.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (!windowsServiceExists(serviceName, serverInstallPath, serviceQueryTimeoutMillis(deadlineNanos))) {
                return;
            }
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(5), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new RuntimeException(baseLog + "等待删除 Windows 服务超时: " + serviceName);
    }

    /**
     * 清理 Windows Tomcat 升级临时目录，上级目录为空时一并删除。
     */
    private void cleanWindowsUpgradeWorkDir(String workDir, String baseLog) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            File parent = workDirFile.getParentFile();
            // The parent is deleted only if it is empty after the work directory is removed. Any
            // failure is only logged, so cleanup never throws.
            cn.hutool.core.io.FileUtil.del(workDirFile);
            if (parent != null && parent.isDirectory()) {
                File[] children = parent.listFiles();
                if (children == null || children.length == 0) {
                    cn.hutool.core.io.FileUtil.del(parent);
                }
            }
            LoggerUtil.writeInfoLog(baseLog + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(baseLog + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    private String readWindowsServerPort(File confBackupDir) {
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations and external entities are refused. A server.xml carrying a
            // DOCTYPE fails to parse here and is then read through the regex fallback.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // Only Connectors that have both URIEncoding and port count. The first one with a
                // valid port wins.
                if (!connector.hasAttribute("URIEncoding") || !connector.hasAttribute("port")) {
                    continue;
                }
                String port = connector.getAttribute("port");
                if (isValidWindowsServicePort(port)) {
                    LoggerUtil.writeInfoLog("从备份 server.xml 读取端口: " + port);
                    return port;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("解析备份 server.xml 端口失败: " + e.getMessage());
        }
        // This is reached after a parse failure and also when the parse succeeds but no Connector
        // has both attributes with a valid port.
        return readWindowsServerPortByText(serverXml);
    }

    private String readWindowsServerPortByText(File serverXml) {
        try {
            // This reads with the platform default charset, the same charset
            // replaceWindowsServerXmlPort reads and writes with.
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            // Two patterns cover both attribute orders. [^>]* keeps each match inside one tag.
            // Only the first match of each pattern is checked. If that port is out of range, later
            // Connectors are not tried.
            Pattern portFirst = Pattern.compile("<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = portFirst.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern uriFirst = Pattern.compile("<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            matcher = uriFirst.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    private boolean isValidWindowsServicePort(String port) {
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            // Only 20000..65535 is accepted, so "20080" passes and "8080" fails. A digit string
            // too long for int, such as "99999999999", passes the regex but makes parseInt throw,
            // so it is rejected.
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    private void replaceWindowsServerXmlPort(File serverXml, String port, String baseLog) {
        if (StrUtil.isBlank(port)) {
            throw new RuntimeException(baseLog + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new RuntimeException(baseLog + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new RuntimeException(baseLog + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }
        try {
            Charset encoding = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), encoding);
            String replacedContent = replaceWindowsConnectorPort(content, port);
            // If no pattern matched, the text is unchanged and the upgrade stops instead of
            // writing an identical file.
            if (content.equals(replacedContent)) {
                throw new RuntimeException(baseLog + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replacedContent.getBytes(encoding));
            LoggerUtil.writeInfoLog(baseLog + "server.xml 端口替换完成，目标端口: " + port);
        } catch (RuntimeException re) {
            // The method's own RuntimeExceptions are rethrown as they are, so their messages are
            // not wrapped a second time.
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(baseLog + "替换 server.xml 端口失败: " + e.getMessage(), e);
        }
    }

    private String replaceWindowsConnectorPort(String content, String port) {
        // Candidates are tried in a fixed order, and the first one that changes the text wins: the
        // port of the first Connector carrying a URIEncoding attribute, then a Connector whose
        // port is literally 85, then literally 6666, then the first Connector of all. Only one
        // Connector is ever rewritten.
        Pattern pattern = Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")");
        String replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")");
        replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")");
        replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")");
        return replaceFirstRegex(content, pattern, port);
    }

    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        // quoteReplacement keeps a '$' or '\' in the captured prefix or in the port from being
        // read as a group reference.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void updateWindowsServiceBat(File serverInstallPath,
                                         File binDir,
                                         Map<String, Object> registryParams,
                                         String baseLog,
                                         String wsGuid) {
        if (binDir == null) {
            String err = baseLog + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        File oldServiceBat = new File(binDir, "service.bat");
        File newServiceBat = new File(serverInstallPath, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String err = baseLog + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        if (!newServiceBat.exists()) {
            String err = baseLog + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        try {
            // 读取旧 service.bat 参数，再用登记参数覆盖 JAVA_HOME/堆内存/JvmArgs 后写入新 service.bat。
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            mergeWindowsRegistryConfig(oldConfig, registryParams);
            List<String> oldKeyLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            // Migrated settings are inserted after the echo-off line before the registry options
            // are applied.
            List<String> resultLines = insertAfterEchoOff(newLines, oldKeyLines);
            resultLines = applyWindowsServiceBatOptions9(resultLines, registryParams);
            Files.write(newServiceBat.toPath(), resultLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(baseLog + "service.bat 参数迁移完成，JAVA_HOME=" + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String err = baseLog + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, err);
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err, e);
        }
    }

    @SuppressWarnings("unchecked")
    static void mergeWindowsRegistryConfig(Map<String, String> serviceConfig, Map<String, Object> registryParams) {
        overrideConfigIfPresent(serviceConfig, registryParams, "JAVA_HOME", "javaHome", false);
        overrideConfigIfPresent(serviceConfig, registryParams, "JvmMs", "xms", true);
        overrideConfigIfPresent(serviceConfig, registryParams, "JvmMx", "xmx", true);
        // 传入 options 时整体覆盖 JvmArgs，否则在旧 JvmArgs 基础上合并。
        List<String> oldOptions = registryParams.containsKey("options") ? Collections.emptyList() : splitWindowsJvmOptions(serviceConfig.get("JvmArgs"));
        List<String> options = (List<String>) registryParams.get("options");
        List<String> mergedOptions = mergeWindowsJvmOptions(oldOptions, options, true, true);
        // Options are joined with ';'. An empty result stores "" rather than removing the key.
        serviceConfig.put("JvmArgs", mergedOptions.isEmpty() ? "" : String.join(";", mergedOptions));
    }

    private static void overrideConfigIfPresent(Map<String, String> serviceConfig,
                                                Map<String, Object> registryParams,
                                                String serviceKey,
                                                String paramKey,
                                                boolean integerValue) {
        // An absent key keeps the old service.bat value. A present but blank value clears it to
        // "". Values are cast to String, so any other type throws ClassCastException.
        if (!registryParams.containsKey(paramKey)) {
            return;
        }
        String value = (String) registryParams.get(paramKey);
        if (integerValue) {
            value = normalizeWindowsRegistryInteger(value);
        }
        serviceConfig.put(serviceKey, StrUtil.isBlank(value) ? "" : value);
    }

}
