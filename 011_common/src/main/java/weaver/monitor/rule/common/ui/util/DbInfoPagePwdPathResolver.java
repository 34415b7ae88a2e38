/*
 * Builds the rows for the info-collection page's password dialog. Each row names the config file
 * and key that hold the datasource password of one service or of the common database. resolve
 * passes each server record through resolveOneRow, optionally adds the common-database row, then
 * drops duplicates and keeps the first occurrence. For each row, locateService finds the install
 * directory and machine, and readRawValue reads the raw value: from a local or remote file when
 * standalone, or from a Nacos-backed file otherwise. If that value is an environment placeholder,
 * the row is redirected to weaver-env.properties and the placeholder's key.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 信息采集页密码弹窗：解析各服务及公共库的数据库密码所在配置路径与 key。
 * 单机从安装路径下的配置文件读取，非单机从 nacos 配置读取。
 */
public class DbInfoPagePwdPathResolver {

    private static final Logger logger = LogManager.getLogger(DbInfoPagePwdPathResolver.class);
    /**
     * Appended to an install path and then normalized, so a doubled slash is harmless: "/opt/e10/"
     * plus this plus "weaver.properties" becomes
     * "/opt/e10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver.properties" on a
     * '/' separator system.
     */
    private static final String CONFIG_CENTER_REL = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
    private static final String ENV_PROP = "weaver-env.properties";

    /**
     * Callers pass this result to resolve as standAlone; true means passwords are read from files
     * under each service's install path instead of Nacos.
     */
    public boolean isStandAlone() {
        return NacosService.useLocalConfig();
    }

    /**
     * 主入口：解析「各服务 + 公共库」密码路径。
     * 单行解析失败只记日志并跳过该行。
     */
    public List<PwdPathRow> resolve(String dbName, List<UpServerInfo> servers, boolean isCommonDb, boolean standAlone) {
        List<PwdPathRow> rows = new ArrayList<PwdPathRow>();
        // Fetched once and shared by every row; on failure it is the empty string, which turns off
        // the im secret check and leaves the install lookup with an empty task id.
        String taskId = safeSuccessTaskId();

        // With a null list, only the common-database row (if requested) can be produced.
        if (servers != null) {
            for (UpServerInfo usi : servers) {
                try {
                    PwdPathRow row = resolveOneRow(usi, taskId, standAlone);
                    // A null row means the record was skipped on purpose (blank name, no dataId,
                    // or no install path when standalone), so nothing is logged for it.
                    if (row != null) rows.add(row);
                } catch (Exception e) {
                    logger.error("解析服务" + (usi == null ? null : usi.getServerName()) + "密码路径失败", e);
                }
            }
        }

        if (isCommonDb) {
            try {
                PwdPathRow row = resolveCommonDbRow(taskId, standAlone);
                if (row != null) rows.add(row);
            } catch (Exception e) {
                logger.error("解析公共库" + dbName + "密码路径失败", e);
            }
        }

        //按 (serverName, ip, path, key) 去重，保持首次出现顺序。
        Map<String, PwdPathRow> dedup = new LinkedHashMap<String, PwdPathRow>();
        for (PwdPathRow r : rows) {
            // dataId is not in the key, so two rows that differ only in dataId collapse into the
            // earlier one.
            dedup.putIfAbsent(r.dedupKey(), r);
        }
        return new ArrayList<PwdPathRow>(dedup.values());
    }

    /* ---------------- 服务 ---------------- */

