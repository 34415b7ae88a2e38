/*
 * Prepares a shared attachment disk across a cluster during a migration, in two phases. The first
 * phase, preCheck, only reports on the cluster: the attachment server, its directory, the
 * local.rootPath value held in Nacos and the NFS packages. It changes no fields and sends no
 * WebSocket messages. The second phase, execute, stores the chosen server, path, enabled machines
 * and rootPath in fields, which its step helpers then read. It exports the directory over NFS,
 * mounts it on every other machine and, when needed, links local.rootPath to it. For each machine,
 * a master-monitor host is handled in-process with File checks and /bin/sh commands, and any other
 * host through HttpClient.doPostSecurity to the "e-monitor-robot-e10" agent on that IP.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.UtilShell;

/**
 * 全新环境迁移 - 磁盘共享（仅NFS）
 * 入口：preCheck 预校验 → execute 配置NFS共享
 */
public class DiskShareForNfsData {

    /**
     * Built from the constructor's targetPage and used only by the execute path. A message level
     * of 0 marks progress, 1 marks a failure, and 2 is used once, for the final completion
     * message.
     */
    private MigrationWsUtil wsUtil;
    private MachineInfo attachServer;    // 附件服务器（用户选择，NFS Server）
    private String attachPath;           // 附件路径
    private String localRootPath;        // 从Nacos读取的local.rootPath值
    private List<MachineInfo> allMachines; // 集群所有启用服务器

    /**
     * Nacos dataId and key whose value is the storage root path. That value is compared with the
     * attachment path to decide whether symlinks are needed.
     */
    private static final String DATA_ID_STORAGE = "eteams-storage-service.properties";
    private static final String KEY_LOCAL_ROOT_PATH = "local.rootPath";
    /**
     * An attachment directory passes when at least two of these four child directories exist. Both
     * the preCheck counting and the execute counting apply this threshold.
     */
    private static final String[] REQUIRED_SUBDIRS = {"all_teams", "ecodestatic", "ecodedev", "static"};

    /**
     * Only the messaging helper is set here. attachServer, attachPath, localRootPath and
     * allMachines stay null until execute assigns them, so the step helpers must not run before
     * execute.
     */
    public DiskShareForNfsData(String targetPage) {
        this.wsUtil = new MigrationWsUtil(targetPage);
    }

    // ═══════════════════════════════════════════════════════════
    //  预校验接口
    // ═══════════════════════════════════════════════════════════

