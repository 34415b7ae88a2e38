/*
 * Moves microservices onto target hosts for a migration and for a middleware switch, using local
 * packaging and remote shell commands. install() reads the migration uuid and the stored plan. It
 * then moves the planned services through resumable stages: send the package, run the installer,
 * set memory, port and version, and mark the server_machine row. Stage flags are kept in
 * migrationInstall.info by ip and name. migrateNode and extensionNode place chosen services on
 * nodes, report to a WebSocket page and start them. switchMiddleware, guarded by a static flag,
 * backs up the install root, moves to JDK17 and reinstalls the services, checkpointing under the
 * exchange directory.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.MiddlewareExchangeResult;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.MigrationInstallResult;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * showMsg, wsUtil, jdbcTemplate, checkResult, prepareInstallPacket and handleRobotNodeWeaverImMsg
 * are used here without being declared in this class, so they come from MigrationE10Service or its
 * ancestors. Callers must keep one instance per run, because extendMsgTargetPage is per-instance
 * state that the node methods overwrite.
 */
public class MigrationInstallService extends MigrationE10Service {

    // 向用户推送的 ws 消息 工作标识 以区分页面
    private String extendMsgTargetPage = "";


    /**
     * Hands the MigrationWsUtil to the superclass. install() reaches it through the inherited
     * wsUtil field when the agent-node check fails.
     */
    public MigrationInstallService(MigrationWsUtil wsUtilInput) {
        super(wsUtilInput);
    }

    /**
     * Relies on the superclass no-argument constructor. migrateNode and extensionNode report
     * through showExtenMsg, which only needs the target page they store on the instance.
     */
    public MigrationInstallService() {
    }

    // 防止中间件切换被重复执行
    private static final AtomicBoolean switchMiddlewareLock = new AtomicBoolean(false);

    // 分段进度日志工具方法
    private void logProgress(int percent, String message) {
        // Writes only to the xcMigation log and never pushes a WebSocket message. For example,
        // logProgress(35, "x") writes the line "[进度 35%] x", so switchMiddleware progress is
        // visible only in that log.
        LogUtil.writeLog("xcMigation", "", String.format("[进度 %d%%] %s", percent, message));
    }

