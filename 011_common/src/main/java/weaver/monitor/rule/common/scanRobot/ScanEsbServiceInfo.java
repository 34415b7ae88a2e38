/*
 * Each call to process() pushes health figures to every instance of two ESB services. It first
 * maps each sub-service name to the E10_MICRO service that lists it under the merge key. Then, for
 * each target service, it takes the service's own instances, or, if there are none, the instances
 * of the service it is merged into. For each instance it reads the newest CPU, JVM old-generation
 * and connection-pool figures and recent warning counts from the database. It sends them to the
 * instance's setInfo endpoint, through curl inside the pod when deployed in containers and by
 * direct HTTP GET otherwise.
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.k8s.K8s;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.E10druidpoolinfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.collect.CpuInfo;
import weaver.monitor.rule.common.entity.collect.JvmMemInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.CpuInfoMapper;
import weaver.monitor.rule.common.mapper.E10druidpoolinfoMapper;
import weaver.monitor.rule.common.mapper.JvmMemInfoMapper;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Query failures turn into 0 or false, and each instance's report is wrapped in its own try, so
 * one bad instance or table does not stop the remaining reports.
 */
public class ScanEsbServiceInfo extends CronScheduleRuleTemplate {

    /**
     * Order here is the order in which services are reported; each name is looked up directly
     * first and through the merge map only as a fallback.
     */
    private static final String[] TARGET_SERVICES = {
            "weaver-esb-setting-service",
            "weaver-esb-server-service"
    };

    /**
     * Key handed to ServiceUtil.getMergeServiceForkey; the value read for a micro service is a
     * comma-separated list of the sub-services merged into it.
     */
    private static final String MERGE_SERVICES_KEY = "merge_metadata_services";
    private static final String SET_INFO_PATH = "/sapi/framework/service/setInfo";
    /**
     * Milliseconds: used as-is for the HTTP client and the pod command, and divided by 1000 to
     * give curl whole seconds, so 3000 becomes --connect-timeout 3 --max-time 3.
     */
    private static final int SET_INFO_TIMEOUT = 3000;

    private CpuInfoMapper cpuInfoMapper;
    private WarningMessageMapper warningMessageMapper;
    private JvmMemInfoMapper jvmMemInfoMapper;
    private E10druidpoolinfoMapper e10druidpoolinfoMapper;


