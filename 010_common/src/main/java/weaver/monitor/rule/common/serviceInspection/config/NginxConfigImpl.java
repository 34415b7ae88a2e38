/*
 * Gathers Nginx configuration facts from every server of type around_server named nginx by running
 * shell commands through ExecShellUtil. When a server is marked as container-deployed, the
 * commands are wrapped in a docker exec on the container named after the server. For each server
 * it parses conf.d/weapp.conf with NginxConfigUtil, greps individual directives out of
 * conf/nginx.conf, and reads `nginx -V` output for the OpenSSL build flag and the compiled-in
 * upstream and sticky modules. Every finding becomes a StaticConfig row keyed by the machine IP
 * and an item name, with the matched raw text or a derived flag as its value.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.serviceInspection.util.NginxConfigUtil;

public class NginxConfigImpl implements Config {

    /**
     * Relative path, so the file that is read depends on the working directory the command runs
     * in.
     */
    public static final String WEAPP_CONFIG_PATH = "conf.d/weapp.conf";

    public static final String NGINX_CONFIG_PATH = "conf/nginx.conf";

    /**
     * Fixed binary location used inside containers in place of the server directory's sbin/nginx.
     */
    public static final String DOCKER_NGINX_BIN = "/opt/weaver/slb/sbin/nginx";

    /**
     * `nginx -V` writes to stderr, so 2>&1 is needed before grep can see the configure arguments
     * line.
     */
    public static final String NGINX_V_RAW_CMD = "%s -V 2>&1 | grep 'configure arguments'";

    /**
     * The "--" stops grep from reading the pattern, which begins with dashes, as an option.
     */
    public static final String NGINX_OPENSSL_RAW_CMD = "%s -V 2>&1 | grep -- '--with-openssl'";

    private static final Logger logger = LogManager.getLogger(NginxConfigImpl.class);

    @Override
    public String groupName() {
        return "Nginx缓存配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfoList) {
            // Both conditions must hold. Rows are appended in a fixed order: weapp.conf, then
            // nginx.conf, then OpenSSL, then modules.
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("nginx")) {
                resultList.addAll(loadWeappConf(serverInfo));
                resultList.addAll(loadNginxConf(serverInfo));
                resultList.addAll(loadOpensslVersion(serverInfo));
                resultList.addAll(loadNginxSticky(serverInfo));
            }
        }

        return resultList;
    }


    /**
     * Wraps the command only when isContainerDeploy is exactly 1 and the server name is not blank.
     * For example, name "nginx" and "cat conf/nginx.conf" give "docker exec nginx cat
     * conf/nginx.conf". Any pipe in innerCmd is parsed by the outer shell, so only the first
     * command runs inside the container.
     */
    private String buildShellCmd(ServerInfo serverInfo, String innerCmd) {
        boolean isContainer = serverInfo.getIsContainerDeploy() != null && serverInfo.getIsContainerDeploy() == 1;
        String containerName = serverInfo.getServerName();
        if (isContainer && StringUtils.isNotBlank(containerName)) {
            return String.format("docker exec %s %s", containerName, innerCmd);
        }
        return innerCmd;
    }


    public List<StaticConfig> loadWeappConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String response = null;
        String filePathInner = WEAPP_CONFIG_PATH;
        String innerCatCmd = "cat " + filePathInner;
        String finalCmd = buildShellCmd(serverInfo, innerCatCmd);
        String mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, finalCmd, mark);
        // A null or empty cat output adds no rows for weapp.conf.
        if (!StringUtils.isEmpty(response)) {
            resultList.addAll(NginxConfigUtil.parseNginxConfig(serverInfo, filePathInner, response));
        }
        return resultList;
    }

    /**
     * Runs one grep per directive. server_tokens, server_tag and worker_connections are omitted
     * when nothing matches, while client_max_body_size and the upstream check always produce a
     * row, with placeholder text when absent.
     */
    public List<StaticConfig> loadNginxConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String filePathInner = NGINX_CONFIG_PATH;
        String mark = "cat";
        String innerCmd = "cat " + filePathInner + " |grep 'server_tokens'";
        String response = ExecShellUtil.execShell(serverInfo, buildShellCmd(serverInfo, innerCmd), mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.server_tokens", response));
        }

        innerCmd = "cat " + filePathInner + " |grep 'server_tag'";
        response = ExecShellUtil.execShell(serverInfo, buildShellCmd(serverInfo, innerCmd), mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.server_tag", response));
        }

        innerCmd = "cat " + filePathInner + " |grep 'worker_connections'";
        response = ExecShellUtil.execShell(serverInfo, buildShellCmd(serverInfo, innerCmd), mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.worker_connections", response));
        }

        innerCmd = "cat " + filePathInner + " |grep 'client_max_body_size'";
        response = ExecShellUtil.execShell(serverInfo, buildShellCmd(serverInfo, innerCmd), mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.client_max_body_size", response));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.client_max_body_size", "未配置client_max_body_size"));
        }

        // The trailing space means only lines with "check" followed by a space match.
        innerCmd = "cat " + filePathInner + " |grep 'check '";
        response = ExecShellUtil.execShell(serverInfo, buildShellCmd(serverInfo, innerCmd), mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.upstream.check", response));
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.upstream.check", "未配置upstream check"));
        }


        //获取nginx.conf文件中的配置项及标准值，进行配置检测并记录
        List<String> nginxServiceItems = ConfigRules.getItemsByGroupName("NginxService");
        // Unlike the directives above, every rule-group item gets a row even when grep finds
        // nothing.
        for (String item : nginxServiceItems) {
            specifyConfigCheck(item, serverInfo, resultList);
        }

        return resultList;
    }

    /**
     * Splits the `nginx -V` arguments on spaces and concatenates every "--add-module" token. Each
     * module name is then tested as a substring of that concatenation, giving one "true"/"false"
     * row per module. For example, "--add-module=/src/nginx-sticky-module-ng" makes the
     * nginx-sticky-module-ng row "true". An empty response adds no rows.
     */
    public List<StaticConfig> loadNginxSticky(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String mark = "sh";

        String nginxBin;
        boolean isContainer = serverInfo.getIsContainerDeploy() != null && serverInfo.getIsContainerDeploy() == 1;
        if (isContainer && StringUtils.isNotBlank(serverInfo.getServerName())) {
            nginxBin = DOCKER_NGINX_BIN;
        } else {
            // Resolves to the same file as the "/sbin/./nginx" form used by loadOpensslVersion.
            nginxBin = serverInfo.getServerDir() + "/sbin/nginx";
        }

        String innerVCommand = String.format(NGINX_V_RAW_CMD, nginxBin);
        String finalCmd = buildShellCmd(serverInfo, innerVCommand);
        String response = ExecShellUtil.execShell(serverInfo, finalCmd, mark);
        if (!StringUtils.isEmpty(response)) {
            List<String> configList = Arrays.asList(response.split(" "));
            String modules = "";
            for (String config : configList) {
                if (StringUtils.isNotBlank(config)) {
                    if (config.startsWith("--add-module")) {
                        modules += config;
                    }
                }
            }
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx_upstream_check_module-master", modules.contains("nginx_upstream_check_module-master") ? "true" : "false"));
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx-sticky-module-ng", modules.contains("nginx-sticky-module-ng") ? "true" : "false"));
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "ngx_http_upstream_session_sticky_module", modules.contains("ngx_http_upstream_session_sticky_module") ? "true" : "false"));
        }
        return resultList;
    }

    /**
     * Every occurrence of "nginx." is removed from the item to get the grep text, so
     * "nginx.keepalive_timeout" is searched as 'keepalive_timeout'. A row is always added, with
     * the trimmed output, or "" when the output is null.
     */
    private void specifyConfigCheck(String item, ServerInfo serverInfo, List<StaticConfig> resultList) {
        String itemInFile = item.replace("nginx.", "");
        String filePathInner = NGINX_CONFIG_PATH;
        String innerCmd = "cat " + filePathInner + " | grep '" + itemInFile + "'";
        String finalCmd = buildShellCmd(serverInfo, innerCmd);
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, finalCmd, mark);
        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", item, response == null ? "" : response.trim()));
    }

    /**
     * For each space-separated token containing "--with-openssl", takes the text after the last
     * "openssl" and strips every hyphen. For example, "--with-openssl-X" splits into
     * "--with-" and "-X", giving "X". Each matching token adds its own row.
     */
    private List<StaticConfig> loadOpensslVersion(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String mark = "sh";
        String nginxBin;
        boolean isContainer = serverInfo.getIsContainerDeploy() != null && serverInfo.getIsContainerDeploy() == 1;

        if (isContainer && StringUtils.isNotBlank(serverInfo.getServerName())) {
            nginxBin = DOCKER_NGINX_BIN;
        } else {
            nginxBin = serverInfo.getServerDir() + "/sbin/./nginx";
        }

        String innerCmd = String.format(NGINX_OPENSSL_RAW_CMD, nginxBin);
        String finalCmd = buildShellCmd(serverInfo, innerCmd);
        String response = ExecShellUtil.execShell(serverInfo, finalCmd, mark);
        if (!StringUtils.isEmpty(response)) {
            List<String> configList = Arrays.asList(response.split(" "));
            for (String config : configList) {
                if (config.contains("--with-openssl")) {
                    String[] opensslParts = config.split("openssl");
                    String opensslVersion = opensslParts[opensslParts.length - 1].replace("-", "");
                    resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "nginx.openssl.version", opensslVersion));
                }
            }
        }
        return resultList;
    }

}
