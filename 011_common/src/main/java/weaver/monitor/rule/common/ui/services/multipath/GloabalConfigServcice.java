/*
 * Keeps a single global_config row that holds multipath and multidomain deployment settings, with
 * query, create, update, delete and clean operations. Each operation returns a JSONObject with a
 * status flag and, on failure, a msg. A static block takes the Spring JdbcTemplate and tries to
 * create the table when the class loads, so every method assumes the table is there. create seeds
 * the row from request parameters and the first front-end install, then asks every e10-front
 * server to run triggerTaskStateInit, either locally through MultiPathService or remotely over
 * HTTP. Parameter values pass through nullToString, so missing keys become empty strings.
 */
package weaver.monitor.rule.common.ui.services.multipath;

import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.base.frontend.util.MonitorUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.SpringContextUtil;

public class GloabalConfigServcice {
    private static MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    /**
     * Resolved once when the class loads and shared by all instances and methods.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // Runs on first use of the class. Any failure is swallowed, not only the one for an
        // existing table, so a real schema problem shows up later as a failing query.
        try {
            jdbcTemplate.execute("CREATE TABLE global_config (" +
                    "id bigint NOT NULL," +
                    "name varchar(255) DEFAULT NULL," +
                    "deploy_state tinyint(1) DEFAULT NULL," +
                    "base_project_path varchar(255) NOT NULL," +
                    "resource_second_path varchar(255) DEFAULT NULL," +
                    "system_verseion varchar(255) DEFAULT NULL," +
                    "file_types varchar(255) DEFAULT NULL," +
                    "public_domainstatic varchar(255) DEFAULT NULL, " +
                    "public_urlstatic varchar(255) DEFAULT NULL," +
                    "public_domainfile_locale varchar(255) DEFAULT NULL," +
                    "public_domainfile_source varchar(255) DEFAULT NULL," +
                    "public_domainfile_ecode varchar(255) DEFAULT NULL," +
                    "public_domainapi varchar(255) DEFAULT NULL," +
                    "public_urlapi varchar(255) DEFAULT NULL," +
                    "create_time datetime DEFAULT NULL," +
                    "update_time datetime DEFAULT NULL," +
                    "title varchar(255) DEFAULT NULL," +
                    "nginx_conf_path varchar(255) DEFAULT NULL," +
                    "enable_wx int DEFAULT NULL," +
                    "wx_script longtext DEFAULT NULL," +
                    "wx_script_old longtext DEFAULT NULL," +
                    "public_url varchar(255) DEFAULT NULL," +
                    "public_urlfile_source varchar(255) DEFAULT NULL," +
                    "public_urllink_origin varchar(255) DEFAULT NULL," +
                    "is_multipath CHAR(1) DEFAULT 'n', " +
                    "is_multidomain CHAR(1) DEFAULT 'n'," +
                    "PRIMARY KEY (id)" +
                    ")");
        } catch (Exception ignore) {
            // 表已存在时建表失败，忽略
        }
    }

    public Object query(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");
            result.put("data", null);
            if (Objects.nonNull(list) && list.size() > 0) {
                Map<String, Object> objectMap = list.get(0);
                // Replaces the numeric id with its string form so the generated long reaches the
                // caller as text; a null id would become the text null.
                String id = String.valueOf(objectMap.get("id"));
                objectMap.put("id", id);
                result.put("data", objectMap);
            }

            result.put("status", true);
        } catch (Exception e) {
            logger.error("GloabalConfigServcice query error", e);
            result.put("msg", "exception");
        }

        return result;
    }

    /**
     * Rejects the call when any row already exists, which keeps the table to one configuration.
     */
    public Object create(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");
            if (Objects.nonNull(list) && list.size() > 0) {
                result.put("msg", "已存在相关配置");
                return result;
            }
            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("e10-front");
            // Without front info there is no install path to store, so nothing is inserted and
            // status stays false.
            if (Objects.isNull(frontInfoList) || frontInfoList.size() <= 0) {
                result.put("msg", "frontInfoList is null");
                return result;
            }


            // Only the first front entry is used. Its install path becomes base_project_path,
            // while its build path is what the trigger calls below receive.
            FrontInfo frontInfo = frontInfoList.get(0);
            String fileTypes = nullToString(params.get("fileTypes"));
            String name = "multipath";
            String publicUrlstatic = nullToString(params.get("publicUrlstatic"));
            String systemVerseion = "e10";
            String publicUrlapi = nullToString(params.get("publicUrlapi"));
            String publicUrlfileSource = nullToString(params.get("publicUrlfileSource"));
            String public_domainapi = nullToString(params.get("publicDomainapi"));
            String public_domainstatic = nullToString(params.get("publicDomainstatic"));
            String wxScript = nullToString(params.get("wxScript"));
            String publicDomainfileEcode = nullToString(params.get("publicDomainfileEcode"));
            // name, system_verseion and deploy_state are fixed to multipath, e10 and 0 rather than
            // taken from params.
            int deployState = 0;
            int ebableWx = 0;
            String wx = nullToString(params.get("enableWx"));
            if (StringUtils.isNotBlank(wx)) {
                // A non-numeric enableWx throws NumberFormatException. The catch then reports
                // status false before anything is inserted.
                ebableWx = Integer.valueOf(wx);
            }
            if (StringUtils.isBlank(fileTypes)) {
                fileTypes = "html,htm,css";
            }
            // IdGenerator supplies the primary key because the id column has no default.
            long id = IdGenerator.generate();
            String title = nullToString(params.get("title"));
            String sql = "insert into global_config (id,name,deploy_state,base_project_path," +
                    "system_verseion,file_types,title,public_urlstatic,public_urlapi,public_urlfile_source," +
                    "enable_wx,create_time,update_time,public_domainapi,public_domainstatic,wx_script,public_domainfile_ecode) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Values follow the column list order. nowTimestamp is called twice, so create_time
            // and update_time can differ by a millisecond.
            jdbcTemplate.update(sql, id, name, deployState, frontInfo.getInstallPath(),
                    systemVerseion, fileTypes, title, publicUrlstatic, publicUrlapi, publicUrlfileSource,
                    ebableWx, nowTimestamp(), nowTimestamp(), public_domainapi, public_domainstatic, wxScript, publicDomainfileEcode
            );
            result.put("code", 200);
            // The insert has already run at this point. If a trigger throws, the row stays but the
            // response reports status false, and a retry is then rejected because a row exists.
            if (Objects.nonNull(serverInfoList) && serverInfoList.size() > 0) {
                Map<String, Object> newParams = new HashMap<>();
                newParams.put("baseProjectPath", frontInfo.getBuildPath());
                for (int i = 0; i < serverInfoList.size(); i++) {
                    // isMonitor decides for each server whether the trigger runs in this process
                    // through MultiPathService or is posted to e-monitor-robot-e10 at that
                    // server's IP. The HTTP reply is only logged.
                    boolean monitor = MonitorUtil.isMonitor(serverInfoList.get(i).getMachineInfo().getIp());
                    if (monitor) {
                        new MultiPathService().trigger(newParams, "triggerTaskStateInit");
                    } else {
                        String res = HttpClient.doPostSecurityByIp("triggerTaskStateInit", "e-monitor-robot-e10", serverInfoList.get(i).getMachineInfo().getIp(), newParams, 600000, 5000);
                        logger.info(">>>>>>>> triggerTaskStateInit : " + serverInfoList.get(i).getMachineInfo().getIp() + " " + res);
                    }
                }
            }
            result.put("status", true);
            result.put("id", id);
        } catch (Exception e) {
            logger.error("GloabalConfigServcice.create error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    public void asyncRequest(String action, ServerInfo serverInfo, Map<String, Object> newParams) {

    }

    /**
     * Overwrites every listed column of the row with the given id. A key missing from params
     * writes an empty string rather than keeping the old value.
     */
    public Object update(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            Object id = params.get("id");
            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }
            String name = nullToString(params.get("name"));
            String publicUrlstatic = nullToString(params.get("publicUrlstatic"));
            String publicUrlapi = nullToString(params.get("publicUrlapi"));
            String publicUrlfileSource = nullToString(params.get("publicUrlfileSource"));
            String title = nullToString(params.get("title"));
            String publicDomainapi = nullToString(params.get("publicDomainapi"));
            String publicDomainstatic = nullToString(params.get("publicDomainstatic"));
            String isMultipath = nullToString(params.get("isMultipath"));
            String isMultidomain = nullToString(params.get("isMultidomain"));
            String publicDomainfileEcode = nullToString(params.get("publicDomainfileEcode"));
            String publicDomainfileSource = nullToString(params.get("publicDomainfileSource"));
            String publicDomainfileLocale = nullToString(params.get("publicDomainfileLocale"));

            int ebableWx = 0;
            String wx = nullToString(params.get("enableWx"));
            String wxScript = nullToString(params.get("wxScript"));
            // Each column appends its placeholder and pushes its value in the same step, which
            // keeps the ? marks and sqlParams aligned; id is added last to match WHERE.
            String sql = "update global_config set ";
            List<Object> sqlParams = new ArrayList<Object>();

            sql = sql + " title = ?" + ",";
            sqlParams.add(title);
            if (StringUtils.isNotBlank(title)) {
            }

            sql = sql + " name = ?" + ",";
            sqlParams.add(name);
            if (StringUtils.isNotBlank(name)) {
            }

            sql = sql + " public_urlstatic = ?" + ",";
            sqlParams.add(publicUrlstatic);
            if (StringUtils.isNotBlank(publicUrlstatic)) {
            }

            sql = sql + " public_urlfile_source = ?" + ",";
            sqlParams.add(publicUrlfileSource);
            if (StringUtils.isNotBlank(publicUrlfileSource)) {

            }

            sql = sql + " public_urlapi = ?" + ",";
            sqlParams.add(publicUrlapi);
            if (StringUtils.isNotBlank(publicUrlapi)) {

            }
            sql = sql + " public_domainstatic = ?" + ",";
            sqlParams.add(publicDomainstatic);
            if (StringUtils.isNotBlank(publicDomainstatic)) {
            }

            sql = sql + " public_domainapi = ?" + ",";
            sqlParams.add(publicDomainapi);


            sql = sql + " public_domainfile_ecode = ?" + ",";
            sqlParams.add(publicDomainfileEcode);

            sql = sql + " public_domainfile_locale = ?" + ",";
            sqlParams.add(publicDomainfileLocale);

            sql = sql + " public_domainfile_source = ?" + ",";
            sqlParams.add(publicDomainfileSource);

            if (StringUtils.isNotBlank(publicDomainapi)) {
            }

            sql = sql + " is_multipath = ?" + ",";
            sqlParams.add(isMultipath);

            sql = sql + " is_multidomain = ?" + ",";
            sqlParams.add(isMultidomain);

            // enable_wx is written as a literal with no placeholder, so parameter order is
            // undisturbed. 0 stores 0, any other number such as 2 stores 1, a blank value leaves
            // the column unchanged, and a non-number throws.
            if (StringUtils.isNotBlank(wx)) {
                ebableWx = Integer.valueOf(wx);
                if (0 == ebableWx) {
                    sql = sql + "enable_wx = 0,";
                } else {
                    sql = sql + "enable_wx = 1,";
                }
            }

            sql = sql + " wx_script = ?" + ",";
            sqlParams.add(wxScript);


            // remove ,
            sql = sql.substring(0, sql.length() - 1);
            sql = sql + " where id = ?";
            sqlParams.add(id);
            jdbcTemplate.update(sql, sqlParams.toArray());
            result.put("status", true);
        } catch (Exception e) {
            logger.error("GloabalConfigServcice.update error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    /**
     * Reports success even when no row has that id, because the affected-row count is not checked.
     */
    public Object delete(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            Object id = params.get("id");
            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }
            jdbcTemplate.update("delete from global_config where id = ?", id);
            result.put("status", true);
        } catch (Exception e) {
            logger.error("GloabalConfigServcice.delete error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    /**
     * Runs the same delete statement as delete; only the failure msg differs.
     */
    public Object clean(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            Object id = params.get("id");
            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }

            jdbcTemplate.update("delete from global_config where id = ?", id);
            result.put("status", true);
        } catch (Exception e) {
            logger.error("GloabalConfigServcice.delete error", e);
            result.put("msg", "GloabalConfigServcice clean ");
        }

        return result;
    }


    /**
     * Maps null to an empty string and anything else through String.valueOf, e.g. Integer 1
     * becomes "1".
     */
    public String nullToString(Object param) {
        String paramStr = Objects.isNull(param) ? "" : String.valueOf(param);
        return paramStr;
    }

    /**
     * Current wall-clock time, used for the create_time and update_time datetime columns.
     */
    public Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

}