    /**
     * Pushes one message to the page stored in extendMsgTargetPage and mirrors it to the transfer
     * and xcMigation logs. Until migrateNode or extensionNode has set a page, the content is
     * dropped and only a notice that the page id is empty is logged.
     */
    public void  showExtenMsg (String content){
        if (StringUtils.isEmpty(extendMsgTargetPage)) {
            LogUtil.writeLog("xcMigation", "", "ws 消息页面标识为空");
            return;
        }
        WebSocketBody body = new WebSocketBody();
        body.setContent(content);
        WebSocketSender sender = new WebSocketSender();
        sender.send(body, extendMsgTargetPage);
        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);
    }
    /**
     * Returns true when any in-use server_machine record is named E10 or weaver-allinone. Callers
     * map true to DeployEnum.STANDALONE and false to DeployEnum.MICRO when building the install
     * configuration. An empty list gives false.
     */
    public Boolean isStandAlone(){
        List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
        return allInUse.stream().anyMatch(s -> {
            return StringUtils.equals(s.getServerName(), "E10")||StringUtils.equals(s.getServerName(), "weaver-allinone");
        });
    }

    /**
     * 通过输出的结果判断安装是否成功
     * @param result
     * @return
     */
    public Boolean checkInstallResult(String result) {
        // This is a plain substring test, so any output containing "true" anywhere passes, for
        // example "{"status":"true"}". A null result throws NullPointerException, which
        // migrateNode and extensionNode catch around their call, while install relies on its outer
        // catch.
        if(result.contains("true")) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Runs the resumable install for every planned service and returns false at the first stage
     * that fails. Being synchronized, it serialises calls on this instance only. The im and
     * im-leveldb entries are pulled out of the main loop and handled by the two loops at the end,
     * each stage being saved before a failure return so a rerun resumes there.
     */
    @Override
    public synchronized boolean install(String taskId) {
        // A blank task id stops the run before any file, host or database work, returning false
        // with a level-1 message.
        if (StringUtils.isEmpty(taskId)) {
            showMsg("已有迁移任务,请等待上次迁移完成", 1);
            return false;
        }

        // The uuid names the per-migration folder under MIGRATION_DIR that holds
        // installPlanList.info, migrationInstall.info and the copied im archives.
        // getMigrationInstallResult and saveInstallResult read it again on each call, so changing
        // uuidFile.txt mid-run redirects the checkpoints.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if (StringUtils.isEmpty(migration_uuid)) {
            showMsg("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
            return false;
        }

        //检查远程执行机
        if(!EnvCheck.checkRobotStatus()){
            // The reachability of the remote agent node is checked before any packaging, so a
            // failure here leaves no checkpoint and no remote change.
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return false;
        }

        // Any exception thrown below, including NullPointerException from a null plan or missing
        // transfer info, ends in the catch with a level-1 message and false. Stage flags already
        // saved stay in migrationInstall.info for the next run.
        try {
            // The inherited packet preparation runs only for non-tomcat targets. The tomcat path
            // instead ships an apache-tomcat archive to each host in the install stage.
            if(!StringUtils.equals(PlatformConfigHelper.migrationTarget, "tomcat")) {
                prepareInstallPacket();
            }
            List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
            LogUtil.writeLog("xcMigation", "", "缓存中的安装计划" + (MigrationService.distributeEntities == null?"null":JSONUtil.toJsonPrettyStr(distributeEntities)));
            // The cached MigrationService list is only logged and is replaced here by the plan
            // read from installPlanList.info. getInstallPlan returns null when the platform is not
            // XC, the file is missing or reading fails, and the stream call below then throws into
            // the outer catch.
            distributeEntities = getInstallPlan(taskId, migration_uuid);
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            // getInstallPlan only returns a list when installPlanList.info exists, and
            // saveInstallPlan writes only when it is absent. This call therefore leaves the stored
            // full plan untouched, and every rerun filters the original plan again rather than the
            // filtered one.
            saveInstallPlan(msg, migration_uuid);
            Map<String, List<MigrationDistributeEntity>> installPlan = distributeEntities.stream().collect(Collectors.groupingBy(d -> d.getIp()));
            ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
            // Transfer entries are keyed by TransferInfo name, and the first one wins when two
            // share a name. The loops look them up by the last segment of each entry's
            // lastInstallPath.
            Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
            LogUtil.writeLog("xcMigation", "", "transferInfoMap   " + JSONUtil.toJsonPrettyStr(transferInfoMap));
            //特殊处理下im
            List<MigrationDistributeEntity> imInstallPlan = distributeEntities.stream().filter(e -> "weaver-im".equals(e.getServerName())).collect(Collectors.toList());
            // Together with the weaver-im list above, these entries are collected before the main
            // loop. The main loop skips both names, and the dedicated loops after it install them
            // with their own send and unzip steps.
            List<MigrationDistributeEntity>imLeveldbInstallPlan = distributeEntities.stream().filter(e -> "weaver-im-leveldb".equals(e.getServerName())).collect(Collectors.toList());
            boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget);
            boolean standAlone = isStandAlone();
            // Services are processed in plan order, and the method returns at the first failing
            // stage. Services earlier in the list keep their completed flags, so a rerun continues
            // with the one that failed.
            for (int i = 0; i < distributeEntities.size(); i++) {
                MigrationDistributeEntity distributeEntity = distributeEntities.get(i);
                // The position shown is 1-based, so with 12 planned services the third iteration
                // shows "当前迁移第3个服务" out of 12, counting skipped entries too.
                showMsg("共迁移" + distributeEntities.size() + "个服务,当前迁移第" + (i + 1) + "个服务");
                String ip = distributeEntity.getIp();
                String lastInstallPath = distributeEntity.getLastInstallPath();
                String installPath = distributeEntity.getInstallPath();
                String xmx = distributeEntity.getLastXmx();
                String port = distributeEntity.getPort();
                String serverName = distributeEntity.getServerName();
                // serverFileName is the last path segment, for example "/data/old/weaver-base"
                // gives "weaver-base". It is both the checkpoint key with the ip and the key into
                // transferInfoMap.
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                if ("E10".equals(serverName)) {
                    // E10 ignores the planned heap value and always gets 8550, which later becomes
                    // "8550m" or is passed to the memory update script.
                    xmx = "8550";
                }
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                // A null record means the checkpoint file could not be read, parsed or created.
                // Continuing without it would lose the resume state, so the run stops.
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverName));
                    return false;
                }
                // A service whose record reports isAllSuccess is skipped entirely, which makes
                // reruns after a partial failure cheap.
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverName));
                    continue;
                }
                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                // The gateway ports come from plan entries on the same ip, not from the database.
                // When no gateway is planned on that host, or its port is null, the value stays
                // "1" and is passed as-is to setConfig.
                Optional<MigrationDistributeEntity> weaverOpenGateway = distributeEntities.stream().filter(m -> {
                    return StringUtils.equals(m.getServerName(), "weaver-open-gateway") && StringUtils.equals(m.getIp(), ip);
                }).findFirst();
                Optional<MigrationDistributeEntity> weaverGateway = distributeEntities.stream().filter(m -> {
                    return StringUtils.equals(m.getServerName(), "weaver-gateway") && StringUtils.equals(m.getIp(), ip);
                }).findFirst();
                String openGatewayPort = "1";
                if (weaverOpenGateway.isPresent() && weaverOpenGateway.get().getPort() != null) {
                    openGatewayPort = weaverOpenGateway.get().getPort();
                }
                String gatewayPort = "1";
                if (weaverGateway.isPresent() && weaverGateway.get().getPort() != null) {
                    gatewayPort = weaverGateway.get().getPort();
                }
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
                // doInstallPath is the staging directory under the machine's monitor dir. The
                // application file, helper jars and install script all land there before the
                // remote install command runs from it.
                String doInstallPath = machineInfo.getMonitorDir() +"/package/xcMigration/" + InstallConstant.TOMCAT;
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                // Missing transfer info stops the whole run, since without it there is no local
                // package path to build or send.
                if(transferInfo == null) {
                    showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                    return false;
                }
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                // The working directory is the parent of the packed server path. For example, root
                // "/em" and relative path "transfer/weaver-base/webapps.zip" give
                // "/em/transfer/weaver-base", where version.zip and the app file are produced.
                String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
                String versionPath = xxx_transferPath + "/version.zip";
                String appFileName = "";
                String warName = transferInfo.getName();
                // Gateways are packaged as executable jars and everything else as wars, for
                // example weaver-gateway becomes "weaver-gateway.jar" and weaver-base becomes
                // "weaver-base.war".
                if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                    appFileName = warName + ".jar";
                } else {
                    appFileName = warName + ".war";
                }
                String warPath = xxx_transferPath + "/" + appFileName;
                // This skip comes after the transfer-info lookup, so an im entry without transfer
                // info still stops the run. A checkpoint record for it has already been created
                // above, and the im loops reuse it under the same ip and name.
                if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                    showMsg(serverName + "跳过，单独处理");
                    continue;
                }

                // The package is rebuilt and sent only while sendResult is false. After a
                // successful send, a rerun goes straight to the install stage.
                if (!sendResult) {
                    showMsg(String.format("开始制作[%s]安装包%s，此步涉及解压缩，耗时大概几分钟，耐心等待", ip, serverName));
                    if(transferInfo == null) {
                        showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                        return false;
                    }
                    if (serverName.matches("weaver-gateway|weaver-open-gateway")) {

                        // Gateway packaging unzips "<name>.jar.zip" into app, zips the directories
                        // from warDirs (with "webapps" removed) into version.zip, and moves both
                        // files up to the working directory. The "y|" prefix answers any overwrite
                        // prompt from mv. Command results are not checked here, and success is
                        // judged after sending.
                        List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                                "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/" + appFileName + " " + xxx_transferPath);
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    } else {
                        if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                            showMsg(serverName + "跳过，单独处理");
                            continue;
                        }
                        // Non-gateway packaging unzips webapps.zip, builds version.zip, zips the
                        // ROOT contents into the war, moves both files up and deletes the app
                        // directory. The war and version.zip therefore end up at warPath and
                        // versionPath computed above.
                        List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                                "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "cd " + xxx_transferPath + "/app/webapps/ROOT && zip -r " + appFileName + " *;",
                                "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/webapps/ROOT/" + appFileName + " " + xxx_transferPath,
                                "rm -rf " + xxx_transferPath + "/app");
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    }

                    // The send call's own result is ignored. Success is decided by whether the
                    // file now exists at doInstallPath/appFileName on the remote host.
                    XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                    boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                    showMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, sendSucc));
                    migrationInstallResult.setSendResult(sendSucc);
                    // The flag is saved before the failure return, so a rerun after a failed send
                    // retries the send rather than assuming it happened.
                    saveInstallResult(migrationInstallResult);
                    if (!sendSucc) {
                        showMsg(String.format("发送应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                } else {
                    showMsg(String.format("已经发送应用包[%s]到[%s],无需重复发送", serverFileName, ip));
                }
                // 非全容器环境下，安装路径补全服务目录名
                if (!EnvHelper.isAllContainer()) {
                    // For example, "/data/e10" without the index-0 server name becomes
                    // "/data/e10/" plus that name, then passes through beautyPath. A path already
                    // containing the name is kept unchanged.
                    installPath = installPath.contains(ServerNameUtil.getServerNameByIndex(0)) ? installPath : XcUtils.beautyPath(installPath + "/" + ServerNameUtil.getServerNameByIndex(0));
                }
                String machineId = machineInfo.getId();

                // The install stage runs only when installResult is false. It ships the runtime
                // files, writes the install configuration, runs the installer and saves the
                // outcome.
                if(!installResult) {
                    String deploy = standAlone?DeployEnum.STANDALONE.getType():DeployEnum.MICRO.getType();
                    showMsg("部署环境模式:"+deploy);
                    if(migTomcat) {
                         // The first file in ECOLOGY_TOOLS whose name contains "apache-tomcat" is
                         // used. File.listFiles gives no defined order, so with several matches
                         // any of them may be chosen. A null or empty listing stops the run.
                         File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
                         File file = tomcatFiles == null || tomcatFiles.length == 0 ? null : tomcatFiles[0];
                         if(file==null) {
                             showMsg("未找到apache-tomcat安装包");
                             return false;
                         }
                         XcShellUtils.sendFileRemote(ip,file.getAbsolutePath(),doInstallPath);
                         // unzip -j drops the archive's directory structure, so the tomcat files
                         // land directly in doInstallPath next to the application file.
                         String script = "cd " + doInstallPath + ";unzip -o -j  " + file.getName();
                         XcShellUtils.doLinuxShellRemote2(ip,script);
                         // ARM hosts also get the 7zzs binary made executable. The tomcat result
                         // check below rejects output containing "7zzs: cannot execute binary".
                         if(MiddlewareContext.isArm(ip)){
                             XcShellUtils.sendFileRemote(ip,InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs",doInstallPath);
                             XcShellUtils.doLinuxShellRemote(ip,"chmod +x " + doInstallPath + "/" + "7zzs");
                         }
                    }else {
                        // Non-tomcat installs ship five files to the staging directory: the
                        // monitor jar, the server jar, both websocket files and the middleware
                        // package from MiddlewareContext.
                        for (String file : Arrays.asList(InstallConstant.E10MONITOR_JAR,InstallConstant.SERVER_JAR,InstallConstant.BES_WEBSOCKET,InstallConstant.infor_WEBSOCKET,MiddlewareContext.getMiddlewarePkgPath())) {
                            XcShellUtils.sendFileRemote(ip,file,doInstallPath);
                        }
                    }
                    showMsg(String.format("v2开始生成安装配置信息workDir: %s, taskid: %s, installPath: %s, machineId: %s, gatewayPort: %s, openGatewayPort: %s, deploy: %s, serverName: %s",
                            "xcMigration/" + InstallConstant.TOMCAT, taskId, installPath, machineId, gatewayPort, openGatewayPort, deploy, serverName));
                    // setConfig generates the install configuration for this machine, install
                    // path, gateway ports, deploy mode, task and server name in the
                    // xcMigration/TOMCAT work dir. It is called before the install command below
                    // is run.
                    new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, gatewayPort, openGatewayPort, deploy, taskId, 1, serverName);
                    showMsg("开始安装迁移后微服务");

                    String script = "";
                    XcShellResult result = null;
                    if(migTomcat) {
                        script = "cd " + doInstallPath + ";sh install.sh";
                        result = XcShellUtils.doLinuxShellRemote2(ip,script);
                    }else {
                        // String.replace changes every "|tail" in the command, inserting the war
                        // name before it. For example, a command ending in "install.sh|tail -1"
                        // becomes "install.sh weaver-base|tail -1", which passes the service name
                        // to the script.
                        script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail"," "+ warName +"|tail");
                        result = XcShellUtils.doLinuxShellRemote2(ip,script);
                    }
                    showMsg(String.format("%s[%s]安装结果%s", ip,script, result.toString()));

                    Boolean insResult = true;
                    if(migTomcat) {
                        // Tomcat installs need the literal "status":"true" in the output and must
                        // not report the 7zzs error. Other installs use the looser substring test
                        // in checkInstallResult.
                        if (!(result.getResult().contains("\"status\":\"true\"")) || result.getResult().contains("7zzs: cannot execute binary")) {
                            showMsg(ip + "安装失败");
                            insResult = false;
                        }
                    }else {
                        if(!checkInstallResult(result.getResult())) {
                            showMsg(ip + "  "+warName+"安装失败");
                            insResult = false;
                        }
                    }

                    migrationInstallResult.setInstallResult(insResult);
                    // The install flag is saved before the failure return, so a rerun skips a
                    // successful install and retries a failed one.
                    saveInstallResult(migrationInstallResult);
                    if (!insResult) {
                        showMsg(String.format("安装应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                } else {
                    showMsg(String.format("已经安装应用[%s]到[%s],无需重复安装", warName, ip));
                }

                // result counts failed sub-steps. Each failure adds 1, and only a total of 0 marks
                // the stage done.
                if (!otherResult) {
                    showMsg(String.format("[ %s ] 开始修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", ip, warName, port, xmx));
                    int result = 0;
                    String versionRemoteDir = "";
                    // The version directory follows the deploy layout: installPath/warName for the
                    // new type, otherwise installPath/<domain fragment>/warName. The same rule
                    // produces finalInstallPath in the save stage.
                    if(PlatformConfigHelper.isNewDeployType()) {
                        versionRemoteDir = installPath + "/" + warName;
                    }else {
                        versionRemoteDir = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }
                    // Gateways and weaver-im keep their memory and port settings and only receive
                    // version.zip, unzipped in place. Only that unzip can add to result.
                    if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im")) {
                        showMsg(String.format("[ %s ][ %s ]无需修改内存端口", ip, warName));
                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                        boolean versionSuccess = version.isSuccess();
                        showMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", ip, warName, versionSuccess));
                        result += versionSuccess ? 0 : 1;
                    } else {
                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        if(migTomcat) {
                            String serverConfigPath = installPath + File.separator + warName + File.separator + "conf" + File.separator + "server.xml";
                            // In the tomcat branch, the port update and both heap edits are only
                            // displayed. Only the version unzip can add to result, so a failed
                            // port or memory edit still lets the stage pass.
                            boolean updatePort = TomcatUtil.updateTomcatPort(machineId, serverConfigPath, Integer.parseInt(port), warName);

                            String filePath = installPath+File.separator+warName+File.separator+"bin" + File.separator + "catalina.sh";
                            // xms and xmx in catalina.sh are both set to the same value, for
                            // example xmx "4096" gives "4096m" for each.
                            Map<String, Object> map = ConfigManageService.getInstance().modifyConfigByPath("xms",  xmx + "m", filePath , ip);
                            Map<String, Object> map1= ConfigManageService.getInstance().modifyConfigByPath("xmx" ,  xmx + "m", filePath , ip);
                            //文件解压
                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s , %s]---[端口 %s , %s]---[版本信息 %s]", ip,filePath, JSONUtil.toJsonStr(map)+" "+JSONUtil.toJsonStr(map1), serverConfigPath,updatePort, versionSuccess));
                            result += versionSuccess ? 0 : 1;
                        }else {
                            // Long.valueOf and Integer.valueOf throw on non-numeric plan values,
                            // which goes to the outer catch. Newlines are stripped from the script
                            // output before checkResult reads it.
                            String updateMem = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getMemUpdateSh(installPath, Long.valueOf(xmx), warName)).replace("\n","");
                            String updatePort = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getServerUpdatePortSh(installPath, warName, Integer.valueOf(port))).replace("\n","");
                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                            boolean memResult = checkResult(updateMem);
                            boolean portResult = checkResult(updatePort);
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", ip, memResult, portResult, versionSuccess));
                            result += (memResult ? 0 : 1);
                            result += (portResult ? 0 : 1);
                            result += (versionSuccess ? 0 : 1);
                        }

                    }
                    // result is never negative, so result <= 0 is the same as all three checks
                    // passing. For example, a failed port update gives result 1, a false flag and
                    // a return just below.
                    migrationInstallResult.setOtherResult(result <= 0);
                    saveInstallResult(migrationInstallResult);
                    if (result != 0) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 失败", ip, warName, port, xmx), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 已经修改过，跳过", ip, warName, port, xmx));
                }



                if (!saveDataResult) {
                    String finalInstallPath = XcUtils.beautyPath(PlatformConfigHelper.isNewDeployType()?installPath + "/" + warName:installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName);
                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    // Exactly one matching row must be updated. Zero rows (wrong task, machine or
                    // already deleted) or several rows both count as failure and stop the run.
                    int update = jdbcTemplate.update(update_server_machineSql, new Object[]{finalInstallPath, taskId, serverName, machineId});
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 数据保存失败，迁移暂停", ip, warName), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] [ %s ] 已经保存过，跳过", ip, warName));
                }

            }

            showMsg("开始处理weaver-im");
            for (MigrationDistributeEntity im : imInstallPlan) {
                String sourceFileName = im.getSourceFileName();
                String installPath = im.getInstallPath();
                String machineId = im.getMachineId();
                String ip = im.getIp();
                // The im archive is copied into the migration uuid folder under its planned source
                // file name before being sent. Different uuids therefore keep separate copies.
                String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
                String lastInstallPath = im.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }
                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                if (!sendResult) {
                    int re = 0;
                    // transferInfo is not checked for null here, so a missing entry throws
                    // NullPointerException into the outer catch.
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    FileUtils.copy(new File(serverPathInEmonitor), new File(sourceFileAbsPath));
                    // The inherited handleRobotNodeWeaverImMsg is called with the plan entry, the
                    // uuid and the ip after the archive copy and before the send.
                    handleRobotNodeWeaverImMsg(im, migration_uuid, im.getIp());
                    showMsg(ip + "开始发送weaver-im");
                    // The archive goes to the parent of installPath and is unzipped there.
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, Paths.get(installPath).getParent().toString());
                    showMsg( ip + " weaver-im发送结果:" + result);
                    re += result.isSuccess() ? 0 : 1;
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(installPath).getParent().toString() + ";unzip -o " + sourceFileName);
                    boolean success = result.isSuccess();
                    re += result.isSuccess() ? 0 : 1;
                    showMsg( ip + " weaver-im解压结果:" + success);
                    // chmod runs only if the unzip succeeded. Otherwise result still holds the
                    // failed unzip, so it is counted twice: a good send with a failed unzip gives
                    // re = 2.
                    if(success) {
                        result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + "&&find . -name \"*.sh\" -exec chmod +x {} \\;");
                    }
                    showMsg( ip + " weaver-im脚本赋权结果:" + result);
                    re += result.isSuccess() ? 0 : 1;
                    // One counter sets the send, install and other flags together, so im stages
                    // are either all done or all retried from the send on the next run.
                    migrationInstallResult.setSendResult(re == 0);
                    migrationInstallResult.setInstallResult(re == 0);
                    migrationInstallResult.setOtherResult(re == 0);
                    saveInstallResult(migrationInstallResult);
                    if (re != 0) {
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(ip+" weaver-im已经发送过，跳过");
                }




                if (!saveDataResult) {

                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    // The row is matched under the fixed name weaver-im, and the plan's
                    // installPath is stored unchanged, without the layout rules used for other
                    // services.
                    int update = jdbcTemplate.update(update_server_machineSql, new Object[]{installPath, taskId, "weaver-im", machineId});
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }

            }

            // getInstallPlan keeps leveldb entries whatever their server_machine status, so this
            // loop relies on the checkpoint record to skip finished hosts.
            showMsg("开始处理weaver-im-leveldb");
            for (MigrationDistributeEntity imleveldb : imLeveldbInstallPlan) {
                String installPath = imleveldb.getInstallPath();
                String machineId = imleveldb.getMachineId();
                String ip = imleveldb.getIp();
                String lastInstallPath = imleveldb.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }
                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                if (!sendResult) {
                    int re = 0;
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    // The path is cut just after "weaver-im-leveldb-install" (25 characters), then
                    // its parent is taken. For example, "/d/im/weaver-im-leveldb-install/bin"
                    // gives "/d/im". Without the marker, indexOf returns -1 and the first 24
                    // characters are used.
                    String targetPath = Paths.get(installPath.substring(0,installPath.indexOf("weaver-im-leveldb-install")+25)).getParent().toString();
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, targetPath);
                    showMsg("weaver-im-leveldb发送结果" + result);
                    re += result.isSuccess() ? 0 : 1;
                    // The archive is unzipped by its own file name inside targetPath, and only the
                    // send and unzip outcomes count toward re.
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + targetPath + ";unzip -o " + Paths.get(serverPathInEmonitor).getFileName());
                    showMsg("weaver-im-leveldb解压结果" + result.isSuccess());
                    re += result.isSuccess() ? 0 : 1;
                    migrationInstallResult.setSendResult(re == 0);
                    migrationInstallResult.setInstallResult(re == 0);
                    migrationInstallResult.setOtherResult(re == 0);
                    saveInstallResult(migrationInstallResult);
                    if (re != 0) {
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(ip+" weaver-im已经发送过，跳过");
                }




                if (!saveDataResult) {
                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    // Like the im loop, the row is matched by the fixed name weaver-im-leveldb and
                    // stores the plan path as given.
                    int update = jdbcTemplate.update(update_server_machineSql, new Object[]{installPath, taskId, "weaver-im-leveldb", machineId});
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }

            }

        } catch (Exception e) {
            // The exception text is pushed at level 1 and false is returned. Stage flags saved
            // before the exception stay in migrationInstall.info for the next run.
            showMsg("迁移微服务过程抛出异常，迁移失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }

        // true is reached only after the main loop and both im loops finish without a failure
        // return.
        showMsg("信创迁移微服务 安装过程结束，下面开始别的步骤");
        return true;
    }


    /**
     * Moves the chosen services onto target machines. It builds packages from fresh transfer
     * output, installs and tunes each service, then starts them and adds filebeat and office
     * tools. Unlike install(), it keeps no checkpoint file. Failed memory, port or version edits
     * are only reported, and the method returns false only for transfer, im or installer failures.
     */
    public Boolean migrateNode(List<weaver.monitor.rule.common.ui.bean.ServerMachine> machineList,String targetPage,String taskId) {

        // The page is stored on the instance, so every showExtenMsg call on this object goes to it
        // until another node call replaces it.
        extendMsgTargetPage = targetPage;
        LogUtil.writeLog("xcMigation","","迁移计划" + JSONUtil.toJsonPrettyStr(machineList));

        //检测是否已经安装过对应的微服务

        List<ServerInfo> gatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-gateway");
        // The first recorded gateway and open-gateway ports become the defaults, or "" when none
        // exist. Later, each machine's server_machine port replaces them when non-blank, and that
        // value carries over to the following services.
        List<ServerInfo> openGatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-open-gateway");
        String gatewayPort = gatewayserverInfo != null && gatewayserverInfo.size() != 0 ?
                gatewayserverInfo.get(0).getServerport() : "";
        String openGatewayPort = openGatewayserverInfo != null && openGatewayserverInfo.size() != 0 ?
                openGatewayserverInfo.get(0).getServerport() : "";

        // This pass only reports services already present on the target machine and never stops
        // the run. get(0) expects at least one record per service name, and an empty list throws
        // out of the method, since nothing here catches it.
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String port = serverMachine.getServerPort();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
            for (ServerInfo info : serverInfos) {
                // A match is a record of the same service on the target machine that is not the
                // source record's machine, meaning an install already exists there.
                if(!info.getMachineInfo().getId().equals(sourceMachineId) && info.getMachineInfo().getId().equals(targetMacheinId)
                && info.getServerName().equals(serverName)){
                   String ip = info.getMachineInfo().getIp();
                   showExtenMsg(String.format("微服务%s已经在%s上安装过了", serverName,ip));
                }
            }
        }

        showExtenMsg("新版迁移节点标识" + "20260411");
        List<String> serverNameList = machineList.stream().map(m -> m.getServerName()).distinct().collect(Collectors.toList());
        showExtenMsg("开始拉取应用包");
        // Packages for all distinct service names are generated under the addNode mode. An empty
        // result or any unsuccessful entry stops the method before any remote change.
        TransferUtils.generateAllServerWar("addNode",serverNameList,targetPage);
        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
        if(CollectionUtils.isEmpty(transferInfos)){
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(transferInfos));
            return false;
        }
        // Failed entries are reported as ip and name joined with no separator, for example
        // "hostAweaver-base".
        List<String> failList = transferInfos.stream().filter(s -> !s.isSuccess()).map(s -> s.getIp() + s.getName()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(failList)){
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(failList));
            return false;
        }

        //获得文件名字与，传输信息的一个map
        Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
        showExtenMsg("拉取应用包完成");

        //下面是具体的安装步骤
        //首先查出所有的微服务的内存数据
        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
        // installPath and imInstallPath below keep their last assigned values across iterations.
        List<String> serverList = new ArrayList<>();
        // Both values carry over between iterations. The start-up loop at the end takes each
        // machine's install root from installPathMap.
        String installPath = "";
        // imInstallPath is set only when an im service is processed. The start-up loop passes it
        // for every service, but it is only used for weaver-im.
        String imInstallPath = "";
        Map<String, String> installPathMap = new HashMap<>();
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMacheinId = serverInfo.getMachineInfo().getId();
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMacheinId);
            String ip = machineInfo.getIp();

            // 获取打包文件
            TransferInfo transferInfo = transferInfoMap.get(Paths.get(serverInfo.getServerDir()).getFileName().toString());
            String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
            String warName = transferInfo.getName();
            String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
            String warPath = "";
            String versionPath = "";
            showExtenMsg(ip + "开始处理   " + serverPathInEmonitor);
            //要跟新war包的位置
            String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ?warName + ".jar":warName + ".war";

            // Here gateway packaging leaves the jar and version.zip inside the app directory and
            // points warPath and versionPath there, unlike install(), which moves them up.
            if(serverName.matches("weaver-gateway|weaver-open-gateway")) {
                List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                        "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", "")
                );
                showExtenMsg(ip + "开始做包[" + appFileName + ".zip]，此步骤耗时长,请耐心等待");
                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = xxx_transferPath + "/app/" + appFileName;
                versionPath = xxx_transferPath + "/app/version.zip";

            }else {
                // weaver-im and weaver-im-leveldb both use the install path recorded for
                // weaver-im. The archive is sent to its parent and unzipped by warName, and any
                // failure returns false straight away.
                if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                    showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor);
                    Map<String, Object> sm = ServerMachineManager.getInstance().getByServerName("weaver-im");
                    imInstallPath = (String) sm.get("installPath");
                    if(StringUtils.isBlank(imInstallPath)) {
                        showExtenMsg(ip + "  未查询到weaver-im安装地址，迁移暂停");
                        return false;
                    }
                    // The packed archive must exist locally before sending. A missing file stops
                    // the method.
                    if(!new File(serverPathInEmonitor).exists()) {
                        showExtenMsg(ip + "  找到im打包文件["+serverPathInEmonitor+"]，迁移暂停");
                        return false;
                    }
                    showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor+"   "+ Paths.get(imInstallPath).getParent().toString());
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor,Paths.get(imInstallPath).getParent().toString(),"xcMigation");
                    if(!result.isSuccess()) {
                        showExtenMsg(ip + "  "+serverPathInEmonitor+"发送失败，迁移暂停");
                        return false;
                    }
                    //解压
                    result = XcShellUtils.doLinuxShellRemote2(ip,"cd " + Paths.get(imInstallPath).getParent().toString() + ";unzip -o "+warName);
                    if(!result.isSuccess()) {
                        showExtenMsg(ip + "  "+serverPathInEmonitor+"解压失败["+result.getResult()+"]，迁移暂停");
                        return false;
                    }
                }else {
                    // Non-gateway packaging builds version.zip and the war but does not clean up,
                    // so warPath points inside app/webapps/ROOT.
                    List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                            "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                            "cd " + xxx_transferPath + "/app/webapps/ROOT && zip -r " + appFileName + " *;"
                            );
                    for (String cmd : prepare) {
                        XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                    }
                    warPath = xxx_transferPath + "/app/webapps/ROOT/" + appFileName;
                    versionPath = xxx_transferPath + "/app/version.zip";
                }
            }



            // Only weaver-im skips the install and tuning block below.
            if(!"weaver-im".equals(serverName)) {
                // xmx内存大小
                Optional<ServerRelation> first = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName)).findFirst();
                // The heap defaults to 2048 when no ServerRelation matches the service name, and
                // otherwise comes from its initXmx. E10 is raised to 8550 further down.
                Long xmx = 2048l;
                if(first.isPresent()){
                    xmx = first.get().getInitXmx();
                }
                String doInstallPath =machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                showExtenMsg("开始发送安装包" + warPath);
                XcShellUtils.sendFileRemoteWithResult(ip,warPath,doInstallPath);
                // The send is judged only by the remote file check, and the outcome is only
                // displayed. The install still goes ahead if the file is missing.
                showExtenMsg(String.format("发送应用包%s到%s结果%s",serverName,  ip,XcShellUtils.isRemoteFileExist(ip, doInstallPath +  "/" + appFileName)));
                String machineId = targetMacheinId;
                // The target root comes from getInstallPath for this machine and is stored per
                // machine in installPathMap, which the start-up loop reads.
                installPath = getInstallPath(machineId);
                String targetPath = XcUtils.beautyPath(installPath);
                showExtenMsg(String.format("%s [%s] 待安装地址[%s]" , ip, machineId, targetPath));
                showExtenMsg(String.format("%s开始准备安装,安装地址[%s]" ,  ip,targetPath));
                // The middleware packet is prepared again for every service.
                MiddlewareContext.prepareInstallPacket();
                boolean standAlone = isStandAlone();
                String deploy = standAlone?DeployEnum.STANDALONE.getType():DeployEnum.MICRO.getType();
                showExtenMsg("安装模式" + deploy);
                // 查询网关端口
                String gatewayPortNew = getServerPort(machineId, "weaver-gateway", taskId);
                // A blank lookup keeps the previous value, so a machine without its own gateway
                // row inherits the port found for an earlier machine or the initial default.
                gatewayPort = StringUtils.isBlank(gatewayPortNew) ? gatewayPort : gatewayPortNew;
                String openGatewayPortNew = getServerPort(machineId, "weaver-open-gateway", taskId);
                openGatewayPort = StringUtils.isBlank(openGatewayPortNew) ? openGatewayPort : openGatewayPortNew;
                installPathMap.put(machineId, installPath);
                // Unlike install(), the configuration here is tagged with the success task id from
                // ServerInstallTaskManager rather than the taskId argument.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, targetPath, gatewayPort, openGatewayPort, deploy,
                        ServerInstallTaskManager.getInstance().getSuccessTaskId(), 1, serverName);
                Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET,MiddlewareContext.getMiddlewarePkgPath()).forEach(jar -> {
                    XcShellUtils.sendFileRemote(ip, jar,doInstallPath);
                });
                XcShellResult result1 = XcShellUtils.doLinuxShellRemote2(ip,"cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail"," "+ warName +"|tail"),"xcMigation");
                showExtenMsg(String.format("%s安装结果%s" , ip, result1.toString()));

                // The try guards the null-result case. Any exception there, or a result without
                // "true", stops the method with false.
                try {
                    if(!checkInstallResult(result1.getResult())) {
                        showExtenMsg(ip + "  "+warName+"安装失败");
                        return false;
                    }
                }catch (Exception e){
                    showExtenMsg("返回安装结果校验失败，安装失败");
                    return false;
                }

                String versionRemoteDir = "";
                if(PlatformConfigHelper.isNewDeployType()) {
                    versionRemoteDir = targetPath + "/" + warName;
                }else {
                    versionRemoteDir = targetPath  + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                }
                String targetIp = ip;

                // E10 is set to 8550 after install and before the memory script, overriding any
                // ServerRelation value.
                if("E10".equals(serverName)) {
                    xmx = 8550l;
                }
                // Gateways and both im names only receive and unzip version.zip, with no memory or
                // port script.
                if(warName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    showExtenMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp,  "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ][ %s ]---[版本信息 %s]",targetIp, warName, version.isSuccess()));
                }else {
                    // Integer.valueOf throws NumberFormatException for a non-numeric target port,
                    // and nothing in this method catches it.
                    Integer port = Integer.valueOf(targetPort);
                    showExtenMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                    String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(targetPath, xmx, warName)).replace("\n", "");
                    String updatePort =XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(targetPath, warName, port)).replace("\n", "");
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    // Memory, port and version outcomes are only displayed. A failure here does
                    // not stop the method or change its return value.
                    showExtenMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]",targetIp, checkResult(updateMem), checkResult(updatePort), version.isSuccess()));
                }

            }
            showExtenMsg("开始处理下一个服务" );
        }
        showExtenMsg("开始更新服务，启动服务" );
        // Each service is marked installed and started. Its root comes from installPathMap, or the
        // last installPath when its machine has no entry, for example when only weaver-im was
        // placed there.
        for ( weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine :machineList){
            String machineId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            updateServerMachineAfterMigateXc(machineId, serverName, installPathMap.getOrDefault(machineId, installPath), imInstallPath, serverInfo, taskId);
        }

        try{
            // Filebeat is installed once per distinct machine. An exception stops the remaining
            // machines but not the method, which goes on to the office tools.
            Set<String> machineIdSet = machineList.stream().map(m -> m.getMachineId()).collect(Collectors.toSet());
            showExtenMsg("开始补充安装filebeat"+machineIdSet);
            for (String machineId : machineIdSet) {
                boolean succ = new InstallELKService().installFileBeatForOneMachine(machineId);
                showExtenMsg(machineId +"补充安装filebeat结果" +succ);
            }
        }catch (Exception e){
            showExtenMsg("补充安装filebeat异常,跳过" + XcUtils.getExceptionString(e));
        }

        try{
            showExtenMsg("开始补充安装liboffice、chrome、wkhtmltopdf");
            // The three helpers are called without machine arguments and their results are only
            // reported. An exception skips the rest of them, but the method still returns true.
            boolean install = new LibreofficeInstallHelper().install();
            boolean install2 = new GoogleChromeInstallHelper().install();
            boolean install3 = new WkhtmltopdfInstallHelper().install();
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf结果" + install+"    "+install2 +"   "+install3);
        }catch (Exception e){
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf异常,跳过" + XcUtils.getExceptionString(e));
        }
        showExtenMsg("迁移节点安装微服务部分结束...");
        return true;
    }

    /**
     * Builds service discovery address lists and pushes them as JVM arguments. secondev and
     * intunifyauth-backserver instances get the E10 addresses, and E10 instances get the secondev
     * and im addresses. The return text joins each host's outcome, such as "hostA
     * weaver-secondev-service成功|".
     */
    public String modifyStandAloneConfig() {
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> weaver_im = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        String result = "";
        String e10AddressUrl = "";
        String otherAddressUrl = "";
        if (!CollectionUtils.isEmpty(e10ServerList)) {
            for (ServerInfo info : e10ServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                e10AddressUrl = e10AddressUrl + "," + url;
            }
        }
        new XcUtils().updateToolJarsCur();
        if (!CollectionUtils.isEmpty(secondevServerList)) {
            for (ServerInfo info : secondevServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                otherAddressUrl = otherAddressUrl + "," + url;
            }
        }

        // The im http port is read from weaver-im-fix.properties on each im host. A blank value
        // skips that host, and an exception ends the im part without affecting the E10 and
        // secondev updates that follow.
        try {
            if(!CollectionUtils.isEmpty(weaver_im)) {
                for (ServerInfo info : weaver_im) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    String weaverImImport1Httpport = RemoteFileUtil.getPropValue(installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-fix.properties", "WEAVER_IM_IMPORT1_HTTPPORT", ip);
                    if(StringUtils.isNotBlank(weaverImImport1Httpport)) {
                        String url = "http://" + ip + ":" + weaverImImport1Httpport;
                        otherAddressUrl = otherAddressUrl + "," + url;
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", "更新jvm参数,获取im配置报错:" + XcUtils.getExceptionString(e));
        }

        // With no E10 instance recorded, secondev and backserver are left unchanged.
        if (StringUtils.isNotBlank(e10AddressUrl)) {
            e10AddressUrl = e10AddressUrl.replaceFirst(",", "");
            for (ServerInfo secondev : secondevServerList) {
                String ip = secondev.getMachineInfo().getIp();
                String installPath = getInstallPath(secondev.getMachineInfo().getId());
                String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, secondev.getServerName(), "Dweaver.remote.discovery.server-addr=" + e10AddressUrl);
                LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数命令:" + serverUpdateJvmSh);
                XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(secondev.getMachineInfo().getIp(), serverUpdateJvmSh);
                // Success is judged by the substring "true" in the remote output.
                result = result + ip + " " + secondev.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数结果:" +xcShellResult);
            }
            if (!CollectionUtils.isEmpty(backserverList)) {
                for (ServerInfo backserver : backserverList) {
                    String ip = backserver.getMachineInfo().getIp();
                    String installPath = getInstallPath(backserver.getMachineInfo().getId());
                    String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, backserver.getServerName(), "Dweaver.remote.discovery.server-addr=" + e10AddressUrl);
                    LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数命令:" +serverUpdateJvmSh);
                    XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(backserver.getMachineInfo().getIp(), serverUpdateJvmSh);
                    result = result + ip + " " + backserver.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                    LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数结果:" +xcShellResult);
                }
            }
        }


        // The list starts empty and every entry adds a comma before its URL, so a length above 1
        // means at least one address was collected.
        if (otherAddressUrl.length() > 1) {
            otherAddressUrl = otherAddressUrl.replaceFirst(",", "");
            for (ServerInfo e10 : e10ServerList) {
                String installPath = getInstallPath(e10.getMachineInfo().getId());
                String ip = e10.getMachineInfo().getIp();
                String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, e10.getServerName(), "Dweaver.remote.discovery.server-addr=" + otherAddressUrl);
                LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数命令:" +serverUpdateJvmSh);
                XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(e10.getMachineInfo().getIp(), serverUpdateJvmSh);
                result = result + ip + " " + e10.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                LogUtil.writeLog("xcMigation", "", ip +"更新jvm参数结果:" + xcShellResult);
            }

            SystemMigrationLogger.info("修改jvm参数完成");
        }
        // An empty string means no update command was run, for example when neither list had
        // entries.
        return result;
    }

    /**
     * 扩节点安装微服务
     *
     * @param machineList
     * @param targetPage
     */
    public Boolean extensionNode(List<weaver.monitor.rule.common.ui.bean.ServerMachine> machineList,String targetPage,String taskId) {

        // Follows the same steps as migrateNode: pre-check, transfer, packaging, install, tuning,
        // start-up and extra tools. Only the marker message and the closing message differ, so
        // changes to one should be mirrored in the other.
        extendMsgTargetPage = targetPage;
        LogUtil.writeLog("xcMigation","","迁移计划" + JSONUtil.toJsonPrettyStr(machineList));

        //检测是否已经安装过对应的微服务

        List<ServerInfo> gatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-gateway");
        // As in migrateNode, the first recorded gateway ports are only defaults. A non-blank
        // server_machine port for a machine replaces them and is reused for later machines.
        List<ServerInfo> openGatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-open-gateway");
        String gatewayPort = gatewayserverInfo != null && gatewayserverInfo.size() != 0 ?
                gatewayserverInfo.get(0).getServerport() : "";
        String openGatewayPort = openGatewayserverInfo != null && openGatewayserverInfo.size() != 0 ?
                openGatewayserverInfo.get(0).getServerport() : "";

        // This pass only reports existing installs on the target machine. get(0) throws when a
        // service name has no recorded instance, ending the method without a return value.
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String port = serverMachine.getServerPort();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
            for (ServerInfo info : serverInfos) {
                if(!info.getMachineInfo().getId().equals(sourceMachineId) && info.getMachineInfo().getId().equals(targetMacheinId)
                && info.getServerName().equals(serverName)){
                   String ip = info.getMachineInfo().getIp();
                   showExtenMsg(String.format("微服务%s已经在%s上安装过了", serverName,ip));
                }
            }
        }

        showExtenMsg("新版扩节点标识" + "20260331");
        List<String> serverNameList = machineList.stream().map(m -> m.getServerName()).distinct().collect(Collectors.toList());
        showExtenMsg("开始拉取应用包");
        // Packages are generated under the addNode mode. An empty transfer list or any failed
        // entry returns false before remote work starts.
        TransferUtils.generateAllServerWar("addNode",serverNameList,targetPage);
        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
        if(CollectionUtils.isEmpty(transferInfos)){
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(transferInfos));
            return false;
        }
        List<String> failList = transferInfos.stream().filter(s -> !s.isSuccess()).map(s -> s.getIp() + s.getName()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(failList)){
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(failList));
            return false;
        }

        //获得文件名字与，传输信息的一个map
        Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
        showExtenMsg("拉取应用包完成");

        //下面是具体的安装步骤
        //首先查出所有的微服务的内存数据
        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
        // installPath and imInstallPath keep their last values across iterations, and
        // installPathMap records the root per machine for the start-up loop.
        List<String> serverList = new ArrayList<>();
        String installPath = "";
        String imInstallPath = "";
        Map<String, String> installPathMap = new HashMap<>();
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMacheinId = serverInfo.getMachineInfo().getId();
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMacheinId);
            String ip = machineInfo.getIp();

            // 获取打包文件
            TransferInfo transferInfo = transferInfoMap.get(Paths.get(serverInfo.getServerDir()).getFileName().toString());
            String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
            String warName = transferInfo.getName();
            String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
            String warPath = "";
            String versionPath = "";
            showExtenMsg(ip + "开始处理   " + serverPathInEmonitor);
            //要跟新war包的位置
            String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ?warName + ".jar":warName + ".war";

            if(serverName.matches("weaver-gateway|weaver-open-gateway")) {
                List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                        "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", "")
                );
                showExtenMsg(ip + "开始做包[" + appFileName + ".zip]，此步骤耗时长,请耐心等待");
                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = xxx_transferPath + "/app/" + appFileName;
                versionPath = xxx_transferPath + "/app/version.zip";

            }else {
                // Both im names install from the path recorded for weaver-im. Send and unzip
                // failures return false straight away.
                if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                    showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor);
                    Map<String, Object> sm = ServerMachineManager.getInstance().getByServerName("weaver-im");
                    imInstallPath = (String) sm.get("installPath");
                    if(StringUtils.isBlank(imInstallPath)) {
                        showExtenMsg(ip + "  未查询到weaver-im安装地址，迁移暂停");
                        return false;
                    }
                    if(!new File(serverPathInEmonitor).exists()) {
                        showExtenMsg(ip + "  找到im打包文件["+serverPathInEmonitor+"]，迁移暂停");
                        return false;
                    }
                    showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor+"   "+ Paths.get(imInstallPath).getParent().toString());
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor,Paths.get(imInstallPath).getParent().toString(),"xcMigation");
                    if(!result.isSuccess()) {
                        showExtenMsg(ip + "  "+serverPathInEmonitor+"发送失败，迁移暂停");
                        return false;
                    }
                    //解压
                    result = XcShellUtils.doLinuxShellRemote2(ip,"cd " + Paths.get(imInstallPath).getParent().toString() + ";unzip -o "+warName);
                    if(!result.isSuccess()) {
                        showExtenMsg(ip + "  "+serverPathInEmonitor+"解压失败["+result.getResult()+"]，迁移暂停");
                        return false;
                    }
                }else {
                    List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                            "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                            "cd " + xxx_transferPath + "/app/webapps/ROOT && zip -r " + appFileName + " *;"
                            );
                    for (String cmd : prepare) {
                        XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                    }
                    warPath = xxx_transferPath + "/app/webapps/ROOT/" + appFileName;
                    versionPath = xxx_transferPath + "/app/version.zip";
                }
            }



            if(!"weaver-im".equals(serverName)) {
                // xmx内存大小
                Optional<ServerRelation> first = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName)).findFirst();
                // The heap defaults to 2048 unless a ServerRelation gives initXmx. E10 is set to
                // 8550 below, before the memory script runs.
                Long xmx = 2048l;
                if(first.isPresent()){
                    xmx = first.get().getInitXmx();
                }
                String doInstallPath =machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                showExtenMsg("开始发送安装包" + warPath);
                XcShellUtils.sendFileRemoteWithResult(ip,warPath,doInstallPath);
                showExtenMsg(String.format("发送应用包%s到%s结果%s",serverName,  ip,XcShellUtils.isRemoteFileExist(ip, doInstallPath +  "/" + appFileName)));
                String machineId = targetMacheinId;
                installPath = getInstallPath(machineId);
                String targetPath = XcUtils.beautyPath(installPath);
                showExtenMsg(String.format("%s [%s] 待安装地址[%s]" , ip, machineId, targetPath));
                showExtenMsg(String.format("%s开始准备安装,安装地址[%s]" ,  ip,targetPath));
                MiddlewareContext.prepareInstallPacket();
                boolean standAlone = isStandAlone();
                String deploy = standAlone?DeployEnum.STANDALONE.getType():DeployEnum.MICRO.getType();
                showExtenMsg("安装模式" + deploy);
                // 查询网关端口
                String gatewayPortNew = getServerPort(machineId, "weaver-gateway", taskId);
                // A blank per-machine port keeps the earlier value, so gateway ports flow from one
                // machine to the next.
                gatewayPort = StringUtils.isBlank(gatewayPortNew) ? gatewayPort : gatewayPortNew;
                String openGatewayPortNew = getServerPort(machineId, "weaver-open-gateway", taskId);
                openGatewayPort = StringUtils.isBlank(openGatewayPortNew) ? openGatewayPort : openGatewayPortNew;
                installPathMap.put(machineId, installPath);
                // The configuration uses the success task id from ServerInstallTaskManager, not
                // the taskId argument, matching migrateNode.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, targetPath, gatewayPort, openGatewayPort, deploy,
                        ServerInstallTaskManager.getInstance().getSuccessTaskId(), 1, serverName);
                Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET,MiddlewareContext.getMiddlewarePkgPath()).forEach(jar -> {
                    XcShellUtils.sendFileRemote(ip, jar,doInstallPath);
                });
                XcShellResult result1 = XcShellUtils.doLinuxShellRemote2(ip,"cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail"," "+ warName +"|tail"),"xcMigation");
                showExtenMsg(String.format("%s安装结果%s" , ip, result1.toString()));

                // A null result or output without "true" ends the method with false. Services
                // already installed earlier in the loop stay installed but are not started.
                try {
                    if(!checkInstallResult(result1.getResult())) {
                        showExtenMsg(ip + "  "+warName+"安装失败");
                        return false;
                    }
                }catch (Exception e){
                    showExtenMsg("返回安装结果校验失败，安装失败");
                    return false;
                }

                String versionRemoteDir = "";
                if(PlatformConfigHelper.isNewDeployType()) {
                    versionRemoteDir = targetPath + "/" + warName;
                }else {
                    versionRemoteDir = targetPath  + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                }
                String targetIp = ip;

                if("E10".equals(serverName)) {
                    xmx = 8550l;
                }
                // Gateways and im services receive only version.zip, while other services also get
                // the memory and port scripts, whose results are only displayed.
                if(warName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    showExtenMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp,  "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ][ %s ]---[版本信息 %s]",targetIp, warName, version.isSuccess()));
                }else {
                    Integer port = Integer.valueOf(targetPort);
                    showExtenMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                    String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(targetPath, xmx, warName)).replace("\n", "");
                    String updatePort =XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(targetPath, warName, port)).replace("\n", "");
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]",targetIp, checkResult(updateMem), checkResult(updatePort), version.isSuccess()));
                }

            }
            showExtenMsg("开始处理下一个服务" );
        }
        showExtenMsg("开始更新服务，启动服务" );
        for ( weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine :machineList){
            String machineId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            // Rows are updated and services started for every entry in machineList, including any
            // whose tuning step failed.
            updateServerMachineAfterMigateXc(machineId, serverName, installPathMap.getOrDefault(machineId, installPath), imInstallPath, serverInfo, taskId);
        }

        try{
            Set<String> machineIdSet = machineList.stream().map(m -> m.getMachineId()).collect(Collectors.toSet());
            showExtenMsg("开始补充安装filebeat"+machineIdSet);
            for (String machineId : machineIdSet) {
                // Filebeat is attempted once per distinct machine id, and an exception skips the
                // remaining machines.
                boolean succ = new InstallELKService().installFileBeatForOneMachine(machineId);
                showExtenMsg(machineId +"补充安装filebeat结果" +succ);
            }
        }catch (Exception e){
            showExtenMsg("补充安装filebeat异常,跳过" + XcUtils.getExceptionString(e));
        }

        try{
            showExtenMsg("开始补充安装liboffice、chrome、wkhtmltopdf");
            boolean install = new LibreofficeInstallHelper().install();
            boolean install2 = new GoogleChromeInstallHelper().install();
            boolean install3 = new WkhtmltopdfInstallHelper().install();
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf结果" + install+"    "+install2 +"   "+install3);
        }catch (Exception e){
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf异常,跳过" + XcUtils.getExceptionString(e));
        }
        showExtenMsg("扩节点安装微服务部分结束...");
        // true means no abort condition occurred. Tuning and tool install failures appear only in
        // the WebSocket messages.
        return true;
    }

    /**
     * Returns the server_port of the first matching server_machine row as text, or null when no
     * row matches. Any exception, including a null server_port column, is logged and also gives
     * null, which callers treat like blank.
     */
    public String getServerPort(String machineId,String serverName,String taskId) {
        try {
            LogUtil.writeLog("xcMigation", "", String.format("根据machineId、serverName、taskId查询服务机器信息 %s %s %s", machineId, serverName, taskId));
            String sql = "SELECT * FROM server_machine WHERE machine_id = ? AND server_name = ? AND task_id = ?";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{machineId, serverName, taskId});
            if(CollectionUtils.isEmpty(maps)) {
                return null;
            }
            return maps.get(0).get("server_port").toString();
        }catch (Exception e){
            LogUtil.writeLog("xcMigation", "", "根据machineId、serverName、taskId查询服务机器信息异常"+XcUtils.getExceptionString(e));
            return null;
        }
    }

    public String getInstallPath(String machineId){
        // Candidates are E10_MICRO servers excluding names containing "weaver-im" (which also
        // covers weaver-im-leveldb), weaver-serverless and ecode-ide.
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO").stream().filter(s->
        !StringUtils.equals(s.getServerName(),"weaver-im") &&
                !s.getServerName().contains("weaver-im") &&
                !s.getServerName().contains("weaver-im-leveldb") &&
                !StringUtils.equals(s.getServerName(),"weaver-serverless") &&
                !StringUtils.equals(s.getServerName(),"ecode-ide")

        ).collect(Collectors.toList());
        List<ServerInfo> serverInfos =  allServerInfos.stream().filter(s -> {
            return StringUtils.equals("E10_MICRO",s.getServertype()) && StringUtils.equals(s.getMachineInfo().getId(), machineId);
        }).collect(Collectors.toList());
        // With no candidate on this machine, the root is derived from the first candidate
        // anywhere: its install path is split on SERVERPATH, and the separator and index-0 server
        // name are appended to the first part. With no candidates at all, null is returned.
        if(CollectionUtils.isEmpty(serverInfos)){
            if(!CollectionUtils.isEmpty(allServerInfos)){
                String installPath1 = allServerInfos.get(0).getInstallPath();
                String[] split = installPath1.split(InstallConstant.SERVERPATH);
                return split[0] + File.separator + ServerNameUtil.getServerNameByIndex(0);
            }else{
                return null;
            }
        }
        List<String> allInstallPath = serverInfos.stream().map(f -> f.getInstallPath()).collect(Collectors.toList());
        // With candidates on this machine, the first one's install path is turned into the E10
        // root by ServerNameUtil.
        return ServerNameUtil.getE10ServerInstallPath(allInstallPath.get(0));
    }

    /**
     * Marks one placed service as installed and starts it. Every exception is only reported, so
     * the node methods continue with the next service.
     */
    private void updateServerMachineAfterMigateXc(String machineId, String serverName, String installPath, String imInstallPath,ServerInfo serverInfo,String taskId) {
        String update_server_machineSql="";

        try {
            // The service directory name comes from the source install path. For example, root
            // "/data/e10-server0" and source "/old/weaver-base" give
            // "/data/e10-server0/weaver-base" in the new layout, with the domain fragment inserted
            // in the old one.
            String serverDirName = Paths.get(serverInfo.getInstallPath()).getFileName().toString();
            // 生成安装目录
            installPath = XcUtils.beautyPath(PlatformConfigHelper.isNewDeployType() ? installPath + File.separator + serverDirName : installPath + File.separator + MiddlewareContext.getDomainDirFragment() + File.separator + serverDirName);
            // weaver-im overrides the computed path with the recorded im install path, which is
            // also where its start script is run from.
            if("weaver-im".equals(serverName)) {
                installPath = imInstallPath;
            }
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // Only not-deleted rows with status 0 on this machine, under either the given task or
            // the success task, are updated. Matched rows are moved to status 4 and to the success
            // task id.
            update_server_machineSql = "update server_machine set status = 4, deleted = 0, install_path = ?, enable = 1, task_id = ? WHERE task_id IN (?, ?) AND server_name = ? AND status = 0 AND deleted = 0 AND machine_id = ?";
            showExtenMsg("更新表中数据sql: " +update_server_machineSql);
            // The updated-row count is not checked, so a service with no matching row is still
            // licensed and started.
            jdbcTemplate.update(update_server_machineSql, installPath, ServerInstallTaskManager.getInstance().getSuccessTaskId(), taskId, successTaskId, serverInfo.getServerName(), machineId);
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();

            // 下发单台服务许可文件+许可文件刷新
            new MidLicenseService().pushMicroLicense(successTaskId, ip);

            // Both start commands run under nohup in the background, so re holds only the launch
            // output, not whether the service came up. weaver-im uses bin/start-all.sh, and the
            // others use script/start.sh.
            String re = "";
            if("weaver-im".equals(serverName)){
                re = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,"cd "+installPath+"/bin;nohup >/dev/null 2>&1 ./start-all.sh &");
            }else {
                re = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,"cd "+installPath+"/script;nohup >/dev/null 2>&1 ./start.sh &");
            }
            showExtenMsg(String.format("[%s]启动[%s]结果[%s]",ip,installPath,re));

        } catch (Exception e) {
            showExtenMsg(String.format("迁移成功后，更新server_machine表信息失败%s---[%s]",XcUtils.getExceptionString(e),update_server_machineSql));
            e.printStackTrace();
        }
    }

    /**
     * Returns the stage record for an ip and name from migrationInstall.info, creating and saving
     * an all-false record when none exists. It returns null when the file cannot be created, read
     * or parsed, or when saving the new record fails, and install treats null as a stop.
     */
    public MigrationInstallResult getMigrationInstallResult(String ip, String name) {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";
        List<MigrationInstallResult> migrationInstallResults;
        try {
            if(!new File(migrationInstallPath).exists()) {
                // createNewFile does not create the uuid folder, so a missing folder throws
                // IOException and the method returns null.
                new File(migrationInstallPath).createNewFile();
                migrationInstallResults = new ArrayList<>();
            }else {
                String result = null;
                result = XcUtils.readContent2String(migrationInstallPath);
                if(!StringUtils.isBlank(result)) {
                    migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
                }else {
                    migrationInstallResults = new ArrayList<>();
                }
            }
            // Records match on exact ip and name. A null ip throws inside the stream and ends in
            // the catch.
            Optional<MigrationInstallResult> first = migrationInstallResults.stream().filter(m -> ip.equals(m.getIp()) && name.equals(m.getName())).findFirst();
            if(first.isPresent()) {
                return first.get();
            }else {
                MigrationInstallResult build = MigrationInstallResult.builder()
                        .ip(ip)
                        .sendResult(false)
                        .otherResult(false)
                        .installResult(false)
                        .saveDataResult(false)
                        .name(name)
                        .build();
                boolean succ = saveInstallResult(build);
                if (!succ) {
                    return null;
                }
                return build;
            }
        }catch (Exception e){
            showMsg(String.format("获取迁移安装结果异常，ip：%s，name：%s ,Exception %s", ip, name, XcUtils.getExceptionString(e)), 1);
        }
        return null;
    }

    /**
     * Rewrites the whole checkpoint file with a read-modify-write, synchronized on this instance.
     * A matching ip and name record has its four flags replaced, and other records are preserved.
     * Only IOException is caught, so a JSON parse error propagates to the caller.
     */
    public synchronized boolean saveInstallResult(MigrationInstallResult migrationInstallResult) {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";

        List<MigrationInstallResult> migrationInstallResults;
        try {
            if(!new File(migrationInstallPath).exists()) {
                new File(migrationInstallPath).createNewFile();
            }
            String result = XcUtils.readContent2String(migrationInstallPath);
            if(StringUtils.isBlank(result)) {
                migrationInstallResults = new ArrayList<>();
            }else {
                migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
            }
            boolean present = migrationInstallResults.stream().anyMatch(m -> migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName()));
            if(present) {
                migrationInstallResults.stream().filter(m -> migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName())).findFirst().ifPresent(m -> {
                    m.setSendResult(migrationInstallResult.getSendResult());
                    m.setInstallResult(migrationInstallResult.getInstallResult());
                    m.setOtherResult(migrationInstallResult.getOtherResult());
                    m.setSaveDataResult(migrationInstallResult.getSaveDataResult());
                });
            }else {
                migrationInstallResults.add(migrationInstallResult);
            }
            XcUtils.writeContent2File(migrationInstallPath, JSONUtil.toJsonPrettyStr(migrationInstallResults));
            return true;
        } catch (IOException e) {
            showMsg("保存迁移结果失败，迁移暂停:" + XcUtils.getExceptionString(e), 1);
        }
        return false;
    }


    /**
     * Does nothing unless the platform is XC. The plan is written only when the file is absent, so
     * the first plan saved for a uuid stays fixed for that migration.
     */
    public void saveInstallPlan(String str, String migration_uuid){
        if(!PlatformConfigHelper.isXC()) {
            return;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
        if(!new File(installPlanList).exists()) {
            try {
                XcUtils.writeContent2File(installPlanList,str);
            } catch (IOException e) {
                showMsg("写出安装计划出错:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored plan reduced to services not yet installed. It returns null when the
     * platform is not XC, the file is missing or reading fails.
     */
    public List<MigrationDistributeEntity> getInstallPlan(String taskId, String migration_uuid){
        if(!PlatformConfigHelper.isXC()) {
            return null;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
        if(new File(installPlanList).exists()) {
            try {
                String split = "---";
                //获取未安装的微服务
                List<String> notInstallList = ServerMachineManager.getInstance().getAll(taskId).stream().filter(s -> {
                    // A row counts as not installed when its type is E10_MICRO and its status is
                    // not 4, the status install writes on success. For example, a row on hostA
                    // with port 8080 and status 2 gives "hostA---8080". A null status throws
                    // NumberFormatException to the caller.
                    return StringUtils.equals(s.get("server_type") + "", "E10_MICRO") && Integer.parseInt(s.get("status") + "") != 4;
                }).map(s -> s.get("ip") + split + s.get("server_port")).collect(Collectors.toList());

                List<MigrationDistributeEntity> migrationDistributeEntities = JSONUtil.toList(XcUtils.readContent2String(installPlanList), MigrationDistributeEntity.class);
                showMsg("从缓存文件中获取到的原始[所有]安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                //只需要获取未安装的微服务

                Iterator<MigrationDistributeEntity> iterator = migrationDistributeEntities.iterator();
                // Entries are kept when their ip and port match a not-installed row.
                // weaver-im-leveldb entries are always kept, since their finished state is tracked
                // only in the checkpoint file.
                while (iterator.hasNext()) {
                    MigrationDistributeEntity next = iterator.next();
                    String ip = next.getIp();
                    String port = next.getPort();
                    String serverName = next.getServerName();
                    if (notInstallList.contains(ip + split + port) || "weaver-im-leveldb".equals(serverName)) {
                        continue;
                    } else {
                        iterator.remove();
                    }
                }
                if(CollectionUtils.isEmpty(migrationDistributeEntities)) {
                    showMsg("无法从缓存文件中获取安装计划");
                }else {
                    showMsg("从缓存文件中获取安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                }
                return migrationDistributeEntities;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            showMsg(installPlanList+"文件不存在，终止迁移！");
            return null;
        }
        return null;
    }

    /**
     * Prefers the deploy property from the install configuration. When it is empty, any
     * non-deleted install task with deploy merge or micro yields MERGE, and otherwise STANDALONE.
     * The JdbcTemplate is fetched from the Spring context here.
     */
    protected String getDeploy() {
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if (StringUtils.isEmpty(deploy)) {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from server_install_task where deleted = 0 and (deploy = 'merge' or deploy = 'micro')");
            if (!CollectionUtils.isEmpty(maps)) {
                return DeployEnum.MERGE.getType();
            }
            return DeployEnum.STANDALONE.getType();
        } else {
            return deploy;
        }
    }

    /**
     * Replaces the middleware of all in-use E10_MICRO services. The steps are: precondition
     * checks, kill the old processes, export packages, switch to the new deploy type, back up the
     * root, send JDK17, then reinstall each service. The static flag lets only one call run per
     * JVM, and later callers get a busy message. Per-service results and the export flag allow
     * resumption, and the final file ends future calls.
     */
    public String switchMiddleware() {
        if (!switchMiddlewareLock.compareAndSet(false, true)) {
            LogUtil.writeLog("xcMigation", "", "当前在处理中，请勿重复请求");
            return "当前在处理中，请勿重复请求";
        }
        try {
            // The exchange/start file must exist before anything else happens. Without it the
            // method returns a message and changes nothing.
            if(!new File(EnvCheck.emonitorRootPath + "exchange" + File.separator + "start").exists()) {
                return "当前为切换中间件功能，未与总部沟通，请勿自行处理！";
            }
            // 检查是否已经切换过，如果有exchange/final文件
            if(new File(EnvCheck.emonitorRootPath + "exchange" + File.separator + "final").exists()) {
                // The final file holds the completion time written at the end of a successful
                // switch, and its content is echoed back here.
                String date = "";
                try{
                    date = XcUtils.readContent2String(EnvCheck.emonitorRootPath + "exchange" + File.separator + "final");
                }catch (IOException e){
                    LogUtil.writeLog("xcMigation", "", "读取“final”文件失败" + XcUtils.getExceptionString(e));
                    return "读取“final”文件失败" + XcUtils.getExceptionString(e);
                }
                return "切换已经结束"+date+"无需重复请求";
            }

            LogUtil.writeLog("xcMigation", "", "开始检测所有机器是否ssh连接正常");
            // A non-empty map lists unreachable machines, and the switch stops before touching any
            // host.
            HashMap<String, String> checkSsh = XcShellUtils.checkAllAndFindErr();
            if(!CollectionUtils.isEmpty(checkSsh)) {
                return "切换暂停，存在无法连接的机器:"+checkSsh;
            }

            List<ServerMachine> serverMachineList = ServerMachineManager.getInstance().getAllInUse().stream().filter(m -> m.getServerType().equals("E10_MICRO")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(serverMachineList)) {
                logProgress(0,"未获取到服务列表,暂停中间件切换");
                return "未获取到服务列表,暂停中间件切换";
            }
            LogUtil.writeLog("xcMigation", "", "获取到服务列表,共" + serverMachineList.size() + "个服务");
            // The root is the path up to and including "e10-server0" in the first service whose
            // path contains it. For example, "/data/e10-server0/weaver-base" gives
            // "/data/e10-server0", backed up as "/data/e10-server0_bak_for_exchange_middleware".
            Optional<ServerMachine> first = serverMachineList.stream().filter(m -> m.getInstallPath().contains("e10-server0")).findFirst();
            String installPath = "";
            if(first.isPresent()){
                installPath = first.get().getInstallPath().split("e10-server0")[0] + "e10-server0";
            }
            if (StringUtils.isBlank(installPath)) {
                logProgress(0,"未获取到服务安装路径");
                return "未获取到服务安装路径";
            }
            // 备份路径（可以添加时间戳以区分多次迁移）
            String installPathBak= installPath+"_bak_for_exchange_middleware";
            //判断是否已经切换过,第二个安装目录是否存在
            if(!isExportCompleted()) {
                // Before the export flag is set, an existing backup on any host means an earlier
                // switch completed that step, so the method refuses. After the flag is set,
                // backups are expected on reruns and this check is skipped.
                Iterator iterator = serverMachineList.iterator();
                while (iterator.hasNext()) {
                    ServerMachine serverMachine = (ServerMachine) iterator.next();
                    String ip =  MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId()).getIp();
                    boolean remoteFileExist = XcShellUtils.isRemoteFileExist(ip, installPathBak);
                    if(remoteFileExist) {
                       return "已经切换过的环境，不允许多次切换";
                    }
                }
            }
            //到此来，才可以正式开始
            logProgress(0,"开始执行中间件切换");
            // 检查信创安装包配置
            String checkXcPag = EnvHelper.checkXcPag();
            // A non-blank message from the package configuration check is returned as the result,
            // and the switch stops.
            if(StringUtils.isNotBlank(checkXcPag)) {
                LogUtil.writeLog("xcMigation", "",checkXcPag);
                return checkXcPag;
            }
            // 检测jvm17文件是否存在
            File jvm17File = new File(InstallConfigConstant.JDK17_JVM_ARGS);
            // The JDK17 JVM arguments file must exist locally. Its absence stops the switch before
            // any host is touched.
            if(!jvm17File.exists()) {
                showMsg("未找到"+InstallConfigConstant.JDK17_JVM_ARGS+"文件,停止中间件切换！");
                return "未找到"+InstallConfigConstant.JDK17_JVM_ARGS+"文件,停止中间件切换！";
            }

            String installproperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "install.properties";
            // jdk_dir is read before usejdk is changed and is rewritten later with the JDK17 path.
            // usejdk is set both in install.properties and in PlatformConfigHelper before
            // prepareInstallPacket runs.
            String jdkDir = PropUtil.getProperties(installproperties, "jdk_dir");
            PropUtil.putSafeProperties(installproperties,"usejdk", "jdk17");
            LogUtil.writeLog("xcMigation", "","已读取install.properties配置文件,usejdk="+PropUtil.getProperties(installproperties, "usejdk"));
            PlatformConfigHelper.usejdk = "jdk17";
            // 关键步骤：生成安装包
            prepareInstallPacket();
            // From here on, failures leave hosts partly changed, and progress is reported only
            // through logProgress to the xcMigation log.
            logProgress(10,"中间件安装包准备完成");
            LogUtil.writeLog("xcMigation", "", "预计备份路径:"+installPathBak);
            // 1. 停止所有机器上的旧中间件服务
            logProgress(15,"开始停止所有目标机器上的旧中间件服务");

            // ipSet collects each host once, so the kill, backup and JDK steps run once per
            // machine, not once per service.
            HashSet<String> ipSet = new HashSet<>();
            for (ServerMachine serverMachine : serverMachineList) {
                String machineId = serverMachine.getMachineId();
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (machineInfo != null && !StringUtils.isBlank(installPath)) {
                    String ip = machineInfo.getIp();
                    ipSet.add(ip);
                    // 先杀死该机器上该路径下的所有相关进程
                    try {
                        // 杀死该路径下的所有中间件相关进程
                        String killCmd = "ps aux | grep '" + installPath + "' | grep -v grep | awk '{print $2}' | xargs -r kill -9";
                        // Every process whose ps line contains the install root is killed with -9,
                        // twice with a one-second gap. xargs -r skips kill when nothing matches.
                        // Exceptions are only logged, and the loop moves on to the next host.
                        XcShellUtils.doLinuxShellRemote(ip, killCmd);
                        TimeUnit.SECONDS.sleep(1);
                        XcShellUtils.doLinuxShellRemote(ip, killCmd);
                        LogUtil.writeLog("xcMigation", "",String.format("已kill[%s]上[%s]路径的进程", ip, installPath));
                    } catch (Exception e) {
                        LogUtil.writeLog("xcMigation", "",String.format("kill[%s]上[%s]路径的进程时出现异常:%s", ip, installPath,XcUtils.getExceptionString(e)));
                    }
                }

            }
            logProgress(20,"已停止所有目标机器上的旧中间件服务，共停止" + ipSet.size() + "台机器");
            if(!isExportCompleted()){
                // 2. 拉取新的中间件安装包
                // 2.1 提取所有的安装包
                List<String> serverNameList = serverMachineList.stream().map(ServerMachine::getServerName).distinct().collect(Collectors.toList());
                logProgress(25,"开始拉取应用包");
                TransferUtils.generateAllServerWar("exchangeMiddleware", serverNameList, "");
                ArrayList<TransferInfo> transferInfos1 = TransferUtils.getTransferInfos();
                if (CollectionUtils.isEmpty(transferInfos1)) {
                    logProgress(0,"拉取应用包失败,暂停中间件切换");
                    return "拉取应用包失败,暂停中间件切换";
                }

                // The first failed entry's ip and reason are returned. The old processes have
                // already been killed at this point.
                if (!transferInfos1.stream().allMatch(TransferInfo::isSuccess)) {
                    TransferInfo transferInfo = transferInfos1.stream().filter(t -> !t.isSuccess()).findFirst().get();
                    logProgress(0,transferInfo.getIp()+"拉取应用包失败,暂停中间件切换"+transferInfo.getReason());
                    return transferInfo.getIp()+"拉取应用包失败,暂停中间件切换"+transferInfo.getReason();
                }
                // This is marked before the backup and JDK steps below. A rerun that starts after
                // this point skips the pull; the backup and JDK steps below run again and skip the
                // move on hosts whose backup already exists.
                markExportCompleted();
                // On a rerun with the flag set, the else branch below skips the export and reuses
                // the transfer output already on disk.
                logProgress(30,"应用包拉取完成,已标记导出状态");
            }else{
                logProgress(35,"应用包已导出过,跳过导出步骤,开始进入安装步骤");
            }
            // 2.3 切换为新版部署配置
            logProgress(32,"更新app.properties文件，设置newDeployType为true" );
            // newDeployType is set in memory and persisted in app.properties, and the reinstall
            // below builds version directories as installPath/serverFileName.
            PlatformConfigHelper.newDeployType = true;
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            PropUtil.putSafeProperties(appProperties, "newDeployType", "true");

            logProgress(35,"开始备份所有目标机器上的旧中间件服务，安装jdk17");
            // 2.4 备份所有机器上的微服务路径
            String JDK17 = jdkDir.replace("jdk8", "jdk17");
            for(String i : ipSet) {
                LogUtil.writeLog("xcMigation", "",String.format("开始备份[%s]上的[%s]路径的旧中间件服务",i,installPath));
                if(!XcShellUtils.isRemoteFileExist(i, installPathBak)) {
                    // The move happens only when no backup exists, so a rerun never overwrites the
                    // first backup with a partly reinstalled tree.
                    XcShellUtils.doLinuxShellRemote(i, "mv "+ installPath + " " + installPathBak,"xcMigation");
                }
                if(jdkDir.contains("jdk8")) {
                    LogUtil.writeLog("xcMigation", "",String.format("开始安装[%s]上的[%s]路径的JDK17",i,JDK17));
                    boolean sendJdk = new JdkInstallHelper().sendJdk(i, jdkDir.replace("jdk8", "jdk17"));
                    LogUtil.writeLog("xcMigation", "",String.format("安装[%s]上的[%s]路径的JDK17结果:[%s]",i,JDK17,sendJdk));
                }
            }
            PropUtil.putSafeProperties(installproperties,"jdk_dir", JDK17);
            XcShellUtils.reFreshAllSession();
            logProgress(40,"已完成所有目标机器上的旧中间件服务备份，开始进入安装步骤");
            // 安装中间件
            // 3. 遍历所有服务的传输信息
            Map<String, TransferInfo> transferInfoMap = TransferUtils.getTransferInfos().stream()
                    .collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
            // Tomcat mode is chosen either by the migration target or by
            // PlatformConfigHelper.isServicesTomcat.
            boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget)||PlatformConfigHelper.isServicesTomcat();
            boolean standAlone = isStandAlone();
            int totalServices = serverMachineList.size();
            int currentServiceIndex = 0;
            // 剩余50%进度分配给各服务（40%-90%）
            int progressPerService = 50 / (totalServices > 0 ? totalServices : 1);
            // ServerRelation records supply each service's initial heap, defaulting to 2048 and
            // fixed at 8550 for E10.
            List<ServerRelation> all = MicroServerManager.getInstance().getAll();
            boolean allSucc = true;
            for (ServerMachine serverMachine : serverMachineList) {
                currentServiceIndex++;
                String serverName = serverMachine.getServerName();
                String taskId = serverMachine.getTaskId();
                String machineId = serverMachine.getMachineId();
                String serverPort = serverMachine.getServerPort();
                String serverInstallPath = serverMachine.getInstallPath();
                // The file name is the last segment of the service's recorded install path. It is
                // used as the transfer key and as the app file name, unlike install(), which uses
                // the transfer name.
                String serverFileName = new File(serverInstallPath).getName();
                Optional<ServerRelation> firstNode = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName)).findFirst();
                Long xmx = 2048L;
                if (firstNode.isPresent()) {
                    xmx = firstNode.get().getInitXmx();
                }
                if ("E10".equals(serverName)) {
                    xmx = 8550L;
                }
                // 获取机器信息
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (machineInfo == null) {
                    LogUtil.writeLog("xcMigation", "", String.format("[%s]未获取到机器信息,跳过", serverName));
                    continue;
                }
                String ip = machineInfo.getIp();

                // 检查是否已经处理过该服务，断点续传
                if (isExchangeCompleted(ip, serverName)) {
                    // Services whose stored result reports isExchangeSuccess for this ip and name
                    // are skipped, which lets a rerun resume after the last finished service.
                    LogUtil.writeLog("xcMigation", "", String.format("[%s][%s]已完成中间件切换,跳过", ip, serverName));
                    continue;
                }

                // 更新进度
                int currentProgress = 40 + (currentServiceIndex * progressPerService);
                // Progress gets 50 points split by integer division. For example, 12 services give
                // 4 each, so the 12th logs 40 + 48 = 88. With more than 50 services each step is
                // 0, and every service logs 40.
                logProgress(currentProgress,String.format("正在处理第%d/%d个服务: [%s]@[%s]", currentServiceIndex, totalServices, serverName, ip));

                // 4.2 安装包发送到目标机器上
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                // Missing transfer info returns at once with the whole switch unfinished. The
                // finally block still releases the flag, and no final file is written.
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                if (transferInfo == null) {
                    LogUtil.writeLog("xcMigation", "", String.format("[%s][%s]未找到传输信息,跳过", ip, serverName));
                    return String.format("[%s][%s]未找到传输信息,跳过", ip, serverName);
                }
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
                String versionPath = xxx_transferPath + "/version.zip";
                String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ?  serverFileName + ".jar" : serverFileName + ".war";
                String warPath = xxx_transferPath + "/" + appFileName;
                LogUtil.writeLog("xcMigation", "", String.format("开始制作[%s]安装包[%s]，耗时约几分钟", ip,serverName));
                if(serverName.matches("weaver-gateway|weaver-open-gateway")) {
                    List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                            "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                            "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                            "y|mv " + xxx_transferPath + "/app/" + appFileName + " " + xxx_transferPath);
                    for (String cmd : prepare) {
                        XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                    }
                }else {
                    if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                        // 特殊处理im，跳过
                        LogUtil.writeLog("xcMigation", "", serverName + "跳过，单独处理");
                        // im services are recorded with all four results true and no work done, so
                        // they are not redone on a rerun.
                        MiddlewareExchangeResult imResult = MiddlewareExchangeResult.builder()
                                .ip(ip)
                                .serverName(serverName)
                                .machineId(machineId)
                                .sendResult(true)
                                .installResult(true)
                                .portResult(true)
                                .versionResult(true)
                                .build();
                        saveExchangeResult(imResult);
                        continue;
                    }
                    List<String> prepare = Arrays.asList("cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                            "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                            "cd " + xxx_transferPath + "/app/webapps/ROOT && zip -r " + appFileName + " *;",
                            "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                            "y|mv " + xxx_transferPath + "/app/webapps/ROOT/" + appFileName + " " + xxx_transferPath,
                            "rm -rf " + xxx_transferPath + "/app");
                    for (String cmd : prepare) {
                        XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                    }
                }

                XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                LogUtil.writeLog("xcMigation", "",String.format("发送应用包[%s]到[%s]结果:%s", serverName, ip, sendSucc));
                // 保存安装包发送结果
                MiddlewareExchangeResult exchangeResult = MiddlewareExchangeResult.builder()
                        .ip(ip)
                        .serverName(serverName)
                        .machineId(machineId)
                        .sendResult(sendSucc)
                        .build();
                // Only sendResult is set in this record. saveExchangeResult copies only non-null
                // fields, so flags saved by an earlier run stay in place until overwritten.
                saveExchangeResult(exchangeResult);
                // A skipped service keeps an incomplete entry and the loop continues. The final
                // marker at the end is then not written, so a rerun retries it.
                if (!sendSucc) {
                    // A failed send clears allSucc and moves on, so the other services are still
                    // reinstalled.
                    LogUtil.writeLog("xcMigation", "",String.format("发送应用包[%s]到[%s]失败,跳过该服务", serverName, ip));
                    allSucc = false;
                    continue;
                }
                // 4.3 安装安装包
                String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();

                // Deploy mode is decided once before the loop from isStandAlone.
                LogUtil.writeLog("xcMigation", "","部署环境模式:"+deploy);
                if(migTomcat) {
                    // 发送tomcat安装包
                    File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
                    // Without an apache-tomcat archive, the service is left unfinished and allSucc
                    // is cleared.
                    File file = tomcatFiles == null || tomcatFiles.length == 0 ? null : tomcatFiles[0];
                    if(file==null) {
                        LogUtil.writeLog("xcMigation", "","未找到apache-tomcat安装包");
                        allSucc = false;
                        continue;
                    }
                    XcShellUtils.sendFileRemote(ip,file.getAbsolutePath(),doInstallPath);
                    String script = "cd " + doInstallPath + ";unzip -o -j  " + file.getName();
                    XcShellUtils.doLinuxShellRemote2(ip,script);
                    if(MiddlewareContext.isArm(ip)){
                        XcShellUtils.sendFileRemote(ip,InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs",doInstallPath);
                        XcShellUtils.doLinuxShellRemote(ip,"chmod +x " + doInstallPath + "/" + "7zzs");
                    }
                }else {
                    for (String file : Arrays.asList(InstallConstant.E10MONITOR_JAR,InstallConstant.SERVER_JAR,InstallConstant.BES_WEBSOCKET,InstallConstant.infor_WEBSOCKET,MiddlewareContext.getMiddlewarePkgPath())) {
                        XcShellUtils.sendFileRemote(ip,file,doInstallPath);
                    }
                }
                String gatewayPort = getServerPort(machineId, "weaver-gateway", taskId);
                // A blank per-machine gateway port is replaced by a fixed value before setConfig.
                // The same applies to the open gateway below.
                gatewayPort = StringUtils.isBlank(gatewayPort) ? "88888" : gatewayPort;
                String openGatewayPort = getServerPort(machineId, "weaver-open-gateway", taskId);
                openGatewayPort = StringUtils.isBlank(openGatewayPort) ? "99999" : openGatewayPort;

                LogUtil.writeLog("xcMigation", "",String.format("v6开始生成安装配置信息workDir: %s, taskid: %s, installPath: %s, machineId: %s, gatewayPort: %s, openGatewayPort: %s, deploy: %s, serverName: %s",
                        "xcMigration/" + InstallConstant.TOMCAT, taskId, installPath, machineId, gatewayPort, openGatewayPort, deploy, serverName));
                // The configuration uses the install root, not the service directory, together
                // with the service's own task id.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, gatewayPort, openGatewayPort, deploy, taskId, 1, serverName);

                String script = "";
                XcShellResult result = null;
                if(migTomcat) {
                    script = "cd " + doInstallPath + ";sh install.sh";
                    result = XcShellUtils.doLinuxShellRemote2(ip,script);
                }else {
                    script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail"," "+ serverFileName +"|tail");
                    result = XcShellUtils.doLinuxShellRemote2(ip,script);
                }
                LogUtil.writeLog("xcMigation", "",String.format("%s[%s]安装结果:%s", ip,script, result.toString()));

                Boolean insResult = true;
                if(migTomcat) {
                    // Tomcat installs need "status":"true" and no 7zzs error in the output. Others
                    // go through the substring test in checkInstallResult.
                    if (!(result.getResult().contains("\"status\":\"true\"")) || result.getResult().contains("7zzs: cannot execute binary")) {
                        LogUtil.writeLog("xcMigation", "",ip + "安装失败");
                        insResult = false;
                    }
                }else {
                    if(!checkInstallResult(result.getResult())) {
                        LogUtil.writeLog("xcMigation", "",ip + "  "+serverFileName+"安装失败");
                        insResult = false;
                    }
                }

                exchangeResult.setInstallResult(insResult);
                // The install outcome is merged into the same record, so a rerun knows which step
                // failed.
                saveExchangeResult(exchangeResult);
                if (!insResult) {
                    LogUtil.writeLog("xcMigation", "",String.format("安装应用包[%s]到[%s]失败,跳过该服务", serverName, ip));
                    allSucc = false;
                    continue;
                }

                if (!serverName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    LogUtil.writeLog("xcMigation", "", String.format("[ %s ] 开始修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", ip, serverName, serverPort, xmx));
                    String versionRemoteDir = PlatformConfigHelper.isNewDeployType() ? installPath + "/" + serverFileName : installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + serverFileName;
                    XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                    boolean portResult = false;
                    boolean memResult = false;
                    boolean versionResult = false;
                    if (migTomcat) {
                        // In tomcat mode the port and heap edits are marked true without checking
                        // their results, and only the version unzip can fail.
                        String serverConfigPath = installPath + File.separator + serverFileName + File.separator + "conf" + File.separator + "server.xml";
                        TomcatUtil.updateTomcatPort(machineId, serverConfigPath, Integer.parseInt(serverPort), serverFileName);
                        portResult = true;
                        String filePath = installPath + File.separator + serverFileName + File.separator + "bin" + File.separator + "catalina.sh";
                        ConfigManageService.getInstance().modifyConfigByPath("xms", xmx + "m", filePath, ip);
                        ConfigManageService.getInstance().modifyConfigByPath("xmx", xmx + "m", filePath, ip);
                        memResult = true;
                        XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                        versionResult = version.isSuccess();
                        LogUtil.writeLog("xcMigation", "", String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", ip, memResult, portResult, versionResult));
                    } else {
                        String updateMem = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getMemUpdateSh(installPath, xmx, serverFileName)).replace("\n", "");
                        memResult = checkResult(updateMem);
                        // The output of the port script decides portResult.
                        String updatePort = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getServerUpdatePortSh(installPath, serverFileName, Integer.valueOf(serverPort))).replace("\n", "");
                        // memResult is computed but only logged. Only portResult and versionResult
                        // feed allSucc and the saved record.
                        portResult = checkResult(updatePort);
                        XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                        versionResult = version.isSuccess();
                        LogUtil.writeLog("xcMigation", "", String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", ip, memResult, portResult, versionResult));
                    }
                    exchangeResult.setPortResult(portResult);
                    exchangeResult.setVersionResult(versionResult);
                    allSucc = allSucc && portResult && versionResult;
                    saveExchangeResult(exchangeResult);
                } else {
                    // Gateways have their port and version flags set true without running scripts.
                    if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
                        LogUtil.writeLog("xcMigation", "", "gateway无需处理处理端口");
                        exchangeResult.setPortResult(true);
                        exchangeResult.setVersionResult(true);
                        saveExchangeResult(exchangeResult);
                    }
                    if (serverName.matches("weaver-im|weaver-im-leveldb")) {
                        LogUtil.writeLog("xcMigation", "", "im无需处理处理端口");
                        exchangeResult.setPortResult(true);
                        exchangeResult.setVersionResult(true);
                        saveExchangeResult(exchangeResult);
                    }
                }
            }

            // Any unfinished service prevents the final file, so the next call passes the
            // early-return check and retries the incomplete services.
            if (!allSucc) {
                logProgress(0,"存在切换失败的服务,未写入完成标记,请查看日志后重新执行");
                return "存在切换失败的服务,请查看日志后重新执行";
            }
            // 所有服务切换完成，写入最终标记文件
            logProgress(100,"中间件切换完成!");
            // Once written, the final file makes later calls return the completion message at the
            // start.
            XcUtils.writeContent2File(EnvCheck.emonitorRootPath + "exchange" + File.separator + "final", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return "切换完毕";

        } catch (Exception e) {
            // Exceptions are logged with a progress of 0 and their text returned. Per-service
            // results already saved stay for the next attempt.
            logProgress(0,"中间件切换过程抛出异常:" + XcUtils.getExceptionString(e));
            return "中间件切换过程抛出异常:" + XcUtils.getExceptionString(e);
        } finally {
            // The flag is released on every path, including early returns and exceptions, so a
            // failed call does not block later ones.
            switchMiddlewareLock.set(false);
        }
    }

    /**
     * Passes the whole exchange directory to XcUtils.fileBak. Any exception is returned as text
     * instead of being thrown.
     */
    public String clearSwitchFile(){
        try {
            XcUtils.fileBak(EnvCheck.emonitorRootPath + "exchange");
        } catch (Exception e) {
            return "清理出现异常" +XcUtils.getExceptionString(e);
        }

        return "清理成功";
    }

    /**
     * The JSON list of per-service switch results, read by isExchangeCompleted and merged by
     * saveExchangeResult.
     */
    private String getExchangeResultFilePath() {
        return EnvCheck.emonitorRootPath + "exchange" + File.separator + "exchange.result";
    }

    /**
     * Holds "true" once the package export has finished, as read by isExportCompleted.
     */
    private String getExportStatusFilePath() {
        return EnvCheck.emonitorRootPath + "exchange" + File.separator + "export.status";
    }

    /**
     * Merges one result into the exchange file by ip and serverName, creating the directory and
     * file when missing. Only non-null fields overwrite stored ones, so partial records add to
     * earlier steps without erasing them. It is synchronized on this instance, and an IOException
     * gives a level-1 message and false.
     */
    private synchronized boolean saveExchangeResult(MiddlewareExchangeResult exchangeResult) {
        String resultFilePath = getExchangeResultFilePath();
        try {
            File resultFile = new File(resultFilePath);
            if (!resultFile.getParentFile().exists()) {
                resultFile.getParentFile().mkdirs();
            }
            if (!resultFile.exists()) {
                resultFile.createNewFile();
            }

            String result = XcUtils.readContent2String(resultFilePath);
            List<MiddlewareExchangeResult> exchangeResults;
            if (StringUtils.isBlank(result)) {
                exchangeResults = new ArrayList<>();
            } else {
                exchangeResults = JSONUtil.toList(result, MiddlewareExchangeResult.class);
            }

            boolean present = exchangeResults.stream().anyMatch(m -> exchangeResult.getIp().equals(m.getIp()) && exchangeResult.getServerName().equals(m.getServerName()));
            if (present) {
                exchangeResults.stream()
                        .filter(m -> exchangeResult.getIp().equals(m.getIp()) && exchangeResult.getServerName().equals(m.getServerName()))
                        .findFirst()
                        .ifPresent(m -> {
                            if (exchangeResult.getSendResult() != null) {
                                m.setSendResult(exchangeResult.getSendResult());
                            }
                            if (exchangeResult.getInstallResult() != null) {
                                m.setInstallResult(exchangeResult.getInstallResult());
                            }
                            if (exchangeResult.getPortResult() != null) {
                                m.setPortResult(exchangeResult.getPortResult());
                            }
                            if (exchangeResult.getVersionResult() != null) {
                                m.setVersionResult(exchangeResult.getVersionResult());
                            }
                        });
            } else {
                exchangeResults.add(exchangeResult);
            }

            XcUtils.writeContent2File(resultFilePath, JSONUtil.toJsonPrettyStr(exchangeResults));
            return true;
        } catch (IOException e) {
            showMsg("保存中间件切换结果失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
    }

    /**
     * A missing file, a blank file or a read error all mean not completed, so the service is
     * processed again.
     */
    private boolean isExchangeCompleted(String ip, String serverName) {
        String resultFilePath = getExchangeResultFilePath();
        if (!new File(resultFilePath).exists()) {
            return false;
        }

        try {
            String result = XcUtils.readContent2String(resultFilePath);
            if (StringUtils.isBlank(result)) {
                return false;
            }

            List<MiddlewareExchangeResult> exchangeResults = JSONUtil.toList(result, MiddlewareExchangeResult.class);
            return exchangeResults.stream().anyMatch(m ->
                    ip.equals(m.getIp()) && serverName.equals(m.getServerName()) && m.isExchangeSuccess());
        } catch (IOException e) {
            showMsg("读取中间件切换结果失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
    }

    /**
     * Only the text "true", ignoring case and surrounding whitespace, counts as exported. A
     * missing file or a read error gives false, and the export runs again.
     */
    private boolean isExportCompleted() {
        String exportStatusFilePath = getExportStatusFilePath();
        if (!new File(exportStatusFilePath).exists()) {
            return false;
        }
        try {
            String result = XcUtils.readContent2String(exportStatusFilePath);
            return "true".equalsIgnoreCase(result.trim());
        } catch (IOException e) {
            showMsg("读取导出状态失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
    }

    /**
     * A write failure is only messaged, so the switch continues and the next run exports again.
     */
    private void markExportCompleted() {
        String exportStatusFilePath = getExportStatusFilePath();
        try {
            File statusFile = new File(exportStatusFilePath);
            if (!statusFile.getParentFile().exists()) {
                statusFile.getParentFile().mkdirs();
            }
            XcUtils.writeContent2File(exportStatusFilePath, "true");
            showMsg("已标记导出完成", 0);
        } catch (IOException e) {
            showMsg("标记导出完成失败:" + XcUtils.getExceptionString(e), 1);
        }
    }

    /**
     * Deletes the exchange result file when present and ignores the delete outcome. Without the
     * file, isExchangeCompleted reports false for every service.
     */
    private void resetExchangeResult() {
        String resultFilePath = getExchangeResultFilePath();
        File resultFile = new File(resultFilePath);
        if (resultFile.exists()) {
            resultFile.delete();
        }
    }

}