    /**
     * 预校验：检查服务器、目录、配置文件、NFS包
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> preCheck(String attachServerId, String attachPath) {
        // Builds a report without changing anything: all values live in local variables, and the
        // parameter attachPath shadows the field. The result carries "status" (1 only if every
        // check passed), an ordered "checks" map and the server, path and rootPath details for
        // display.
        SystemMigrationLogger.info("DiskShareForNfsData.preCheck开始，attachServerId:" + attachServerId + "，attachPath:" + attachPath);
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> checks = new LinkedHashMap<>();
        boolean allPass = true;

        // 1. 校验附件服务器
        MachineInfo server = MachineInfoManager.getInstance().getMachineInfoById(attachServerId);
        // With no server there is nothing to check further, so only status 0 and the single
        // serverExist item come back, without the attachServer, attachPath or localRootPath keys.
        if (server == null) {
            SystemMigrationLogger.info("preCheck失败：附件服务器不存在，machineId:" + attachServerId);
            checks.put("serverExist", buildCheckItem(false, "附件服务器不存在，machineId:" + attachServerId));
            result.put("status", 0);
            result.put("checks", checks);
            return result;
        }
        SystemMigrationLogger.info("preCheck-附件服务器:" + server.getIp() + "（" + server.getMachineName() + "）");
        checks.put("serverExist", buildCheckItem(true, "附件服务器：" + server.getIp() + "（" + server.getMachineName() + "）"));
        result.put("attachServer", buildMachineInfoMap(server));
        result.put("attachPath", attachPath);

        // 2. 校验附件目录
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(server.getId());
        SystemMigrationLogger.info("preCheck-校验附件目录，isMaster:" + isMaster + "，ip:" + server.getIp());
        Map<String, Object> dirCheck;
        // The master monitor host can read the directory with java.io.File directly. Any other
        // host is asked through its agent, and both routes yield a map with pass and msg.
        if (isMaster) {
            File dir = new File(attachPath);
            if (dir.exists() && dir.isDirectory()) {
                dirCheck = countSubDirsForPreCheck(dir);
            } else {
                SystemMigrationLogger.info("preCheck-附件目录不存在或不是目录:" + attachPath);
                dirCheck = new LinkedHashMap<>();
                dirCheck.put("pass", false);
                dirCheck.put("msg", "附件目录不存在或不是目录：" + attachPath);
            }
        } else {
            dirCheck = checkAttachDirectoryRemoteForPreCheck(server.getIp(), attachPath);
        }
        // Every branch above puts a boolean "pass" into dirCheck, so this unboxing cast always
        // finds a value.
        if (!(boolean) dirCheck.get("pass")) {
            allPass = false;
        }
        SystemMigrationLogger.info("preCheck-目录校验结果:" + dirCheck.get("pass") + "，" + dirCheck.get("msg"));
        checks.put("directory", dirCheck);

        // 3. 读取 local.rootPath（通过NacosUtil）
        SystemMigrationLogger.info("preCheck-通过NacosUtil读取local.rootPath，dataId:" + DATA_ID_STORAGE);
        String lrp = readLocalRootPathValue();
        Map<String, Object> propCheck;
        // A null or whitespace-only value counts as missing and fails the check. Otherwise the
        // trimmed value is what is reported and compared.
        if (lrp == null || lrp.trim().isEmpty()) {
            propCheck = buildCheckItem(false, "未读取到local.rootPath配置（dataId:" + DATA_ID_STORAGE + "，key:" + KEY_LOCAL_ROOT_PATH + "）");
            allPass = false;
        } else {
            lrp = lrp.trim();
            propCheck = buildCheckItem(true, "读取成功，" + KEY_LOCAL_ROOT_PATH + "=" + lrp);
            propCheck.put("localRootPath", lrp);
            result.put("localRootPath", lrp);
            // This is a plain String.equals of the raw attachPath against the trimmed rootPath,
            // and the result is only reported to the caller.
            result.put("pathConsistent", attachPath.equals(lrp));
            SystemMigrationLogger.info("preCheck-localRootPath:" + lrp + "，pathConsistent:" + attachPath.equals(lrp));
        }
        SystemMigrationLogger.info("preCheck-配置文件读取结果:" + propCheck.get("pass") + "，" + propCheck.get("msg"));
        checks.put("properties", propCheck);

        // 4. 校验NFS依赖包（单机跳过）
        int machineCount = MachineInfoManager.getInstance().getEnableMachineInfo().size();
        SystemMigrationLogger.info("preCheck-集群机器数:" + machineCount + "，路径一致:" + attachPath.equals(lrp));
        if (machineCount == 1) {
            SystemMigrationLogger.info("preCheck-单机环境，无需NFS共享，跳过NFS包检测");
            checks.put("nfsPackages", buildCheckItem(true, "单机环境，无需NFS共享"));
        } else {
            SystemMigrationLogger.info("preCheck-检测NFS依赖包");
            Map<String, Object> pkgCheck = checkNfsPackagesForPreCheck();
            if (!(boolean) pkgCheck.get("pass")) {
                allPass = false;
            }
            SystemMigrationLogger.info("preCheck-NFS包检测结果:" + pkgCheck.get("pass") + "，" + pkgCheck.get("msg"));
            checks.put("nfsPackages", pkgCheck);
        }

        // Any failed directory, properties or package check turns this into 0. The server check
        // can fail only through the early return above.
        result.put("status", allPass ? 1 : 0);
        result.put("checks", checks);
        SystemMigrationLogger.info("DiskShareForNfsData.preCheck完成，整体结果:" + (allPass ? "通过" : "未通过"));
        return result;
    }

    /**
     * This is the common shape for every preCheck item. Callers add extra keys such as existDirs
     * or detail to the returned map afterwards.
     */
    private Map<String, Object> buildCheckItem(boolean pass, String msg) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("pass", pass);
        item.put("msg", msg);
        return item;
    }

    /**
     * Copies only id, ip and name, so the preCheck result carries no other MachineInfo fields.
     */
    private Map<String, Object> buildMachineInfoMap(MachineInfo m) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", m.getId());
        map.put("ip", m.getIp());
        map.put("name", m.getMachineName());
        return map;
    }

    /**
     * preCheck用：本地统计附件目录（返回pass/msg/existDirs/missingDirs）
     */
    private Map<String, Object> countSubDirsForPreCheck(File parentDir) {
        // Each required name counts only when it exists and is a directory. A plain file named
        // "static" therefore goes into missingDirs.
        SystemMigrationLogger.info("preCheck-本地统计附件目录:" + parentDir.getAbsolutePath());
        List<String> existDirs = new ArrayList<>();
        List<String> missingDirs = new ArrayList<>();
        for (String subDir : REQUIRED_SUBDIRS) {
            File sub = new File(parentDir, subDir);
            if (sub.exists() && sub.isDirectory()) {
                existDirs.add(subDir);
            } else {
                missingDirs.add(subDir);
            }
        }
        // For example, with all_teams and static present, existDirs has 2 entries and the check
        // passes; with only static it has 1 and fails, and the message lists both lists.
        boolean pass = existDirs.size() >= 2;
        SystemMigrationLogger.info("preCheck-目录统计结果:存在" + existDirs + "，缺失" + missingDirs + "，通过:" + pass);
        String msg = pass
                ? "附件目录校验通过，存在" + existDirs.size() + "个关键子目录"
                : "附件目录关键子目录不足（需要至少2个），存在:" + existDirs + "，缺失:" + missingDirs;
        Map<String, Object> item = buildCheckItem(pass, msg);
        item.put("existDirs", existDirs);
        item.put("missingDirs", missingDirs);
        return item;
    }

    /**
     * preCheck用：远程校验附件目录（通过HttpClient调用代理节点）
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> checkAttachDirectoryRemoteForPreCheck(String ip, String attachPath) {
        // Posts the path to the agent's diskShareNfsCheckDir endpoint. Success is judged from the
        // agent's existCount, not from the sizes of the returned lists.
        SystemMigrationLogger.info("preCheck-远程校验附件目录，ip:" + ip + "，path:" + attachPath);
        Map<String, Object> params = new HashMap<>();
        params.put("attachPath", attachPath);
        try {
            String resp = HttpClient.doPostSecurity("diskShareNfsCheckDir", "e-monitor-robot-e10", ip, params, 15000, 10000);
            SystemMigrationLogger.info("preCheck-远程校验附件目录响应:" + resp);
            Map<String, Object> rs = parseAgentRespQuietly(resp);
            // parseAgentRespQuietly always stores status as an int, including 0 for no reply or a
            // parse error, so this cast has a value in every case.
            int status = (int) rs.get("status");
            if (status == 1 && rs.get("data") instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) rs.get("data");
                List<?> existDirs = data.get("existDirs") instanceof List ? (List<?>) data.get("existDirs") : new ArrayList<>();
                List<?> missingDirs = data.get("missingDirs") instanceof List ? (List<?>) data.get("missingDirs") : new ArrayList<>();
                // A missing existCount counts as 0 and fails. The lists fall back to empty when
                // the agent sends something other than a JSON array.
                int existCount = data.get("existCount") != null ? ((Number) data.get("existCount")).intValue() : 0;
                boolean pass = existCount >= 2;
                String msg = pass
                        ? "附件目录校验通过，存在" + existCount + "个关键子目录"
                        : "附件目录关键子目录不足（需要至少2个），存在:" + existDirs + "，缺失:" + missingDirs;
                Map<String, Object> item = buildCheckItem(pass, msg);
                item.put("existDirs", existDirs);
                item.put("missingDirs", missingDirs);
                return item;
            }
            // Reached when the agent reports a status other than 1, or when data is not an object.
            // The agent's msg is passed on.
            return buildCheckItem(false, "远程校验附件目录失败：" + rs.get("msg"));
        } catch (Exception e) {
            // Network or parse exceptions become a failed item instead of ending preCheck, so the
            // remaining checks still run.
            SystemMigrationLogger.info("preCheck-远程校验附件目录异常:" + e.toString());
            return buildCheckItem(false, "远程校验附件目录异常：" + e.toString());
        }
    }

    /**
     * preCheck用：遍历所有服务器检测NFS依赖包
     */
    private Map<String, Object> checkNfsPackagesForPreCheck() {
        // Checks nfs-utils and rpcbind on every enabled machine and records a per-server detail
        // entry. A missing package adds the IP to the list for that package.
        List<Map<String, Object>> detail = new ArrayList<>();
        List<String> missingNfsUtils = new ArrayList<>();
        List<String> missingRpcbind = new ArrayList<>();
        boolean allPass = true;

        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
        // A null machine list is treated as empty, which leaves allPass true and reports "0"
        // servers.
        if (machines == null) {
            machines = new ArrayList<>();
        }
        SystemMigrationLogger.info("preCheck-NFS包检测，共" + machines.size() + "台服务器");
        for (MachineInfo machine : machines) {
            String ip = machine.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine.getId());
            SystemMigrationLogger.info("preCheck-NFS包检测-服务器:" + ip + "，isMaster:" + isMaster);
            Map<String, Boolean> pkgResult;
            // On the master monitor host, rpm is queried in-process. Other hosts are asked through
            // the agent without sending WebSocket messages.
            if (isMaster) {
                pkgResult = new HashMap<>();
                pkgResult.put("nfsUtilsInstalled", checkRpmPackage("nfs-utils"));
                pkgResult.put("rpcbindInstalled", checkRpmPackage("rpcbind"));
            } else {
                pkgResult = checkPackagesRemoteQuiet(ip);
            }
            // A null map, from a failed remote call, or a missing key counts as not installed. So
            // an unreachable server appears in both missing lists.
            boolean hasNfs = pkgResult != null && Boolean.TRUE.equals(pkgResult.get("nfsUtilsInstalled"));
            boolean hasRpc = pkgResult != null && Boolean.TRUE.equals(pkgResult.get("rpcbindInstalled"));
            SystemMigrationLogger.info("preCheck-NFS包检测-" + ip + ": nfs-utils=" + hasNfs + ", rpcbind=" + hasRpc);
            Map<String, Object> serverDetail = new LinkedHashMap<>();
            serverDetail.put("ip", ip);
            serverDetail.put("nfsUtils", hasNfs);
            serverDetail.put("rpcbind", hasRpc);
            detail.add(serverDetail);
            if (!hasNfs) {
                missingNfsUtils.add(ip);
                allPass = false;
            }
            if (!hasRpc) {
                missingRpcbind.add(ip);
                allPass = false;
            }
        }

        String msg;
        if (allPass) {
            msg = "所有" + machines.size() + "台服务器NFS依赖包检测通过";
        } else {
            // Lists only the packages that are actually missing, then always appends the yum
            // install hint. Example: "rpcbind缺失:[h2]；请执行 yum install -y nfs-utils rpcbind".
            StringBuilder sb = new StringBuilder();
            if (!missingNfsUtils.isEmpty()) {
                sb.append("nfs-utils缺失:").append(missingNfsUtils).append("；");
            }
            if (!missingRpcbind.isEmpty()) {
                sb.append("rpcbind缺失:").append(missingRpcbind).append("；");
            }
            sb.append("请执行 yum install -y nfs-utils rpcbind");
            msg = sb.toString();
        }
        Map<String, Object> item = buildCheckItem(allPass, msg);
        item.put("missingNfsUtils", missingNfsUtils);
        item.put("missingRpcbind", missingRpcbind);
        item.put("detail", detail);
        // totalServers is the size of the list that was looped over, so it matches the number of
        // detail entries.
        item.put("totalServers", machines.size());
        return item;
    }

    /**
     * preCheck用：无WS消息版解析（解析失败静默返回，不发WS消息）
     */
    private Map<String, Object> parseAgentRespQuietly(String resp) {
        // Normalises an agent reply into status, msg and data without sending WebSocket messages.
        // An empty reply or a parse exception becomes status 0 with an explanatory msg.
        if (resp == null || resp.trim().isEmpty()) {
            SystemMigrationLogger.info("parseAgentRespQuietly-响应为空");
            return buildResult(0, "代理节点无响应");
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            Map<String, Object> result = new HashMap<>();
            // fastjson's getIntValue returns 0 when "status" is absent, so a reply without a
            // status is treated as a failure by every caller.
            result.put("status", json.getIntValue("status"));
            result.put("msg", json.getString("msg"));
            result.put("data", json.get("data"));
            return result;
        } catch (Exception e) {
            SystemMigrationLogger.info("parseAgentRespQuietly-解析异常:" + e.toString());
            return buildResult(0, "解析响应异常：" + e.toString());
        }
    }

    /**
     * 通过NacosUtil读取 local.rootPath
     */
    private String readLocalRootPathValue() {
        // Returns the raw value from Nacos. Both callers trim it and treat null or blank as
        // missing.
        SystemMigrationLogger.info("通过NacosUtil读取配置，dataId:" + DATA_ID_STORAGE + "，key:" + KEY_LOCAL_ROOT_PATH);
        String value = NacosUtil.getSingleConfigByDataId(DATA_ID_STORAGE, KEY_LOCAL_ROOT_PATH);
        SystemMigrationLogger.info("NacosUtil返回local.rootPath:" + value);
        return value;
    }

    // ═══════════════════════════════════════════════════════════
    //  配置NFS共享 - 主入口
    // ═══════════════════════════════════════════════════════════

    /**
     * execute 入口方法
     */
    public Map<String, Object> execute(String attachServerId, String attachPath) {
        // Runs the steps in order, and any step returning status 0 ends the run with that step's
        // map. Fields are filled first because every later helper reads attachServer, attachPath,
        // allMachines or localRootPath.
        SystemMigrationLogger.info("DiskShareForNfsData.execute开始，attachServerId:" + attachServerId + "，attachPath:" + attachPath);

        // 准备环境：获取所有服务器
        allMachines = getEnabledMachines();
        if (allMachines == null || allMachines.isEmpty()) {
            SystemMigrationLogger.info("execute失败：未找到启用的服务器");
            return buildResult(0, "未找到启用的服务器");
        }
        attachServer = MachineInfoManager.getInstance().getMachineInfoById(attachServerId);
        if (attachServer == null) {
            SystemMigrationLogger.info("execute失败：未找到附件服务器，machineId:" + attachServerId);
            return buildResult(0, "未找到附件服务器，machineId:" + attachServerId);
        }
        // Stored only after the server lookup succeeds. An early failure therefore leaves
        // attachPath as it was before the call.
        this.attachPath = attachPath;

        wsUtil.sendWsMessage("附件服务器：" + attachServer.getIp() + "，附件路径：" + attachPath, 0);
        SystemMigrationLogger.info("execute-附件服务器IP:" + attachServer.getIp());

        // STEP3: 校验附件目录
        wsUtil.sendWsMessage("正在校验附件目录...", 0);
        SystemMigrationLogger.info("execute-STEP3:校验附件目录");
        // Only status 0 stops execute here. The helper has already sent its own failure message,
        // so the map is returned as it is.
        Map<String, Object> checkDirRs = checkAttachDirectory();
        if ((int) checkDirRs.get("status") == 0) {
            SystemMigrationLogger.info("execute-STEP3失败:" + checkDirRs.get("msg"));
            return checkDirRs;
        }
        // A remote reply without a data object leaves existDirs empty, so the progress message
        // then lists no directories.
        Map<String, Object> checkData = (Map<String, Object>) checkDirRs.get("data");
        List<String> existDirs = checkData != null ? (List<String>) checkData.get("existDirs") : new ArrayList<String>();
        wsUtil.sendWsMessage("附件目录校验通过，存在关键子目录：" + String.join(",", existDirs), 0);
        SystemMigrationLogger.info("execute-STEP3通过，存在子目录:" + existDirs);

        // STEP4: 读取 local.rootPath
        wsUtil.sendWsMessage("正在读取local.rootPath配置...", 0);
        SystemMigrationLogger.info("execute-STEP4:读取local.rootPath");
        // Unlike preCheck, a missing rootPath stops execute, because the symlink step below needs
        // this value.
        String lrp = readLocalRootPathValue();
        if (lrp == null || lrp.trim().isEmpty()) {
            String msg = "未读取到local.rootPath配置（dataId:" + DATA_ID_STORAGE + "，key:" + KEY_LOCAL_ROOT_PATH + "）";
            SystemMigrationLogger.info("execute-STEP4失败:" + msg);
            wsUtil.sendWsMessage(msg, 1);
            return buildResult(0, msg);
        }
        this.localRootPath = lrp.trim();
        wsUtil.sendWsMessage("读取到local.rootPath:" + localRootPath, 0);
        SystemMigrationLogger.info("execute-local.rootPath:" + localRootPath);

        // 单机/多机环境判断
        if (allMachines.size() == 1) {
            // 单机环境：直接跳过NFS配置步骤
            wsUtil.sendWsMessage("单机环境，无需NFS共享配置", 0);
            // The single-machine branch skips the package, server and mount steps but still runs
            // the symlink step below.
            SystemMigrationLogger.info("execute-单机环境，跳过NFS配置步骤（STEP5-7）");
        } else {
            // 多机环境：执行NFS包检测 → Server配置 → 客户端挂载
            // STEP5: 检测NFS依赖包
            wsUtil.sendWsMessage("正在检测各服务器NFS依赖包...", 0);
            // Steps 5 to 7 must stay in this order: the packages are needed before the export is
            // configured, and the export must exist before clients mount it.
            SystemMigrationLogger.info("execute-STEP5:检测NFS依赖包");
            Map<String, Object> checkPkgRs = checkNfsPackagesOnAllServers();
            if ((int) checkPkgRs.get("status") == 0) {
                SystemMigrationLogger.info("execute-STEP5失败:" + checkPkgRs.get("msg"));
                return checkPkgRs;
            }
            SystemMigrationLogger.info("execute-STEP5通过");

            // STEP6: 配置NFS Server
            wsUtil.sendWsMessage("正在配置附件服务器NFS Server...", 0);
            SystemMigrationLogger.info("execute-STEP6:配置NFS Server");
            // Local configuration always returns status 1. Only the remote agent route can stop
            // the run at this point.
            Map<String, Object> configServerRs = configureNfsServer();
            if ((int) configServerRs.get("status") == 0) {
                SystemMigrationLogger.info("execute-STEP6失败:" + configServerRs.get("msg"));
                return configServerRs;
            }
            wsUtil.sendWsMessage("附件服务器NFS Server配置完成", 0);
            SystemMigrationLogger.info("execute-STEP6通过");

            // STEP7: 在所有客户端机器上挂载NFS
            wsUtil.sendWsMessage("正在挂载NFS共享到集群其他服务器...", 0);
            SystemMigrationLogger.info("execute-STEP7:挂载NFS客户端");
            // Every client is attempted before a failure is reported, so one bad host does not
            // hide others.
            Map<String, Object> mountRs = mountNfsOnAllClients();
            if ((int) mountRs.get("status") == 0) {
                SystemMigrationLogger.info("execute-STEP7失败:" + mountRs.get("msg"));
                return mountRs;
            }
            SystemMigrationLogger.info("execute-STEP7通过");
        }

        // STEP8: 对比路径，若不同则在所有服务器创建软连接
        wsUtil.sendWsMessage("正在检查是否需要创建软连接...", 0);
        SystemMigrationLogger.info("execute-STEP8:检查软连接，attachPath=" + attachPath + "，localRootPath=" + localRootPath);
        // Compared as File paths, so "/data" and "/data/" count as the same and need no
        // symlinks.
        if (!new File(attachPath).equals(new File(localRootPath))) {
            // Symlink failures are only logged or messaged per server. execute still goes on to
            // report success afterwards.
            createSymlinkOnAllServers();
        } else {
            wsUtil.sendWsMessage("附件路径与local.rootPath一致，无需创建软连接", 0);
            SystemMigrationLogger.info("execute-路径一致，跳过软连接");
        }

        // Level 2 is sent only here, on the success path.
        wsUtil.sendWsMessage("NFS磁盘共享配置完成", 2);
        SystemMigrationLogger.info("DiskShareForNfsData.execute完成");
        return buildResult(1, "NFS磁盘共享配置完成");
    }

    // ═══════════════════════════════════════════════════════════
    //  通用方法
    // ═══════════════════════════════════════════════════════════

    /**
     * 获取所有enable=1的机器信息
     */
    private List<MachineInfo> getEnabledMachines() {
        // Turns a null list from the manager into an empty one, so callers need only test isEmpty.
        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (machines == null) {
            SystemMigrationLogger.info("getEnabledMachines-返回null");
            return new ArrayList<>();
        }
        SystemMigrationLogger.info("获取到enable=1的机器数:" + machines.size());
        return machines;
    }

    // ═══════════════════════════════════════════════════════════
    //  STEP3: 校验附件目录
    // ═══════════════════════════════════════════════════════════

    private Map<String, Object> checkAttachDirectory() {
        // Picks the local or the agent route depending on whether the attachment server is the
        // master monitor host.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(attachServer.getId());
        SystemMigrationLogger.info("校验附件目录，isMaster:" + isMaster + "，ip:" + attachServer.getIp());
        if (isMaster) {
            return checkAttachDirectoryLocal();
        } else {
            return checkAttachDirectoryRemote();
        }
    }

    private Map<String, Object> checkAttachDirectoryLocal() {
        SystemMigrationLogger.info("本地校验附件目录:" + attachPath);
        // A missing path or a regular file fails with status 0 and an error message before any
        // subdirectory is counted.
        File dir = new File(attachPath);
        if (!dir.exists() || !dir.isDirectory()) {
            String msg = "附件目录不存在或不是目录：" + attachPath;
            wsUtil.sendWsMessage(msg, 1);
            SystemMigrationLogger.info("本地校验附件目录失败:" + msg);
            return buildResult(0, msg);
        }
        return countSubDirs(dir);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> checkAttachDirectoryRemote() {
        // Delegates the same check to the agent. Whatever status and data it returns pass through
        // parseAgentResp unchanged.
        SystemMigrationLogger.info("远程校验附件目录，ip:" + attachServer.getIp());
        Map<String, Object> params = new HashMap<>();
        params.put("attachPath", attachPath);
        String resp = HttpClient.doPostSecurity("diskShareNfsCheckDir", "e-monitor-robot-e10", attachServer.getIp(), params, 15000, 10000);
        SystemMigrationLogger.info("远程校验附件目录响应:" + resp);
        return parseAgentResp(resp, "校验附件目录");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> countSubDirs(File parentDir) {
        // Applies the same rule as the preCheck variant but returns an execute-style result. On
        // success, data holds only existDirs; on failure, a level 1 message is sent before status
        // 0 is returned.
        List<String> existDirs = new ArrayList<>();
        List<String> missingDirs = new ArrayList<>();
        for (String subDir : REQUIRED_SUBDIRS) {
            File sub = new File(parentDir, subDir);
            if (sub.exists() && sub.isDirectory()) {
                existDirs.add(subDir);
            } else {
                missingDirs.add(subDir);
            }
        }

        SystemMigrationLogger.info("目录统计: 存在" + existDirs + "，缺失" + missingDirs + "，通过:" + (existDirs.size() >= 2));
        if (existDirs.size() >= 2) {
            Map<String, Object> data = new HashMap<>();
            data.put("existDirs", existDirs);
            return buildResult(1, "附件目录校验通过", data);
        } else {
            String msg = "附件目录关键子目录不足（需要至少2个），存在:" + existDirs + "，缺失:" + missingDirs;
            wsUtil.sendWsMessage(msg, 1);
            return buildResult(0, msg);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  STEP5: 检测NFS依赖包
    // ═══════════════════════════════════════════════════════════

    @SuppressWarnings("unchecked")
    private Map<String, Object> checkNfsPackagesOnAllServers() {
        // Unlike the preCheck variant, this reads the allMachines field set by execute and returns
        // only status and msg, without per-server detail.
        SystemMigrationLogger.info("检测NFS包，共" + allMachines.size() + "台服务器");
        List<String> missingNfsUtils = new ArrayList<>();
        List<String> missingRpcbind = new ArrayList<>();

        for (MachineInfo machine : allMachines) {
            String ip = machine.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine.getId());
            SystemMigrationLogger.info("检测NFS包，ip:" + ip + "，isMaster:" + isMaster);
            Map<String, Boolean> pkgResult;
            if (isMaster) {
                pkgResult = checkPackagesLocal();
            } else {
                pkgResult = checkPackagesRemote(ip);
            }
            // A null map means the agent call failed or returned no data object, so that IP is
            // counted as missing both packages.
            if (pkgResult == null) {
                SystemMigrationLogger.info("NFS包检测" + ip + ": 远程调用失败，全部标记缺失");
                missingNfsUtils.add(ip);
                missingRpcbind.add(ip);
                continue;
            }
            // Both keys are always present in a non-null map from the local and remote helpers, so
            // unboxing here finds a value.
            if (!pkgResult.get("nfsUtilsInstalled")) {
                missingNfsUtils.add(ip);
            }
            if (!pkgResult.get("rpcbindInstalled")) {
                missingRpcbind.add(ip);
            }
        }

        // Passing requires both missing lists to be empty. Otherwise one combined message naming
        // each affected IP per package is sent and returned.
        if (missingNfsUtils.isEmpty() && missingRpcbind.isEmpty()) {
            SystemMigrationLogger.info("所有服务器NFS依赖包检测通过");
            wsUtil.sendWsMessage("所有服务器NFS依赖包检测通过", 0);
            return buildResult(1, "NFS包检测通过");
        }

        StringBuilder sb = new StringBuilder("以下服务器缺少NFS依赖包，请先安装：");
        if (!missingNfsUtils.isEmpty()) {
            sb.append("nfs-utils缺失:").append(missingNfsUtils).append("；");
        }
        if (!missingRpcbind.isEmpty()) {
            sb.append("rpcbind缺失:").append(missingRpcbind).append("；");
        }
        sb.append("安装命令: yum install -y nfs-utils rpcbind");
        String msg = sb.toString();

        wsUtil.sendWsMessage(msg, 1);
        SystemMigrationLogger.info(msg);
        return buildResult(0, msg);
    }

    /**
     * Runs two rpm queries on this host and puts both answers into the same key layout that the
     * remote helpers return.
     */
    private Map<String, Boolean> checkPackagesLocal() {
        boolean hasNfs = checkRpmPackage("nfs-utils");
        boolean hasRpc = checkRpmPackage("rpcbind");
        SystemMigrationLogger.info("本地检测NFS包: nfs-utils=" + hasNfs + ", rpcbind=" + hasRpc);
        Map<String, Boolean> result = new HashMap<>();
        result.put("nfsUtilsInstalled", hasNfs);
        result.put("rpcbindInstalled", hasRpc);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> checkPackagesRemote(String ip) {
        SystemMigrationLogger.info("远程检测NFS包，ip:" + ip);
        // The diskShareNfsCheckPackages call takes no parameters. The agent inspects its own host.
        String resp = HttpClient.doPostSecurity("diskShareNfsCheckPackages", "e-monitor-robot-e10", ip, new HashMap<>(), 15000, 10000);
        SystemMigrationLogger.info("远程检测NFS包响应:" + resp);
        Map<String, Object> rs = parseAgentResp(resp, "检测NFS包");
        // A data object is used even when the agent's status is not 1. Only a reply without a data
        // object gives null.
        Object data = rs.get("data");
        if (data instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Map<String, Boolean> result = new HashMap<>();
            result.put("nfsUtilsInstalled", Boolean.TRUE.equals(dataMap.get("nfsUtilsInstalled")));
            result.put("rpcbindInstalled", Boolean.TRUE.equals(dataMap.get("rpcbindInstalled")));
            SystemMigrationLogger.info("远程检测NFS包解析结果:" + result);
            return result;
        }
        SystemMigrationLogger.info("远程检测NFS包失败，data为空");
        return null;
    }

    /**
     * 无WS消息版远程检测NFS依赖包（供preCheck使用）
     */
    @SuppressWarnings("unchecked")
    private Map<String, Boolean> checkPackagesRemoteQuiet(String ip) {
        // Same as the checked version but uses the quiet parser, so preCheck sends no WebSocket
        // messages on failure.
        SystemMigrationLogger.info("preCheck-远程检测NFS包，ip:" + ip);
        String resp = HttpClient.doPostSecurity("diskShareNfsCheckPackages", "e-monitor-robot-e10", ip, new HashMap<>(), 15000, 10000);
        SystemMigrationLogger.info("preCheck-远程检测NFS包响应:" + resp);
        Map<String, Object> rs = parseAgentRespQuietly(resp);
        Object data = rs.get("data");
        if (data instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Map<String, Boolean> result = new HashMap<>();
            result.put("nfsUtilsInstalled", Boolean.TRUE.equals(dataMap.get("nfsUtilsInstalled")));
            result.put("rpcbindInstalled", Boolean.TRUE.equals(dataMap.get("rpcbindInstalled")));
            SystemMigrationLogger.info("preCheck-远程检测NFS包解析结果:" + result);
            return result;
        }
        SystemMigrationLogger.info("preCheck-远程检测NFS包失败，data为空");
        return null;
    }

    /**
     * 本地检测单个RPM包是否已安装
     */
    private boolean checkRpmPackage(String packageName) {
        // Runs "rpm -qa | grep <name>" through /bin/sh. Any non-blank output counts as installed,
        // since grep matches any package line containing the name.
        List<String> cmds = new ArrayList<>();
        cmds.add("/bin/sh");
        cmds.add("-c");
        cmds.add("rpm -qa | grep " + packageName);
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 15000L, "checkPkg_" + packageName);
        // A null result from the shell helper, for example on timeout, counts as not installed.
        boolean installed = result != null && result.trim().length() > 0;
        SystemMigrationLogger.info("检测包" + packageName + ": " + (installed ? "已安装" : "未安装"));
        return installed;
    }

    // ═══════════════════════════════════════════════════════════
    //  STEP6: 配置NFS Server
    // ═══════════════════════════════════════════════════════════

    private Map<String, Object> configureNfsServer() {
        // Chooses between local shell commands and the agent call by the same master-monitor test
        // used for the directory check.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(attachServer.getId());
        SystemMigrationLogger.info("配置NFS Server，isMaster:" + isMaster + "，ip:" + attachServer.getIp());
        if (isMaster) {
            return configureNfsServerLocal();
        } else {
            return configureNfsServerRemote();
        }
    }

    /**
     * 本地配置NFS Server
     * 执行顺序：mkdir → 写/etc/exports → exportfs -rv → 启动rpcbind/nfs-server → showmount验证
     */
    private Map<String, Object> configureNfsServerLocal() {
        // The return values of mkdir, exportfs and systemctl are only logged. The outcome is
        // decided solely by the showmount output at the end.
        SystemMigrationLogger.info("本地配置NFS Server，attachPath:" + attachPath);

        // 1. 确保附件目录存在
        List<String> cmdMkdir = Arrays.asList("/bin/sh", "-c", "mkdir -p " + shellQuote(attachPath));
        UtilShell.getInstance().doLinuxShell(cmdMkdir, null, "\n", 10000L, "mkdirAttachPath");
        SystemMigrationLogger.info("NFS Server-确保附件目录存在完成");

        // 2. 写入 /etc/exports
        String exportLine = buildExportLine(attachPath);
        // The search is by the path text alone, so any existing /etc/exports line containing
        // attachPath prevents a second append, which keeps reruns from duplicating entries.
        boolean alreadyConfigured = checkLineInFile("/etc/exports", attachPath);
        if (!alreadyConfigured) {
            // The line is single-quoted as a whole before echo, so the parentheses and commas in
            // the export options reach the file literally.
            List<String> cmdExport = Arrays.asList("/bin/sh", "-c", "echo " + shellQuote(exportLine) + " >> /etc/exports");
            UtilShell.getInstance().doLinuxShell(cmdExport, null, "\n", 10000L, "appendExports");
            SystemMigrationLogger.info("已写入/etc/exports:" + exportLine);
        } else {
            SystemMigrationLogger.info("/etc/exports已存在该路径配置，跳过");
        }

        // 3. 执行 exportfs -rv 生效
        List<String> cmdExportfs = Arrays.asList("/bin/sh", "-c", "exportfs -rv");
        // exportfs -rv re-reads /etc/exports, which makes the newly appended line take effect.
        String exportfsRs = UtilShell.getInstance().doLinuxShell(cmdExportfs, null, "\n", 30000L, "exportfs");
        SystemMigrationLogger.info("exportfs -rv结果:" + exportfsRs);

        // 4. 启动 rpcbind 和 nfs-server
        List<String> cmdService = Arrays.asList("/bin/sh", "-c",
                "systemctl enable rpcbind 2>/dev/null; systemctl start rpcbind 2>/dev/null; " +
                "systemctl enable nfs-server 2>/dev/null; systemctl start nfs-server 2>/dev/null");
        // Each systemctl error is discarded and the commands are separated by ";", so one failing
        // service command does not stop the rest.
        UtilShell.getInstance().doLinuxShell(cmdService, null, "\n", 30000L, "startNfsServices");
        SystemMigrationLogger.info("NFS Server-服务启动完成");

        // 5. 验证 showmount -e
        List<String> cmdShowmount = Arrays.asList("/bin/sh", "-c", "showmount -e localhost 2>/dev/null");
        String showRs = UtilShell.getInstance().doLinuxShell(cmdShowmount, null, "\n", 15000L, "showmount");
        SystemMigrationLogger.info("showmount -e结果:" + showRs);

        // Success is inferred when the path appears anywhere in the showmount -e localhost output.
        // A null or non-matching output still yields status 1, only with a message asking for
        // manual verification.
        if (showRs != null && showRs.contains(attachPath)) {
            SystemMigrationLogger.info("NFS Server配置成功，showmount已验证");
            return buildResult(1, "NFS Server配置成功");
        } else {
            SystemMigrationLogger.info("NFS Server配置完成，但showmount未确认，请手动验证");
            // showmount未确认时不作为失败
            return buildResult(1, "NFS Server配置完成（showmount未确认，请手动验证）");
        }
    }

    /**
     * 远程配置NFS Server：调用代理接口 diskShareNfsConfigServer
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> configureNfsServerRemote() {
        // The agent receives the path plus a comma-joined list of every non-null enabled IP, which
        // includes the attachment server's own IP.
        SystemMigrationLogger.info("远程配置NFS Server，ip:" + attachServer.getIp());
        Map<String, Object> params = new HashMap<>();
        params.put("attachPath", attachPath);
        params.put("clientIps", allMachines.stream().map(MachineInfo::getIp).filter(ip -> ip != null).collect(Collectors.joining(",")));
        String resp = HttpClient.doPostSecurity("diskShareNfsConfigServer", "e-monitor-robot-e10", attachServer.getIp(), params, 60000, 15000);
        SystemMigrationLogger.info("远程配置NFS Server响应:" + resp);
        return parseAgentResp(resp, "配置NFS Server");
    }

    // ═══════════════════════════════════════════════════════════
    //  STEP7: 挂载NFS客户端
    // ═══════════════════════════════════════════════════════════

    private Map<String, Object> mountNfsOnAllClients() {
        // Every client mounts the export from this server IP at the same path it has on the
        // server.
        String serverIp = attachServer.getIp();
        List<String> failedIps = new ArrayList<>();
        // Assumes the attachment server is among allMachines. The count is only logged.
        int clientCount = allMachines.size() - 1;
        SystemMigrationLogger.info("开始挂载NFS客户端，NFS Server IP:" + serverIp + "，客户端数:" + clientCount);

        for (MachineInfo machine : allMachines) {
            // 跳过附件服务器本身
            if (machine.getId().equals(attachServer.getId())) {
                SystemMigrationLogger.info("跳过附件服务器自身:" + machine.getIp());
                continue;
            }
            String ip = machine.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine.getId());
            wsUtil.sendWsMessage("正在挂载NFS到服务器:" + ip, 0);
            SystemMigrationLogger.info("挂载NFS到:" + ip + "，isMaster:" + isMaster);

            boolean success;
            // When the master monitor host is a client, it mounts directly. Any other client is
            // asked through its agent.
            if (isMaster) {
                success = mountNfsClientLocal(serverIp);
            } else {
                success = mountNfsClientRemote(ip, serverIp);
            }

            if (!success) {
                failedIps.add(ip);
                SystemMigrationLogger.info("NFS挂载失败:" + ip);
            }
        }

        // Any failure makes the whole step return status 0, with every failed IP in the message.
        if (!failedIps.isEmpty()) {
            String msg = "部分服务器NFS挂载失败:" + failedIps;
            wsUtil.sendWsMessage(msg, 1);
            SystemMigrationLogger.info(msg);
            return buildResult(0, msg);
        }
        SystemMigrationLogger.info("所有客户端NFS挂载成功");
        return buildResult(1, "所有客户端NFS挂载成功");
    }

    /**
     * 本地执行NFS客户端挂载
     * mkdir → mount（若未挂载） → 写/etc/fstab（若无记录）
     */
    private boolean mountNfsClientLocal(String serverIp) {
        // Order matters: the mount point must exist before mount, and the fstab line is written
        // only after a verified or existing mount. A failed verification returns false before
        // fstab is touched.
        SystemMigrationLogger.info("本地挂载NFS，serverIp:" + serverIp + "，mountPath:" + attachPath);
        // 1. 创建挂载点目录
        List<String> cmdMkdir = Arrays.asList("/bin/sh", "-c", "mkdir -p " + shellQuote(attachPath));
        // mkdir -p succeeds even when the directory already exists, so rerunning this is harmless
        // to the mount point.
        UtilShell.getInstance().doLinuxShell(cmdMkdir, null, "\n", 10000L, "mkdirMountPoint");

        // 2. 检查是否已挂载
        List<String> cmdCheck = Arrays.asList("/bin/sh", "-c", "mount | grep " + shellQuote(attachPath));
        // grep pre-filters the output of mount; the exact " on <path> type nfs" test below does
        // the real match.
        String checkRs = UtilShell.getInstance().doLinuxShell(cmdCheck, null, "\n", 10000L, "checkMount");

        // Only an NFS mount on exactly attachPath counts as already mounted, and then mount is skipped.
        if (checkRs != null && checkRs.contains(" on " + attachPath + " type nfs")) {
            SystemMigrationLogger.info("本机已挂载该路径，跳过mount");
        } else {
            // 3. 执行 mount
            List<String> cmdMount = Arrays.asList("/bin/sh", "-c",
                    "mount -t nfs " + shellQuote(serverIp + ":" + attachPath) + " " + shellQuote(attachPath));
            // Mounts the exported directory onto the same local path. The raw output is only
            // logged, and success is judged by the verification that follows.
            String mountRs = UtilShell.getInstance().doLinuxShell(cmdMount, null, "\n", 15000L, "mountNfs");
            SystemMigrationLogger.info("mount结果:" + mountRs);

            // 4. 验证挂载
            List<String> cmdVerify = Arrays.asList("/bin/sh", "-c", "mount | grep " + shellQuote(attachPath));
            String verifyRs = UtilShell.getInstance().doLinuxShell(cmdVerify, null, "\n", 10000L, "verifyMount");
            // A standard mount line such as "h:/data on /data type nfs4 (rw,...)" passes, because
            // "type nfs4" begins with "type nfs". A mount on /data/sub does not pass.
            if (verifyRs == null || !verifyRs.contains(" on " + attachPath + " type nfs")) {
                SystemMigrationLogger.info("本机NFS挂载验证失败");
                return false;
            }
        }

        // 5. 写入 /etc/fstab（若无记录）
        String fstabLine = serverIp + ":" + attachPath + " " + attachPath + " nfs defaults 0 0";
        // Any existing fstab line containing the path text prevents the append, so repeated runs
        // add at most one entry.
        boolean inFstab = checkLineInFile("/etc/fstab", attachPath);
        if (!inFstab) {
            // The written line has the form "<serverIp>:<path> <path> nfs defaults 0 0", so the
            // mount is restored at boot.
            List<String> cmdFstab = Arrays.asList("/bin/sh", "-c", "echo " + shellQuote(fstabLine) + " >> /etc/fstab");
            UtilShell.getInstance().doLinuxShell(cmdFstab, null, "\n", 10000L, "appendFstab");
            SystemMigrationLogger.info("已写入/etc/fstab:" + fstabLine);
        } else {
            SystemMigrationLogger.info("/etc/fstab已存在该挂载配置，跳过");
        }
        return true;
    }

    /**
     * 远程执行NFS客户端挂载：调用代理接口 diskShareNfsMountClient
     */
    private boolean mountNfsClientRemote(String ip, String serverIp) {
        // Sends the server IP and path to the agent's diskShareNfsMountClient endpoint.
        SystemMigrationLogger.info("远程挂载NFS，clientIp:" + ip + "，serverIp:" + serverIp + "，path:" + attachPath);
        Map<String, Object> params = new HashMap<>();
        params.put("serverIp", serverIp);
        params.put("attachPath", attachPath);
        String resp = HttpClient.doPostSecurity("diskShareNfsMountClient", "e-monitor-robot-e10", ip, params, 30000, 15000);
        SystemMigrationLogger.info("远程挂载NFS响应:" + resp);
        Map<String, Object> rs = parseAgentResp(resp, "mount NFS客户端");
        // Only agent status 1 counts as mounted. No reply or a parse error gives 0 and marks this
        // client as failed.
        return (int) rs.get("status") == 1;
    }

    // ═══════════════════════════════════════════════════════════
    //  STEP8: 创建软连接
    // ═══════════════════════════════════════════════════════════

    private void createSymlinkOnAllServers() {
        // Runs on every enabled machine, including the attachment server, because each one has its
        // own local.rootPath that must point at the shared directory.
        wsUtil.sendWsMessage("附件路径(" + attachPath + ")与local.rootPath(" + localRootPath + ")不一致，创建软连接", 0);
        SystemMigrationLogger.info("开始创建软连接，attachPath:" + attachPath + "，localRootPath:" + localRootPath);
        for (MachineInfo machine : allMachines) {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine.getId());
            String ip = machine.getIp();
            // Exceptions are caught per server and only logged, so the remaining servers still get
            // their links.
            try {
                SystemMigrationLogger.info("创建软连接-服务器:" + ip + "，isMaster:" + isMaster);
                if (isMaster) {
                    createSymlinkLocal();
                } else {
                    createSymlinkRemote(ip);
                }
            } catch (Exception e) {
                SystemMigrationLogger.info("创建软连接失败，ip:" + ip + "，异常:" + e.toString());
            }
        }
    }

    private void createSymlinkLocal() {
        SystemMigrationLogger.info("本地创建软连接:" + localRootPath + " -> " + attachPath);
        File targetFile = new File(localRootPath);
        // A relative rootPath with no parent component gives null here, and parent creation is
        // then skipped.
        File parentDir = targetFile.getParentFile();

        // 1. 确保父目录存在
        if (parentDir != null && !parentDir.exists()) {
            // mkdir -p creates every missing ancestor, so ln -s below has a directory in which to
            // place the link.
            List<String> cmdMkdir = Arrays.asList("/bin/sh", "-c", "mkdir -p " + shellQuote(parentDir.getAbsolutePath()));
            UtilShell.getInstance().doLinuxShell(cmdMkdir, null, "\n", 10000L, "mkdirSymlinkParent");
            SystemMigrationLogger.info("创建父目录:" + parentDir.getAbsolutePath());
        }

        // 2. 若目标路径已存在，先备份（mv到带时间戳的备份路径）
        if (targetFile.exists()) {
            // An existing file, directory or link is renamed rather than deleted. For example,
            // /opt/storage becomes /opt/storage_bak_<millis> before the new link is created.
            String bakPath = localRootPath + "_bak_" + System.currentTimeMillis();
            List<String> cmdMv = Arrays.asList("/bin/sh", "-c", "mv " + shellQuote(localRootPath) + " " + shellQuote(bakPath));
            UtilShell.getInstance().doLinuxShell(cmdMv, null, "\n", 10000L, "mvOldTarget");
            SystemMigrationLogger.info("原路径已备份:" + bakPath);
        }

        // 3. 执行 ln -s
        List<String> cmdLn = Arrays.asList("/bin/sh", "-c", "ln -s " + shellQuote(attachPath) + " " + shellQuote(localRootPath));
        // Creates localRootPath as a link pointing to attachPath, so anything addressing the
        // rootPath reaches the shared directory.
        UtilShell.getInstance().doLinuxShell(cmdLn, null, "\n", 10000L, "createSymlink");
        SystemMigrationLogger.info("主节点软连接创建完成:" + localRootPath + " -> " + attachPath);
    }

    /**
     * The agent receives both paths. The parsed reply is not used further; a failure shows only as
     * the error message that parseAgentResp sends.
     */
    private void createSymlinkRemote(String ip) {
        SystemMigrationLogger.info("远程创建软连接，ip:" + ip + "，target:" + localRootPath + "，source:" + attachPath);
        Map<String, Object> params = new HashMap<>();
        params.put("attachPath", attachPath);
        params.put("localRootPath", localRootPath);
        String resp = HttpClient.doPostSecurity("diskShareNfsCreateSymlink", "e-monitor-robot-e10", ip, params, 15000, 10000);
        SystemMigrationLogger.info("远程创建软连接响应:" + resp);
        // The returned map is discarded, so a failure here never changes what execute returns.
        parseAgentResp(resp, "创建软连接");
    }

    // ═══════════════════════════════════════════════════════════
    //  辅助方法
    // ═══════════════════════════════════════════════════════════

    /**
     * 检查文件中是否包含关键字
     */
    private boolean checkLineInFile(String filePath, String keyword) {
        // Prints the file and greps for the keyword as a fixed single-quoted argument. Errors from
        // cat, such as a missing file, are discarded, which yields no output and so false.
        List<String> cmds = Arrays.asList("/bin/sh", "-c", "cat " + shellQuote(filePath) + " 2>/dev/null | grep " + shellQuote(keyword));
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10000L, "checkLineInFile");
        // A null result or whitespace-only output counts as not found.
        boolean found = result != null && result.trim().length() > 0;
        SystemMigrationLogger.info("检查文件行，文件:" + filePath + "，关键字:" + keyword + "，结果:" + (found ? "找到" : "未找到"));
        return found;
    }

    /**
     * 生成/etc/exports配置行：仅向集群内启用的服务器共享
     */
    private String buildExportLine(String path) {
        // Builds one line granting each distinct enabled IP rw,sync,no_root_squash. For example,
        // path /data with hosts h1, h2, h1 gives "/data h1(rw,sync,no_root_squash)
        // h2(rw,sync,no_root_squash)".
        StringBuilder sb = new StringBuilder(path);
        for (MachineInfo machine : allMachines) {
            String ip = machine.getIp();
            // The " <ip>(" search skips repeats without confusing prefixes: " h1(" does not match
            // inside " h11(". Null and blank IPs are left out.
            if (ip != null && !ip.trim().isEmpty() && sb.indexOf(" " + ip.trim() + "(") < 0) {
                sb.append(" ").append(ip.trim()).append("(rw,sync,no_root_squash)");
            }
        }
        return sb.toString();
    }

    /**
     * 用单引号包裹参数，供 /bin/sh -c 安全拼接
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\''. For example,
        // a'b becomes 'a'\''b'. A null value becomes the quoted text "null" because of
        // String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * 解析代理节点响应（含WS错误消息）
     */
    private Map<String, Object> parseAgentResp(String resp, String operation) {
        // Same normalisation as the quiet parser, but it also sends a level 1 message naming the
        // operation whenever the reply is empty, unparsable or has a status other than 1.
        if (resp == null || resp.trim().isEmpty()) {
            String msg = operation + "失败：代理节点无响应";
            wsUtil.sendWsMessage(msg, 1);
            SystemMigrationLogger.info(msg);
            return buildResult(0, msg);
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            int status = json.getIntValue("status");
            String msg = json.getString("msg");
            Object data = json.get("data");
            // A non-1 status is still returned with the agent's msg and data. The caller decides
            // how to react to it.
            if (status != 1) {
                wsUtil.sendWsMessage(operation + "失败：" + msg, 1);
                SystemMigrationLogger.info(operation + "失败，status:" + status + "，msg:" + msg);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("status", status);
            result.put("msg", msg);
            result.put("data", data);
            return result;
        } catch (Exception e) {
            // Malformed JSON becomes status 0 with the exception text, so callers never see the
            // exception.
            String msg = operation + "失败：解析响应异常，" + e.toString();
            wsUtil.sendWsMessage(msg, 1);
            SystemMigrationLogger.info(msg);
            return buildResult(0, msg);
        }
    }

    /**
     * 构建统一结果Map
     */
    private Map<String, Object> buildResult(int status, String msg) {
        // Returns a map without a "data" key, which callers read as null.
        return buildResult(status, msg, null);
    }

    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        // A null data value is never stored, so "data" is present only when a payload exists.
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}
