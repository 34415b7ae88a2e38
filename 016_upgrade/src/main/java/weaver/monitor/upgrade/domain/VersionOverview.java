package weaver.monitor.upgrade.domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.util.SpringContextUtil;

/**
 * 各服务的版本总览。verEcDb 为服务所连应用库 ec_version 表中的版本（读取失败为空），
 * verEmDb 为运维平台记录的该服务最近一次升级成功的升级包编号。
 */
public class VersionOverview {

    private static final VersionOverview INSTANCE = new VersionOverview();

    private volatile Map<String, UpServerVer> upServerVerMap = new LinkedHashMap<>();

    private volatile Map<String, List<UpServerVer>> singleServerVerMap = new LinkedHashMap<>();

    private VersionOverview() {
    }

    public static VersionOverview getInstance() {
        return INSTANCE;
    }

    /**
     * 重新加载全部服务的版本
     */
    public synchronized void loadEcDbVer() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, UpServerVer> map = new LinkedHashMap<>();
        for (UpServerInfo serverInfo : new UpServerInfoManager().getAllServerInfos()) {
            UpServerVer ver = new UpServerVer();
            ver.setServerId(serverInfo.getServerId());
            ver.setServerName(serverInfo.getServerName());
            ver.setIp(serverInfo.getMachineInfo().getIp());
            ver.setPort(String.valueOf(serverInfo.getServerPort()));
            List<String> pgCodesList = jdbcTemplate.queryForList(
                    "select p.pg_codes from up_process p join up_task t on p.task_id = t.task_id"
                            + " where t.status = ? and p.server_id = ? order by t.create_time desc, t.id desc",
                    String.class, Status.UPGRADE_SUCCESS.getKey(), serverInfo.getServerId());
            ver.setVerEmDb(findLable(jdbcTemplate, pgCodesList));
            ver.setVerEcDb(queryEcDbVersion(serverInfo.getServerId()));
            map.put(serverInfo.getServerId(), ver);
        }
        upServerVerMap = map;
        singleServerVerMap = new LinkedHashMap<>();
    }

    private String findLable(JdbcTemplate jdbcTemplate, List<String> pgCodesList) {
        for (String pgCodes : pgCodesList) {
            if (pgCodes == null) {
                continue;
            }
            String[] codes = pgCodes.split(",");
            String lastCode = codes[codes.length - 1].trim();
            List<String> lables = jdbcTemplate.queryForList(
                    "select lable from up_package_file where pg_code = ?", String.class, lastCode);
            if (!lables.isEmpty()) {
                return lables.get(0);
            }
        }
        return null;
    }

    private String queryEcDbVersion(String serverId) {
        String version = null;
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(serverId, "select version from ec_version");
            while (dbUtils.next()) {
                version = dbUtils.getString("version");
            }
        } catch (Exception e) {
            version = null;
        }
        return version;
    }

    public Map<String, UpServerVer> getUpServerVerMap() {
        return upServerVerMap;
    }

    public Map<String, List<UpServerVer>> getSingleServerVerMap() {
        return singleServerVerMap;
    }
}
