/*
 * Builds the check rows for a standalone deployment's local weaver config files, and returns an
 * empty list when the deployment is not standalone. Item names come from the "weaver-config" rule
 * group and are folded into one grep pattern. That pattern is then run against the config
 * directory of every E10_MICRO server. Each grep output is handed to
 * ConfigPraseUtil.praseConfigItems, which turns it into StaticConfig rows.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * 单体本地配置项替换检测
 */
public class LocalConfigImpl implements Config {

    public static final String CONFIG_PATH = "webapps/ROOT/WEB-INF/classes/weaver/config";

    @Override
    public String groupName() {
        return "单体本地配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        NacosService nacosService = new NacosService();
        // Non-standalone deployments yield no rows at all, so no shell commands are run.
        if (!nacosService.isStandAlone()) {
            return resultList;
        }

        //获取配置文件中的配置项及标准值(按配置文件组)
        List<String> list = ConfigRules.getItemsByGroupName("weaver-config");
        String dbType = null;
        try {
            // The datasource URL item is checked only for MySQL. If the database type lookup
            // throws, the exception is swallowed and the URL item stays in the list.
            dbType = UpDBUtils.getCommondbOrgindbtype();
            if (!"mysql".equalsIgnoreCase(dbType)) {
                list.remove("spring.datasource.url");
            }
        } catch (Exception e) {

        }
        // Joins the items into one grep basic-regex alternation wrapped in single quotes; for
        // example, items a and b become " 'a\|b' ", which matches either name in a single grep
        // pass.
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        list.forEach(joiner::add);


        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfoList) {
            // Only E10_MICRO servers are scanned; each one adds its parsed rows to the same result
            // list.
            if (serverInfo.getServertype().equals("E10_MICRO")) {
                String response = null;
                //获取用户配置文件中的配置项及值
                String totalCmd = " grep -r " + joiner.toString() + " " +
                        serverInfo.getServerDir() + File.separator + CONFIG_PATH
                        + " --include '*.properties'";
                String mark = "grep_r" + serverInfo.getServerDir() + File.separator + CONFIG_PATH;
                // The pattern is built once before the loop, so every server is grepped for the
                // same item set; only the directory and mark differ per server.
                response = ExecShellUtil.execShell(serverInfo, totalCmd, mark);
                //配置项、标准值、用户实际值
                resultList.addAll(ConfigPraseUtil.praseConfigItems(serverInfo, response));
            }
        }

        return resultList;
    }
}
