package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.lang.Validator;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务安装信息工具
 */
public class ServiceUtil {

    /**
     * 所有 e10-front 实例的安装目录与 build 目录
     */
    public static List<FrontInfo> getFrontInfoList() {
        List<FrontInfo> list = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("e10-front");
        if (serverInfos == null) {
            return list;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String installPath = serverInfo.getInstallPath();
            if (installPath == null) {
                continue;
            }
            String base = installPath.endsWith("/") || installPath.endsWith("\\") ? installPath : installPath + "/";
            list.add(new FrontInfo(serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp(),
                    installPath, base + "build"));
        }
        return list;
    }

    /**
     * 服务的部署方式：容器部署（server_info.is_container_deploy=1）为 docker，否则为 normal；无此服务时为 null
     */
    public static String getServerDeployType(String serverName) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (serverInfos == null || serverInfos.isEmpty()) {
            return null;
        }
        Integer container = serverInfos.get(0).getIsContainerDeploy();
        return container != null && container == 1 ? "docker" : "normal";
    }

    /**
     * 合并部署服务在配置中心 serverName.properties 里 key 的值（如 merge_metadata_services：它合并的子服务，逗号分隔）；取不到为 null
     */
    public static String getMergeServiceForkey(String serverName, String key) {
        return NacosUtil.getSingleConfigByDataId(serverName + ".properties", key);
    }

    /**
     * 是否 IPv6 地址
     */
    public static boolean isIpv6(String ip) {
        return ip != null && Validator.isIpv6(ip.trim());
    }

    /**
     * 是否 ebuilder 模块的服务（单独部署，不参与节点扩展）：微服务目录中所属模块为 ebuilder
     */
    public static boolean isEbService(String serverName) {
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        return micro != null && "ebuilder".equalsIgnoreCase(String.valueOf(micro.get("module")).trim());
    }

    /**
     * 系统安装状态：最近一次安装任务(server_install_task)的状态，从未安装过为 -1
     */
    public static int getInstallStatus() {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select status from server_install_task where deleted = 0 order by create_time desc, id desc");
        if (rows.isEmpty() || rows.get(0).get("status") == null) {
            return -1;
        }
        return ((Number) rows.get(0).get("status")).intValue();
    }
}
