package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {

    /**
     * Windows 命令执行结果：命令、退出码与输出行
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

    /**
     * 单个注册表值的类型与原始值
     */
    static final class WindowsRegistryValueSnapshot {
        private final String type;
        private final String rawValue;

        WindowsRegistryValueSnapshot(String type, String rawValue) {
            this.type = type;
            this.rawValue = rawValue;
        }

        String getType() {
            return type;
        }

        String getRawValue() {
            return rawValue;
        }

        boolean sameValue(WindowsRegistryValueSnapshot other) {
            // The type is compared case-insensitively and the raw value exactly. A null other
            // never matches.
            return other != null && type.equalsIgnoreCase(other.type) && rawValue.equals(other.rawValue);
        }
    }

    /**
     * 删除属于本次安装目录的 Windows 服务，并清理其 Java 注册表配置
     */
    private void deleteWindowsServiceIfPresent(String serviceName, String installPath, String logPrefix) {
        if (!windowsServiceExists(serviceName, installPath)) {
            return;
        }
        // Stopping here means a service that points at another installation is never deleted.
        if (!windowsServiceBinaryPathMatches(serviceName, installPath)) {
            throw new BaseException("500", logPrefix + "拒绝删除路径不属于本次安装目录的 Windows 服务: " + serviceName);
        }
        File binDir = new File(installPath, "bin");
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        // The deletion prefers the service executable's own //DS// command and uses sc.exe only
        // when no such executable resolves in bin.
        WindowsCommandResult deleteResult = serviceExecutable == null
                ? execWindowsDirectCommand(binDir, "sc.exe", "delete", serviceName)
                : execWindowsDirectCommand(binDir, serviceExecutable.getAbsolutePath(), "//DS//" + serviceName);
        // The checked sc.exe retry runs only if the first delete failed and the service still
        // exists. The checked call throws if it fails again.
        if (deleteResult.exitCode != 0 && windowsServiceExists(serviceName, installPath)) {
            execWindowsDirectCommandChecked(binDir, "sc.exe", "delete", serviceName);
        }
        waitWindowsServiceDeleted(serviceName, installPath, logPrefix);
        // Registry cleanup waits until the service is gone. Its exit codes are ignored, because
        // the key may be absent in one of the views.
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            execWindowsDirectCommand(binDir, "reg.exe", "delete", registryPath, "/f");
        }
    }

    /**
     * 最多等待 120 秒，每 5 秒检查一次服务是否已删除
     */
    private void waitWindowsServiceDeleted(String serviceName, String workDir, String logPrefix) {
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120L);
        // The deadline uses nanoTime, so wall-clock changes cannot shorten or extend the 120 s
        // wait. Each query's timeout is also bounded by the time left.
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                return;
            }
            // The last sleep is capped by the remaining time, so the loop never runs past the
            // deadline.
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(5L), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待删除 Windows 服务超时: " + serviceName);
    }

    private void cleanWindowsUpgradeWorkDir(String workDir, String logPrefix) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            File workRoot = workDirFile.getParentFile();
            // The parent directory is removed only when this workdir was its last entry. Failures
            // are only logged, so cleanup never aborts the upgrade.
            FileUtil.del(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * 解析老环境 server.xml 中带 URIEncoding 的 Connector 端口
     */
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
            // Rejecting any DOCTYPE and external entities keeps the parser from resolving anything
            // outside the backup file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // Only a Connector with both URIEncoding and a port in the accepted range is
                // taken. When none qualifies or parsing fails, the text fallback below is used.
                if (connector.hasAttribute("URIEncoding") && connector.hasAttribute("port")) {
                    String port = connector.getAttribute("port");
                    if (isValidWindowsServicePort(port)) {
                        LoggerUtil.writeInfoLog("TomcatUpgrader: 从备份 server.xml 读取端口: " + port);
                        return port;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 解析备份 server.xml 端口失败: " + e.getMessage());
        }
        String portByText = readWindowsServerPortByText(serverXml);
        if (StrUtil.isNotBlank(portByText)) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 从备份 server.xml 文本读取端口: " + portByText);
        }
        return portByText;
    }

    /**
     * XML 解析失败时，按 Connector 片段兜底读取端口
     */
    private String readWindowsServerPortByText(File serverXml) {
        try {
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            // Two patterns cover both attribute orders. Only the first Connector each pattern
            // finds is checked.
            Pattern portBeforeEncoding = Pattern.compile("<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = portBeforeEncoding.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern encodingBeforePort = Pattern.compile("<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            matcher = encodingBeforePort.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    private boolean isValidWindowsServicePort(String port) {
        // The digits check rejects signs and spaces. A very long digit string overflows parseInt
        // and is rejected by the catch. For example, "85" is rejected and "20080" is accepted.
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 将新 server.xml 中连接器的 port 替换为本次安装前读取到的端口
     */
    private void replaceWindowsServerXmlPort(File serverXml, String port, String logPrefix) {
        if (StrUtil.isBlank(port)) {
            throw new BaseException("500", logPrefix + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new BaseException("500", logPrefix + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new BaseException("500", logPrefix + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }
        try {
            Charset charset = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), charset);
            String replaced = replaceWindowsConnectorPort(content, port);
            // Unchanged text means no strategy matched. It also happens when the matched connector
            // already holds the target port, and that case stops the upgrade too.
            if (content.equals(replaced)) {
                throw new BaseException("500", logPrefix + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replaced.getBytes(charset));
            LoggerUtil.writeInfoLog(logPrefix + "server.xml 端口替换完成，目标端口: " + port);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = logPrefix + "替换 server.xml 端口失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * 按四级策略替换 HTTP Connector 端口
     */
    private String replaceWindowsConnectorPort(String content, String port) {
        // The strategies are tried in this order: a Connector carrying URIEncoding, then one with
        // port 85, then one with port 6666, then the first Connector of any kind. Each replaces
        // only the first match.
        String replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        return replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
                port);
    }

    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        // quoteReplacement keeps any '$' or '\' in the captured groups literal, so they are not
        // read as group references.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 将老环境 service.bat 中的 JVM 参数迁移到新版本 service.bat
     */
    private void updateWindowsServiceBat(File installDir,
                                         File binBackupDir,
                                         Map<String, Object> registryConfig,
                                         String logPrefix, String targetId) {
        // Every early exit in this method shows the message in the front end through the websocket
        // before throwing.
        if (binBackupDir == null) {
            String errorMsg = logPrefix + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        File oldServiceBat = new File(binBackupDir, "service.bat");
        File newServiceBat = new File(installDir, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String errorMsg = logPrefix + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }
        if (!newServiceBat.exists()) {
            String errorMsg = logPrefix + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }

        // The order matters. The old bat values are merged with the registry config, then inserted
        // after "echo off", and only then are the Options9 adjustments applied to the combined
        // lines.
        try {
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            mergeWindowsRegistryConfig(oldConfig, registryConfig);
            List<String> configLines = buildWindowsServiceBatConfigLines(oldConfig);
            // Both the read and the write use the default charset, so the bat keeps the encoding
            // it was read with.
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            List<String> finalLines = insertAfterEchoOff(newLines, configLines);
            finalLines = applyWindowsServiceBatOptions9(finalLines, registryConfig);
            Files.write(newServiceBat.toPath(), finalLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(logPrefix + "service.bat 参数迁移完成，JAVA_HOME=" + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String errorMsg = logPrefix + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * 读取已有 Windows service 的 Java 注册表配置
     */
    private WindowsServiceJavaRegistrySnapshot readWindowsServiceRegistrySnapshot(String serviceName, String workDir) {
        List<String> failures = new ArrayList<>();
        List<WindowsServiceJavaRegistrySnapshot> snapshots = new ArrayList<>();
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "reg.exe", "query", registryPath);
            if (result.exitCode == 0) {
                WindowsServiceJavaRegistrySnapshot snapshot = parseWindowsServiceRegistrySnapshot(registryPath, result.outputLines);
                LoggerUtil.writeInfoLog("TomcatUpgrader: 读取 Windows service 注册表 Java 快照成功: " + registryPath);
                snapshots.add(snapshot);
                continue;
            }
            failures.add(registryPath + " => " + String.join(" | ", result.outputLines));
        }
        // Each view is queried. The upgrade stops only when every view fails, and the message then
        // lists the failure of each one.
        if (!snapshots.isEmpty()) {
            return selectWindowsServiceRegistrySnapshot(snapshots, readWindowsServiceExecutableBitness(serviceName, workDir));
        }
        throw new BaseException("500", "读取已有 Windows service 注册表 Java 配置失败，已在停服前阻断: "
                + String.join("；", failures));
    }

    /**
     * 选择当前 Windows service 可执行文件实际使用的 Java 注册表视图
     */
    static WindowsServiceJavaRegistrySnapshot selectWindowsServiceRegistrySnapshot(
            List<WindowsServiceJavaRegistrySnapshot> snapshots, int executableBitness) {
        if (snapshots == null || snapshots.isEmpty()) {
            throw new BaseException("500", "没有可用的 Windows service 注册表 Java 快照");
        }
        // A 32-bit service executable sees the WOW6432Node registry view and a 64-bit one sees the
        // native view. If the bitness is known but no snapshot matches that view, the fallbacks
        // below still apply.
        if (executableBitness == 32 || executableBitness == 64) {
            boolean expectWow6432Node = executableBitness == 32;
            for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
                boolean wow6432Node = snapshot.getRegistryPath()
                        .toUpperCase(Locale.ROOT)
                        .contains("\\WOW6432NODE\\");
                if (wow6432Node == expectWow6432Node) {
                    return snapshot;
                }
            }
        }
        if (snapshots.size() == 1) {
            return snapshots.get(0);
        }
        List<WindowsServiceJavaRegistrySnapshot> snapshotsWithValues = new ArrayList<>();
        for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
            if (snapshot.hasValues()) {
                snapshotsWithValues.add(snapshot);
            }
        }
        if (snapshotsWithValues.size() == 1) {
            return snapshotsWithValues.get(0);
        }
        // This is the last resort when several views hold values and the bitness is unknown. They
        // must all hold identical values, otherwise the upgrade is stopped before the service is
        // stopped.
        WindowsServiceJavaRegistrySnapshot first = snapshots.get(0);
        for (int i = 1; i < snapshots.size(); i++) {
            if (!first.sameValues(snapshots.get(i))) {
                throw new BaseException("500", "检测到 32/64 位 Windows service 注册表 Java 配置冲突，且无法确认服务可执行文件位数，已在停服前阻断");
            }
        }
        return first;
    }

    /**
     * 读取当前 Windows service 可执行文件位数；0 表示无法确认，调用方走一致性兜底
     */
    private int readWindowsServiceExecutableBitness(String serviceName, String workDir) {
        try {
            List<String> serviceConfig = execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "qc", serviceName);
            String executablePath = extractWindowsServiceExecutablePath(serviceConfig);
            if (StrUtil.isBlank(executablePath)) {
                return 0;
            }
            try (RandomAccessFile executable = new RandomAccessFile(executablePath, "r")) {
                // RandomAccessFile reads big-endian, while the PE file stores the header offset at
                // 0x3C as little-endian, so the bytes are reversed before seeking.
                executable.seek(0x3C);
                int peHeaderOffset = Integer.reverseBytes(executable.readInt());
                executable.seek(peHeaderOffset);
                // "PE\0\0" 签名
                if (executable.readInt() != 0x50450000) {
                    return 0;
                }
                // The machine field follows the signature directly. 0x014c (i386) means 32-bit;
                // 0x8664, 0x200 and 0xAA64 mean 64-bit. Any other value, and any read failure,
                // falls through to 0.
                int machine = Short.reverseBytes(executable.readShort()) & 0xFFFF;
                if (machine == 0x014c) {
                    return 32;
                }
                if (machine == 0x8664 || machine == 0x200 || machine == 0xAA64) {
                    return 64;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 无法确认 Windows service 可执行文件位数，将按双视图配置一致性选择: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 解析 reg query 输出中的 Java 相关注册表值
     */
    static WindowsServiceJavaRegistrySnapshot parseWindowsServiceRegistrySnapshot(String registryPath,
            List<String> outputLines) {
        Map<String, WindowsRegistryValueSnapshot> values = new LinkedHashMap<>();
        // A line must look like "name REG_TYPE [value]". A missing value is stored as "". Names
        // that do not canonicalise to a known Java value are dropped, and a repeated name keeps
        // its last value.
        Pattern valuePattern = Pattern.compile("^\\s*(\\S+)\\s+(REG_[A-Z0-9_]+)(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = valuePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (!matcher.matches()) {
                continue;
            }
            String valueName = canonicalWindowsServiceJavaRegistryValueName(matcher.group(1));
            if (StrUtil.isBlank(valueName)) {
                continue;
            }
            values.put(valueName,
                    new WindowsRegistryValueSnapshot(matcher.group(2), StrUtil.nullToEmpty(matcher.group(3))));
        }
        return new WindowsServiceJavaRegistrySnapshot(registryPath, values);
    }
}