    private PwdPathRow resolveOneRow(UpServerInfo usi, String taskId, boolean standAlone) {
        if (usi == null || Util.isBlank(usi.getServerName())) return null;
        String serverName = usi.getServerName();
        String dataId = Util.null2String(usi.getDataId(), "");
        String baseKey = "spring.datasource.password";

        if (Util.isBlank(dataId)) return null;

        // im 的 useSecret 取目录用 E10；其它服务目录就是自己。
        String dirServerName = serverName;
        // Only for weaver-im with secrets enabled; locateService then looks up the E10 directory
        // and, because the names differ, ignores this record's own install path and machine.
        if ("weaver-im".equals(serverName) && isImUseSecret(taskId)) {
            dirServerName = "E10";
        }

        SvcLoc loc = locateService(dirServerName, taskId, usi);

        // Standalone reads need an install path to build the file path; in Nacos mode the location
        // may stay empty because reads go through Nacos.
        if (standAlone && (loc == null || Util.isBlank(loc.installPath))) return null;

        //多个 dataId 依次读取，取第一个读到值的作为生效 dataId；
        //im 读不到 baseKey 时再尝试带 weaver-im. 前缀的 key。
        final boolean isIm = "weaver-im".equals(serverName);
        final String imPrefixedKey = "weaver-im.spring.datasource.password";
        // Example: dataId "a.properties, b.properties" is split and trimmed, and the first entry
        // with a non-blank value wins; if neither yields a value, activeDataId stays
        // "a.properties", readValue stays null and the key stays baseKey.
        String[] dataIdArr = dataId.split(",");
        String activeDataId = dataIdArr[0].trim();
        String readValue = null;
        String activeKey = baseKey;
        for (String currDataId : dataIdArr) {
            currDataId = currDataId.trim();
            if (Util.isBlank(currDataId)) continue;
            String v = readRawValue(loc, currDataId, baseKey, standAlone);
            if (Util.isBlank(v) && isIm) {
                // The prefixed key is tried for the same dataId before moving to the next one, and
                // activeKey changes only when this fallback actually returned a value.
                v = readRawValue(loc, currDataId, imPrefixedKey, standAlone);
                if (Util.isNotBlank(v)) {
                    activeKey = imPrefixedKey;
                }
            }
            if (Util.isNotBlank(v)) {
                activeDataId = currDataId;
                readValue = v;
                break;
            }
        }

        String finalPath;
        String finalKey = activeKey;
        if (standAlone) {
            // The path is built even when no value was read, so the row still points at the first
            // dataId's file.
            finalPath = normalizePath(loc.installPath + CONFIG_CENTER_REL + activeDataId);
            try {
                // A placeholder value moves the row to weaver-env.properties in the same
                // config-center directory, with the key taken from the placeholder; a blank
                // extracted key leaves path and key as derived, and any exception keeps them too.
                if (NacosUtil.isEnvValue(readValue)) {
                    String envKey = NacosUtil.getEnvKey(readValue);
                    if (Util.isNotBlank(envKey)) {
                        finalPath = normalizePath(loc.installPath + CONFIG_CENTER_REL + ENV_PROP);
                        finalKey = envKey;
                    }
                }
            } catch (Exception e) {
                logger.warn("解析服务" + serverName + "占位符失败，保持已推导路径：" + finalPath + " key=" + activeKey, e);
            }
        } else {
            // In Nacos mode the path shown is only the dataId, not a filesystem location.
            finalPath = activeDataId;
            //非独立：路径只展示配置文件名。
            try {
                if (NacosUtil.isEnvValue(readValue)) {
                    String envKey = NacosUtil.getEnvKey(readValue);
                    if (Util.isNotBlank(envKey)) {
                        finalPath = ENV_PROP;
                        finalKey = envKey;
                    }
                }
            } catch (Exception e) {
                logger.warn("解析服务" + serverName + "占位符失败，保持文件名：" + finalPath + " key=" + activeKey, e);
            }
        }

        PwdPathRow row = new PwdPathRow();
        row.serverName = serverName;
        // Standalone rows show the machine that holds the file ("-" when unknown); Nacos rows show
        // the Nacos address, because the config lives there.
        row.ip = standAlone ? Util.null2String(loc.ip, "-") : safeNacosAddr();
        row.dataId = activeDataId;
        row.path = finalPath;
        row.key = finalKey;
        return row;
    }

    /* ---------------- 公共库 ---------------- */

