package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * 2 hours is 7,200,000 ms and 1 minute is 60,000 ms, both well inside int range, so the casts
     * cannot overflow.
     */
    private static final int REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.HOURS.toMillis(2);
    private static final int REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * 执行Tomcat中间件升级
     */
    private void doUpgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog("开始执行Tomcat中间件升级，升级包: " + fileName);
        // The name is checked before it is joined into a path below, so only a plain file name
        // inside the tomcat-update temp directory can be addressed.
        if (!FileTypeDetector.isSafePackageFileName(fileName)) {
            throw new BaseException("500", "文件名只能包含英文字母、数字、点、下划线和中划线，不能包含空格或特殊字符");
        }

        // 拼接文件路径
        String tomcatFile = ConfigPath.TEMP_DIR_PATH + "tomcat-update" + File.separator + fileName;

        // 检查文件是否存在
        if (!FileUtil.exist(tomcatFile)) {
            String errorMsg = "升级包文件不存在: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + tomcatFile);
        // The package kind depends only on the file extension: ".zip" in any case means Windows,
        // and anything else is treated as a Linux package.
        boolean isWindowsPackage = StrUtil.endWithIgnoreCase(tomcatFile, ".zip");
        // This is the OS of the machine running this code, not of the target nodes. Its package
        // kind also selects the remote action used for every node.
        boolean localWindows = SystemUtil.getOsInfo().isWindows();
        if (localWindows && !isWindowsPackage) {
            String errorMsg = "Windows Tomcat 升级只支持 zip 升级包，当前文件: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (!localWindows && isWindowsPackage) {
            String errorMsg = "Linux Tomcat 升级不支持 zip 升级包，当前文件: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (isWindowsPackage) {
            validateWindowsTomcatPackageStructure(tomcatFile, targetId);
        } else {
            validateTomcatPackageStructure(tomcatFile, targetId);
        }

        // 获取所有E10_JAVA服务
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        LoggerUtil.writeInfoLog("获取到 " + allE10JavaServerInfos.size() + " 个E10服务需要升级");
        List<ServerInfo> serversToUpgrade = this.filterTomcatServersForUpgrade(allE10JavaServerInfos);
        // Windows ordering and the remote capability check both run before any service is touched,
        // so a failure here leaves every server running.
        if (isWindowsPackage) {
            serversToUpgrade = orderWindowsServersForUpgrade(serversToUpgrade);
            ensureWindowsRemoteUpgradeCapabilities(serversToUpgrade, targetId);
        }
        LoggerUtil.writeInfoLog("排除 gateway 后，实际需要升级 " + serversToUpgrade.size() + " 个E10服务");
        boolean dependentBackserverStartRequired = false;
        // Only Linux needs this flag, which is passed to startServices at the end. It is resolved
        // before anything stops, so a failure aborts while services are still up.
        if (!isWindowsPackage) {
            try {
                dependentBackserverStartRequired = resolveDependentBackserverStartRequired(serversToUpgrade);
            } catch (Exception e) {
                String errorMsg = "确认 backserver 启动依赖环境失败，Tomcat升级已在停服前阻断: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg, e);
            }
        }

        // 确认待升级服务当前没有进行中的停启服操作
        ensureNoActiveLifecycleCalls(serversToUpgrade, targetId);

        // 第一步：停止待升级服务（Windows 在各自升级事务内停止）
        if (isWindowsPackage) {
            String lifecycleMessage = "Windows 服务将在各自升级事务内停止、升级、启动并检查 RUNNING";
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + lifecycleMessage);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + lifecycleMessage);
        } else {
            LoggerUtil.writeInfoLog("准备停止待升级E10服务");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止待升级 E10 服务");
            // On Linux every selected service stays down from here until startServices below, even
            // when its own upgrade fails.
            stopServices(serversToUpgrade, targetId);
        }

        // 第二步：逐个处理服务升级
        LoggerUtil.writeInfoLog("开始逐个处理Tomcat服务");
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // 生成备份时间戳
        Date backupTime = new Date();
        // A single 14-digit timestamp is shared by all servers in this run, so local and remote
        // backups from one upgrade carry the same suffix.
        String backupTimestamp = DateUtil.format(backupTime, "yyyyMMddHHmmss");

        for (ServerInfo serverInfo : serversToUpgrade) {
            String serverName = serverInfo.getServerName();
            // The path is normalised once here. The parent is one level up, e.g.
            // "/opt/e10/tomcat1" gives parent "/opt/e10" and dirName "tomcat1".
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            MachineInfo machineInfo = serverInfo.getMachineInfo();

            String parentPath = FileUtil.getParent(installPath, 1);
            String dirName = new File(installPath).getName();
            String ip = machineInfo.getIp();

            String logPrefix = "服务[" + dirName + "] IP[" + ip + "]: ";
            LoggerUtil.writeInfoLog(logPrefix + "开始处理");

            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);

            try {
                // 判断服务所在机器是否为主节点
                if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为主节点，本地处理");
                    if (localWindows) {
                        handleLocalWindowsUpgrade(tomcatFile, targetId, serverInfo, backupTimestamp, logPrefix,
                                installPath, parentPath, dirName);
                        successCount++;
                        // This skips the "处理服务完毕" message below, so a local Windows success sends
                        // no completion line.
                        continue;
                    }
                    // 主节点本地处理
                    handleLocalLinuxUpgrade(tomcatFile, targetId, backupTimestamp, logPrefix,
                            installPath, parentPath, dirName, ip);
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为远程节点，通过代理处理");
                    // 远程节点，通过代理处理
                    // 1. 传输升级包到远程服务器
                    LoggerUtil.writeInfoLog(logPrefix + "开始传输升级包到远程节点");
                    List<String> fileList = new ArrayList<>();
                    fileList.add(tomcatFile);
                    try {
                        // The package is uploaded into the parent directory of the install path.
                        // The tomcatFile parameter below must point to the same place.
                        HttpClient.postUpdateSecurity(ip, false, parentPath, fileList,
                                REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
                        LoggerUtil.writeInfoLog(logPrefix + "升级包传输成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "传输升级包异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        // Every failure branch counts the server, records "dir(ip)" and moves on.
                        // One bad node never stops the remaining servers from being processed.
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 2. 调用远程升级接口
                    Map<String, Object> params = new HashMap<>();
                    params.put("installPath", installPath);
                    // File.separator is taken from this machine, not from the remote node.
                    params.put("tomcatFile", parentPath + File.separator + fileName);
                    params.put("targetId", targetId);
                    params.put("ip", ip);
                    params.put("backupTimestamp", backupTimestamp);
                    params.put("serverName", serverInfo.getServerName());
                    params.put("serverPort", serverInfo.getServerport());

                    LoggerUtil.writeInfoLog(logPrefix + "开始执行远程升级");
                    SendWsProcessor.getInstance().sendWebsocket(targetId,
                            DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
                    String resp;
                    try {
                        LoggerUtil.writeInfoLog(logPrefix + "调用远程升级接口，参数：" + JSON.toJSONString(params));
                        resp = HttpClient.doPostSecurity(resolveRemoteUpgradeAction(isWindowsPackage),
                                "e-monitor-robot-server", ip, params,
                                REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
                        LoggerUtil.writeInfoLog(logPrefix + "远程升级接口返回：" + resp);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "调用远程升级接口异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 3. 处理远程升级结果
                    if (StrUtil.isBlank(resp)) {
                        String errorMsg = logPrefix + "远程升级失败，代理失联";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    try {
                        JSONObject result = JSON.parseObject(resp);
                        // String.valueOf turns a missing key into "null", so a reply without
                        // status falls into the failure branch.
                        String status = String.valueOf(result.get("status"));
                        String data = String.valueOf(result.get("data"));

                        if ("1".equals(status)) {
                            // For Windows, status "1" alone is not enough. The reply must also
                            // confirm the service reached RUNNING, or the server counts as failed.
                            if (isWindowsPackage && !isWindowsRemoteUpgradeConfirmed(result)) {
                                String errorMsg = logPrefix + "远程升级返回成功，但未确认 Windows 服务已进入 RUNNING";
                                LoggerUtil.writeInfoLog(errorMsg);
                                SendWsProcessor.getInstance().sendWebsocket(targetId,
                                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                                failedCount++;
                                failedServers.add(dirName + "(" + ip + ")");
                                continue;
                            }
                            LoggerUtil.writeInfoLog(logPrefix + "远程升级成功，返回信息: " + data);
                            successCount++;
                        } else {
                            String errorMsg = logPrefix + "远程升级失败: " + data;
                            LoggerUtil.writeInfoLog(errorMsg);
                            SendWsProcessor.getInstance().sendWebsocket(targetId,
                                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                            failedCount++;
                            failedServers.add(dirName + "(" + ip + ")");
                            continue;
                        }
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "解析远程升级结果异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                }
            } catch (Exception e) {
                String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(dirName + "(" + ip + ")");
                continue;
            }
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务完毕 " + dirName + " ip " + ip);
        }

        // Success plus failed equals the total only when every server reached a counted outcome in
        // the loop.
        String summaryMsg = String.format("Tomcat升级完成，总共: %d，成功: %d，失败: %d",
                serversToUpgrade.size(), successCount, failedCount);
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        // 重新启动待升级服务
        if (isWindowsPackage) {
            // Windows has no separate start step because each service was already started inside
            // its own transaction.
            String startMessage = failedCount == 0 ?
                    "Windows 服务已在各自升级事务内进入 RUNNING 并通过短暂稳定性检查；未等待业务健康接口" :
                    String.format("Windows 服务事务处理完成；已确认 RUNNING: %d，升级失败: %d；失败服务未计入运行确认",
                            successCount, failedCount);
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + startMessage);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + startMessage);
        } else {
            LoggerUtil.writeInfoLog("开始启动待升级E10服务");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动待升级 E10 服务");
            // This starts every selected server, including the ones whose upgrade failed, so
            // nothing stopped above is left down.
            startServices(serversToUpgrade, targetId, dependentBackserverStartRequired);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                            + "服务完整启动任务调度已完成，后续启动状态不影响本次Tomcat升级结果");
        }

        // The failure exception is thrown only after the restart step, so failed upgrades never
        // skip restarting services.
        if (failedCount > 0) {
            List<String> failureMessages = new ArrayList<>();
            String failedMsg = "升级失败的服务: " +
                    String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
            failureMessages.add(failedMsg);
            throw new BaseException("500", String.join("；", failureMessages));
        }

        LoggerUtil.writeInfoLog("Tomcat中间件升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat中间件升级流程完成");
    }

    @Override
    public String getType() {
        return "tomcat";
    }

    /**
     * This always returns a new list, which is empty for null or empty input. Only names
     * containing "gateway" in any letter case are dropped, e.g. "API-Gateway".
     */
    private List<ServerInfo> filterTomcatServersForUpgrade(List<ServerInfo> serverInfos) {
        List<ServerInfo> result = new ArrayList<>();
        if (serverInfos == null || serverInfos.isEmpty()) {
            return result;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String serverName = serverInfo == null ? "" : StrUtil.emptyToDefault(serverInfo.getServerName(), "");
            if (serverName.toLowerCase(Locale.ROOT).contains("gateway")) {
                LoggerUtil.writeInfoLog("TomcatUpgrader: 跳过 gateway 服务: " + serverName);
                continue;
            }
            result.add(serverInfo);
        }
        return result;
    }

}