    /**
     * The four mappers are looked up once per instance and shared by every query method below.
     */
    public ScanEsbServiceInfo() {
        this.cpuInfoMapper = SpringContextUtil.getBean(CpuInfoMapper.class);
        this.warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);
        this.jvmMemInfoMapper = SpringContextUtil.getBean(JvmMemInfoMapper.class);
        this.e10druidpoolinfoMapper = SpringContextUtil.getBean(E10druidpoolinfoMapper.class);
    }

    @Override
    public void process() {
        // Built once per run, before the loop, so both target services use the same snapshot of
        // merge settings.
        Map<String, String> comServerMap = buildComServerMap();

        for (String serviceName : TARGET_SERVICES) {
            List<ServerInfo> serverInfos = ServerInfoManager
                    .getInstance(ActionType.OTHER).getServerInfosByServerName(serviceName);

            // Direct instances win; the merged-service lookup happens only when the service has no
            // instances of its own.
            if (!CollectionUtils.isEmpty(serverInfos)) {
                // 找到直接的ESB服务，遍历并上报
                for (int i = 0; i < serverInfos.size(); i++) {
                    ServerInfo serverInfo = serverInfos.get(i);
                    String ip = getIp(serverInfo);
                    String port = getPort(serverInfo);
                    logger.info("ESB服务信息({}/{}) - 服务名: {}, IP: {}, 端口: {}",
                            i + 1, serverInfos.size(), serviceName, ip, port);
                    callSetInfoApi(serverInfo, serviceName);
                }
            } else {
                // 没找到直接服务，从合并服务映射中查找组合服务
                String comServerName = comServerMap.get(serviceName);
                if (StringUtils.isNotEmpty(comServerName)) {
                    logger.info("ESB服务 {} 未找到直接服务信息，尝试查找组合服务: {}", serviceName, comServerName);

                    List<ServerInfo> comServerInfos = ServerInfoManager
                            .getInstance(ActionType.OTHER).getServerInfosByServerName(comServerName);

                    if (!CollectionUtils.isEmpty(comServerInfos)) {
                        for (int i = 0; i < comServerInfos.size(); i++) {
                            ServerInfo serverInfo = comServerInfos.get(i);
                            String ip = getIp(serverInfo);
                            String port = getPort(serverInfo);
                            logger.info("ESB组合服务信息({}/{}) - 子服务: {}, 组合服务: {}, IP: {}, 端口: {}",
                                    i + 1, comServerInfos.size(), serviceName, comServerName, ip, port);
                            // serviceName only feeds log lines inside callSetInfoApi; the figures
                            // sent depend only on serverInfo.
                            callSetInfoApi(serverInfo, serviceName);
                        }
                    } else {
                        logger.info("ESB服务 {} 的组合服务 {} 也未找到服务信息", serviceName, comServerName);
                    }
                } else {
                    logger.info("ESB服务 {} 未找到服务信息，也未找到对应的组合服务", serviceName);
                }
            }
        }
    }

    /**
     * 构建子服务名 -> 组合服务名的映射
     */
    private Map<String, String> buildComServerMap() {
        // An empty map is returned when no E10_MICRO servers exist, so every target service then
        // falls through to the "not found" log.
        Map<String, String> comServerMap = new HashMap<>();

        List<ServerInfo> allMicroServers = ServerInfoManager
                .getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");

        if (CollectionUtils.isEmpty(allMicroServers)) {
            logger.info("ESB服务扫描 - 未找到任何E10_MICRO服务");
            return comServerMap;
        }

        for (ServerInfo serverInfo : allMicroServers) {
            String mergeService = ServiceUtil.getMergeServiceForkey(
                    serverInfo.getServerName(), MERGE_SERVICES_KEY);

            if (StringUtils.isEmpty(mergeService)) {
                continue;
            }

            // A value like "weaver-esb-setting-service, weaver-esb-server-service" on service M
            // yields two trimmed keys, both mapping to M; if two micro services list the same
            // sub-service, the later one in the list overwrites the earlier.
            String[] subServices = mergeService.split(",");
            for (String subService : subServices) {
                comServerMap.put(subService.trim(), serverInfo.getServerName());
            }
        }


        return comServerMap;
    }

    /**
     * 调用setInfo接口进行上报
     */
    private void callSetInfoApi(ServerInfo serverInfo, String serviceName) {
        try {
            SetInfoParams params = buildSetInfoParams(serverInfo);
            if (ContainerUtil.isNewContainerDeploy()) {
                // 容器化：通过K8s pod内HTTP调用
                String podName = serverInfo.getMachineInfo().getMachineName();
                String curlCmd = StrUtil.format(
                        "curl -s --connect-timeout {} --max-time {} " +
                                "\"http://127.0.0.1:{}{}?cpu={}&cpuHealth={}&cpuTime={}" +
                                "&mem={}&memHealth={}&memTime={}" +
                                "&pool={}&poolHealth={}&poolTime={}\"",
                        SET_INFO_TIMEOUT / 1000, SET_INFO_TIMEOUT / 1000,
                        "8080", SET_INFO_PATH,
                        params.cpu, params.cpuHealth, params.cpuTime,
                        params.mem, params.memHealth, params.memTime,
                        params.pool, params.poolHealth, params.poolTime);

                logger.info("ESB服务 {} (容器化) 调用setInfo接口, pod: {}, cmd: {}",
                        serviceName, podName, curlCmd);
                String result = K8s.K8S_COMMON_TOOLS.doCommandInPod(curlCmd, podName, SET_INFO_TIMEOUT);
                logger.info("ESB服务 {} setInfo接口返回: {}", serviceName, result);
            } else {
                // 非容器化：通过IP直接HTTP调用
                String ip = getIp(serverInfo);
                String port = getPort(serverInfo);
                // getIp and getPort return the literal "未知" when a value is missing; a direct call
                // needs both, so the instance is skipped.
                if ("未知".equals(ip) || "未知".equals(port)) {
                    logger.info("ESB服务 {} IP或端口未知，跳过上报", serviceName);
                    return;
                }

                String url = StrUtil.format(
                        "http://{}:{}{}?cpu={}&cpuHealth={}&cpuTime={}" +
                                "&mem={}&memHealth={}&memTime={}" +
                                "&pool={}&poolHealth={}&poolTime={}",
                        ip, port, SET_INFO_PATH,
                        params.cpu, params.cpuHealth, params.cpuTime,
                        params.mem, params.memHealth, params.memTime,
                        params.pool, params.poolHealth, params.poolTime);

                logger.info("ESB服务 {} 调用setInfo接口: {}", serviceName, url);
                Map<String, Object> result = HttpClient.doGetAndTimeOut(
                        url, "UTF-8", null, SET_INFO_TIMEOUT);
                logger.info("ESB服务 {} setInfo接口返回: {}", serviceName, result.get("content"));
            }
        } catch (Exception e) {
            // Any failure, including building the parameters, is logged here and swallowed, so the
            // caller moves on to the next instance.
            logger.error("ESB服务 {} 调用setInfo接口异常: {}", serviceName, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 构建setInfo参数
     */
    private SetInfoParams buildSetInfoParams(ServerInfo serverInfo) {
        SetInfoParams params = new SetInfoParams();
        // One timestamp feeds all three time fields, so they record the moment of sending, not
        // when the figures were collected.
        long now = System.currentTimeMillis();

        // CPU信息
        String ip = getIp(serverInfo);
        // CPU usage and all three warning checks are keyed by IP, while memory and pool figures
        // are keyed by server id, so instances on one host share CPU and warning results.
        params.cpu = getLatestCpuByIp(ip);
        // Health is the inverse of "a matching warning exists"; when the lookup fails it returns
        // false, so health is reported as true.
        params.cpuHealth = !hasCpuWarning(ip);
        params.cpuTime = now;

        // 内存信息（通过服务器ID查询JVM内存信息）
        String serverId = serverInfo.getId();
        params.mem = getLatestJvmMemUsage(serverId);
        params.memHealth = !hasMemWarning(ip);
        params.memTime = now;

        // 连接池信息（通过服务器ID查询连接池信息）
        params.pool = getLatestPoolActiveCount(serverId);
        params.poolHealth = !hasPoolWarning(ip);
        params.poolTime = now;

        return params;
    }

    /**
     * 获取指定IP最新的CPU使用率（百分比）
     */
    private int getLatestCpuByIp(String ip) {
        // The "未知" sentinel from getIp means no host to query, so usage is reported as 0.
        if ("未知".equals(ip)) {
            return 0;
        }

        try {
            // Newest row for the IP: sorted by info time descending with a raw "limit 1" appended
            // to the SQL.
            List<CpuInfo> cpuInfos = cpuInfoMapper.selectList(
                    new LambdaQueryWrapper<CpuInfo>()
                            .eq(CpuInfo::getIp, ip)
                            .orderByDesc(CpuInfo::getInfoTime)
                            .last("limit 1")
            );

            if (CollectionUtils.isEmpty(cpuInfos) || cpuInfos.get(0).getCpuUsage() == null) {
                return 0;
            }
            // The stored usage is multiplied by 100 and truncated toward zero: 0.375 gives 37.5,
            // cast to 37.
            return (int) (cpuInfos.get(0).getCpuUsage() * 100);
        } catch (Exception e) {
            logger.error("查询CPU信息异常: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * 判断指定IP是否有最近10分钟的CPU告警
     */
    private boolean hasCpuWarning(String ip) {
        if ("未知".equals(ip)) {
            return false;
        }

        try {
            // The CPU window is ten minutes; the JVM and pool checks below use one minute.
            // MyBatis-Plus like wraps the value in %, so any title containing "cpu" counts,
            // whitelisted rows (inWhiteList not 0) are excluded, and only times strictly after the
            // cutoff match.
            Date tenMinAgo = DateUtils.addMinutes(new Date(), -10);
            Long count = warningMessageMapper.selectCount(
                    new LambdaQueryWrapper<WarningMessage>()
                            .eq(WarningMessage::getIp, ip)
                            .like(WarningMessage::getTitle, "cpu")
                            .eq(WarningMessage::getInWhiteList, 0)
                            .gt(WarningMessage::getTime, tenMinAgo)
            );
            // A null count is treated as no warning.
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("查询CPU告警信息异常: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 获取指定服务器ID最新的JVM老年代内存使用率（百分比）
     */
    private int getLatestJvmMemUsage(String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return 0;
        }

        try {
            List<JvmMemInfo> list = jvmMemInfoMapper.selectList(
                    new LambdaQueryWrapper<JvmMemInfo>()
                            .eq(JvmMemInfo::getServerId, serverId)
                            .orderByDesc(JvmMemInfo::getInfoTime)
                            .last("limit 1")
            );

            if (CollectionUtils.isEmpty(list)) {
                return 0;
            }

            JvmMemInfo mem = list.get(0);
            // A null or non-positive committed size returns 0 before the division, so there is no
            // divide-by-zero.
            if (mem.getOcommitted() == null || mem.getOcommitted() <= 0) {
                return 0;
            }
            // Percentage of committed old-generation memory in use: 600 used of 800 committed
            // gives 60000 / 800 = 75.
            return (int) (mem.getOused() * 100 / mem.getOcommitted());
        } catch (Exception e) {
            logger.error("查询JVM内存信息异常: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * 判断指定IP是否有最近1分钟的JVM内存告警
     */
    private boolean hasMemWarning(String ip) {
        if ("未知".equals(ip)) {
            return false;
        }

        try {
            // Same filter shape as the CPU check but over one minute and titles containing "JVM".
            Date oneMinAgo = DateUtils.addMinutes(new Date(), -1);
            Long count = warningMessageMapper.selectCount(
                    new LambdaQueryWrapper<WarningMessage>()
                            .eq(WarningMessage::getIp, ip)
                            .like(WarningMessage::getTitle, "JVM")
                            .eq(WarningMessage::getInWhiteList, 0)
                            .gt(WarningMessage::getTime, oneMinAgo)
            );
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("查询JVM内存告警信息异常: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 获取指定服务器ID最新的连接池活动连接数
     */
    private int getLatestPoolActiveCount(String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return 0;
        }

        try {
            List<E10druidpoolinfo> list = e10druidpoolinfoMapper.selectList(
                    new LambdaQueryWrapper<E10druidpoolinfo>()
                            .eq(E10druidpoolinfo::getServerId, serverId)
                            .orderByDesc(E10druidpoolinfo::getInfoTime)
                            .last("limit 1")
            );

            if (CollectionUtils.isEmpty(list)) {
                return 0;
            }

            E10druidpoolinfo pool = list.get(0);
            // A blank active count reports 0; a non-numeric one makes parseInt throw, which the
            // catch below also turns into 0.
            if (!StringUtils.isNotEmpty(pool.getActiveCount())) {
                return 0;
            }
            return Integer.parseInt(pool.getActiveCount());
        } catch (Exception e) {
            logger.error("查询连接池信息异常: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * 判断指定IP是否有最近1分钟的连接池告警
     */
    private boolean hasPoolWarning(String ip) {
        if ("未知".equals(ip)) {
            return false;
        }

        try {
            Date oneMinAgo = DateUtils.addMinutes(new Date(), -1);
            Long count = warningMessageMapper.selectCount(
                    new LambdaQueryWrapper<WarningMessage>()
                            .eq(WarningMessage::getIp, ip)
                            .like(WarningMessage::getTitle, "连接池")
                            .eq(WarningMessage::getInWhiteList, 0)
                            .gt(WarningMessage::getTime, oneMinAgo)
            );
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("查询连接池告警信息异常: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Plain holder filled by buildSetInfoParams; each field name matches the query parameter it
     * fills in the setInfo URL.
     */
    private static class SetInfoParams {
        int cpu;
        boolean cpuHealth;
        long cpuTime;
        int mem;
        boolean memHealth;
        long memTime;
        int pool;
        boolean poolHealth;
        long poolTime;
    }

    /**
     * 获取服务器IP，无法获取时返回"未知"
     */
    private String getIp(ServerInfo serverInfo) {
        // Missing machine info or an empty IP both give the sentinel "未知", which callers compare
        // against by exact string.
        if (serverInfo.getMachineInfo() != null && StringUtils.isNotEmpty(serverInfo.getMachineInfo().getIp())) {
            return serverInfo.getMachineInfo().getIp();
        }
        return "未知";
    }

    /**
     * 获取服务端口，无法获取时返回"未知"
     */
    private String getPort(ServerInfo serverInfo) {
        // Same sentinel as getIp, so callSetInfoApi can test both values the same way.
        if (StringUtils.isNotEmpty(serverInfo.getServerport())) {
            return serverInfo.getServerport();
        }
        return "未知";
    }
}