    /**
     * 公共库固定读 E10 的 weaver.properties，key 为 commondb.spring.datasource.password。
     */
    private PwdPathRow resolveCommonDbRow(String taskId, boolean standAlone) {
        String dataId = "weaver.properties";
        String baseKey = "commondb.spring.datasource.password";

        // A null record forces locateService to take install path and machine from the
        // micro-server query under the task id.
        SvcLoc loc = locateService("E10", taskId, null);

        if (standAlone && (loc == null || Util.isBlank(loc.installPath))) return null;

        String finalPath;
        String finalKey = baseKey;
        // Unlike the service rows, there is a single fixed dataId and key with no fallback loop.
        String readValue = readRawValue(loc, dataId, baseKey, standAlone);

        if (standAlone) {
            finalPath = normalizePath(loc.installPath + CONFIG_CENTER_REL + dataId);
            try {
                if (NacosUtil.isEnvValue(readValue)) {
                    String envKey = NacosUtil.getEnvKey(readValue);
                    if (Util.isNotBlank(envKey)) {
                        finalPath = normalizePath(loc.installPath + CONFIG_CENTER_REL + ENV_PROP);
                        finalKey = envKey;
                    }
                }
            } catch (Exception e) {
                logger.warn("解析公共库占位符失败，保持已推导路径：" + finalPath + " key=" + baseKey, e);
            }
        } else {
            finalPath = dataId;
            // 非独立：与服务 dataId 分支一致，路径只展示配置文件名。
            try {
                if (NacosUtil.isEnvValue(readValue)) {
                    String envKey = NacosUtil.getEnvKey(readValue);
                    if (Util.isNotBlank(envKey)) {
                        finalPath = ENV_PROP;
                        finalKey = envKey;
                    }
                }
            } catch (Exception e) {
                logger.warn("解析公共库占位符失败，保持文件名：" + finalPath + " key=" + baseKey, e);
            }
        }

        PwdPathRow row = new PwdPathRow();
        row.serverName = "公共库";
        row.ip = standAlone ? Util.null2String(loc.ip, "-") : safeNacosAddr();
        row.dataId = dataId;
        row.path = finalPath;
        row.key = finalKey;
        return row;
    }

    /* ---------------- 配置值读取 ---------------- */

    private String readRawValue(SvcLoc loc, String dataId, String key, boolean standAlone) {
        // Blank arguments and every read failure come back as null, which callers treat the same
        // as an absent value.
        if (Util.isBlank(dataId) || Util.isBlank(key)) return null;
        try {
            if (standAlone) {
                String path = normalizePath(loc.installPath + CONFIG_CENTER_REL + dataId);
                return readProp(loc, path, key);
            } else {
                // The value returned for the DEFAULT_GROUP dataId is used as a file path and then
                // read like a properties file; a blank result means no value.
                String filePath = NacosUtil.getProp("DEFAULT_GROUP", dataId);
                if (Util.isBlank(filePath)) return null;
                return PropUtil.getProperties(filePath, key);
            }
        } catch (Exception e) {
            logger.warn("读取配置原始值失败，dataId=" + dataId + " key=" + key, e);
            return null;
        }
    }

    /**
     * 从 server_info 取 nacos 地址，取不到再回退 getNacosAddr。
     */
    private String safeNacosAddr() {
        try {
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> list = usim.getServerInfosByServerName("nacos");
            if (list != null && !list.isEmpty()) {
                UpServerInfo nacos = list.get(0);
                String ip = (nacos.getMachineInfo() != null) ? nacos.getMachineInfo().getIp() : "";
                String port = nacos.getServerPort();
                if (Util.isNotBlank(ip) && Util.isNotBlank(port)) {
                    return "http://" + ip + ":" + port + "/nacos";
                }
            }
        } catch (Exception e) {
            logger.warn("从server_info取nacos地址失败，回退getNacosAddr", e);
        }
        try {
            String addr = NacosUtil.getNacosAddr();
            // The last fallback is "-", so the ip column is never blank in Nacos mode.
            return Util.isNotBlank(addr) ? addr : "-";
        } catch (Exception e) {
            logger.warn("获取nacos地址失败", e);
            return "-";
        }
    }

    /* ---------------- 定位 ---------------- */

    private boolean isImUseSecret(String taskId) {
        // Without a task id the answer is false and no lookup is made; any exception also counts
        // as false.
        if (Util.isBlank(taskId)) return false;
        try {
            return ImUtil.useSecret(taskId);
        } catch (Exception e) {
            logger.warn("读取im useSecret失败", e);
            return false;
        }
    }

    /**
     * Fields start as "" so they can be checked with isBlank without null checks; readProp may
     * fill ip later and reuse it for the next dataId of the same row.
     */
    private static class SvcLoc {
        String installPath = "";
        String ip = "";
        String machineId = "";
    }

    /**
     * 定位服务的安装目录及所在机器：先取来源行 usi，信息不全时再查成功安装任务下的微服务记录。
     * dirServerName 决定目录名。
     */
    private SvcLoc locateService(String dirServerName, String taskId, UpServerInfo usi) {
        SvcLoc loc = new SvcLoc();

        //只有 dirServerName 就是 usi 自身（非 im→E10 替换）才用 usi 的 installPath/machineInfo；
        //im→E10 时目录是 E10，不能沿用 im 的安装路径。
        boolean useSelf = usi != null && dirServerName.equals(usi.getServerName());
        if (useSelf) {
            loc.installPath = Util.null2String(usi.getInstallPath(), "");
            if (usi.getMachineInfo() != null) {
                loc.ip = Util.null2String(usi.getMachineInfo().getIp(), "");
                loc.machineId = Util.null2String(usi.getMachineInfo().getId(), "");
            }
        }

        //安装路径或机器 id 未补全时，查成功任务作用域下的服务记录
        if (Util.isBlank(loc.installPath) || Util.isBlank(loc.machineId)) {
            try {
                List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(dirServerName, taskId);
                if (list != null && !list.isEmpty()) {
                    Map<String, Object> m = list.get(0);
                    if (Util.isBlank(loc.installPath)) loc.installPath = Util.null2String(m.get("installPath"), "");
                    if (Util.isBlank(loc.machineId)) loc.machineId = Util.null2String(m.get("machineId"), "");
                    if (Util.isBlank(loc.ip)) loc.ip = Util.null2String(m.get("ip"), "");
                }
            } catch (Exception e) {
                logger.warn("查询服务" + dirServerName + "安装信息失败", e);
            }
        }

        return loc;
    }

    // 主控机直接读本地文件，其它机器按 ip 远程读取
    private String readProp(SvcLoc loc, String path, String key) {
        // Without a machine id, the file cannot be located, so nothing is read.
        if (Util.isBlank(loc.machineId)) return null;
        // The master monitor reads the file locally; any other machine is read remotely by ip.
        boolean master = MachineInfoManager.getInstance().isMasterMonitor(loc.machineId);
        if (master) {
            return PropUtil.getProperties(path, key);
        }
        if (Util.isBlank(loc.ip)) {
            // The ip is resolved from the machine id and stored in loc, so later reads for the
            // same row skip this lookup.
            MachineInfo mi = MachineInfoManager.getInstance().getMachineInfoById(loc.machineId);
            if (mi != null) loc.ip = Util.null2String(mi.getIp(), "");
        }
        if (Util.isBlank(loc.ip)) return null;
        return RemoteFileUtil.getPropValue(path, key, loc.ip);
    }

    private String safeSuccessTaskId() {
        try {
            return ServerInstallTaskManager.getInstance().getSuccessTaskId();
        } catch (Exception e) {
            logger.error("获取成功安装任务id失败", e);
            // An empty id lets resolve continue; rows then rely on whatever each server record
            // supplies.
            return "";
        }
    }

    private String normalizePath(String path) {
        if (Util.isBlank(path)) return path;
        // Backslashes become slashes and runs of slashes collapse: "C:\\e10//webapps" becomes
        // "C:/e10/webapps", and on a '\\' separator system it is then turned back into
        // "C:\\e10\\webapps".
        String unified = path.replace('\\', '/').replaceAll("/+", "/");
        if (!"/".equals(File.separator)) {
            unified = unified.replace("/", File.separator);
        }
        return unified;
    }

    /* ---------------- 结果行 ---------------- */

    public static class PwdPathRow {
        public String serverName;
        public String ip;
        public String dataId;
        public String path;
        public String key;

        /** (serverName, ip, path, key) 去重键 */
        public String dedupKey() {
            // Null fields become empty strings joined by "|", so a null and an empty value count
            // as equal when deduplicating.
            return Util.null2String(serverName, "") + "|" + Util.null2String(ip, "")
                    + "|" + Util.null2String(path, "") + "|" + Util.null2String(key, "");
        }
    }
}
