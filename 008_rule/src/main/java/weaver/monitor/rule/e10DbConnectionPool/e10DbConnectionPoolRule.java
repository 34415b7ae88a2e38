/*
 * Collects Druid connection-pool statistics from E10_MICRO and ecology application servers on a
 * cron schedule and records them. process fetches each server's datasource JSON in parallel and
 * picks which entries to keep using the configured datasourceNum. It hands each chosen entry to
 * handleDruidPoolInfo. That method starts SQL-log processing for weaverDruidDataSource through a
 * class loaded from the rule-ui rule, stores the pool figures through BaseDbService, and calls
 * writePoolInfo to append a tab-separated line to a per-server file. handleDruidPoolInfo and
 * writePoolInfo are static and are also called by the netty packet handler, so they can run on
 * several threads at once.
 */
package weaver.monitor.rule.e10DbConnectionPool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class e10DbConnectionPoolRule extends CronScheduleRuleTemplate {

    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    /**
     * Column separator for the pool file, so every header and row is a tab-separated line.
     */
    private static String split = "\t";

    private static final BaseDbService baseDbService = BaseDbService.getInstance();

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Connecting, leasing a connection from the client's pool and reading from the socket are each
     * capped at 10 seconds for the plain HTTP fetch.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000)
            .setConnectionRequestTimeout(10000)
            .setSocketTimeout(10000)
            .build();

    /**
     * Path appended to each server's base URL. The reply is a JSON object whose data array holds
     * one map per Druid datasource.
     */
    private static final String DB_POOL_URL = "/remote/emonitor/druid/datasource";

    @Override
    public void process() {
        try {
            // datasourceNum sets how many datasource entries are recorded per server. A missing
            // value, or the literal text "null", is replaced by 1 and written back, so later runs
            // and the packet handler read the same default.
            String datasourceNum = SystemSetting.getProperty("datasourceNum");
            if (StringUtils.isEmpty(datasourceNum) || "null".equals(datasourceNum)) {
                datasourceNum = "1";
                SystemSetting.setProperty("datasourceNum", datasourceNum);
            }

            List<ServerInfo> serverInfoList = null;

            // In a new container deployment every known server is polled, since the request runs
            // inside each pod. Otherwise only servers local to this monitor are polled. In both
            // cases only E10_MICRO and ecology servers are kept.
            if (ContainerUtil.isNewContainerDeploy()) {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                        .filter((serverInfo1) -> {
                            return "E10_MICRO".equals(serverInfo1.getServertype()) || "ecology".equals(serverInfo1.getServertype());
                        }).collect(Collectors.toList());
            } else {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos().stream()
                        .filter((serverInfo1) -> {
                            return "E10_MICRO".equals(serverInfo1.getServertype()) || "ecology".equals(serverInfo1.getServertype());
                        }).collect(Collectors.toList());
            }

            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            // There is one party per server plus one for this thread. With an empty list the
            // barrier has a single party, so the await below returns at once.
            CyclicBarrier barrier = new CyclicBarrier(serverInfoList.size() + 1);

            for (ServerInfo serverInfo : serverInfoList) {
                // The lambda needs an effectively final copy, because datasourceNum may be
                // reassigned above.
                String finalDatasourceNum = datasourceNum;
                executor.execute(() -> {
                    try {
                        // 获取服务的druid数据源信息
                        String url = serverInfo.getServerUrl() + DB_POOL_URL;
                        String resp = "";
                        if (ContainerUtil.isNewContainerDeploy()) {
                            // In containers, curl runs inside the server's pod with a limit of
                            // 10000. Otherwise a direct HTTP GET is made with REQUEST_CONFIG.
                            resp = K8s.K8S_COMMON_TOOLS.doCommandInPod("curl " + url, serverInfo.getMachineInfo().getMachineName(), 10000);
                        } else {
                            resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
                        }
                        // With no reply the server is skipped, but the finally block still reaches
                        // the barrier.
                        if (resp == null) {
                            return;
                        }
                        resp = resp.trim();
                        JSONObject jsonObject = JSON.parseObject(resp);
                        // The data array is turned back into JSON text and parsed again, which
                        // gives a list of plain maps keyed by Druid field names such as Name.
                        List<Map<String, Object>> list = JSON.parseObject(((JSONArray) jsonObject.get("data")).toJSONString(), List.class);
                        // A non-numeric datasourceNum makes parseInt throw, so the whole server is
                        // skipped. Example with datasourceNum 3 and 5 entries: every entry named
                        // weaverDruidDataSource is handled, then entries 0 and 1 unless so named.
                        if(list.size() >= Integer.parseInt(finalDatasourceNum)){
                            // weaverDruidDataSource is handled first wherever it sits in the list,
                            // once for each entry with that name.
                            for (Map<String, Object> map : list) {
                                if ("weaverDruidDataSource".equals(map.get("Name"))) {
                                    // 处理weaverDruidDataSource的连接池信息及SQL日志
                                    handleDruidPoolInfo(map, serverInfo.getId(),
                                            serverInfo.getMachineInfo().getIp(),
                                            serverInfo.getServerName());
                                }
                            }

                            // Up to datasourceNum - 1 further entries are then taken from the
                            // front of the list. Skipping the main source keeps it from being
                            // recorded twice, but a skipped entry still uses up one of those
                            // slots.
                            if(Integer.parseInt(finalDatasourceNum) > 1){
                                for (int i = 0; i < Integer.parseInt(finalDatasourceNum) - 1; i++) {
                                    if ("weaverDruidDataSource".equals(list.get(i).get("Name"))) {
                                        continue;
                                    }
                                    handleDruidPoolInfo(list.get(i), serverInfo.getId(),
                                            serverInfo.getMachineInfo().getIp(),
                                            serverInfo.getServerName());
                                }
                            }
                        }else{
                            // With fewer entries than datasourceNum, every entry is handled once
                            // in list order, the main source included. For example, datasourceNum
                            // 3 with 2 entries handles both entries.
                            for (int i = 0; i < list.size(); i++) {
                                handleDruidPoolInfo(list.get(i), serverInfo.getId(),
                                        serverInfo.getMachineInfo().getIp(),
                                        serverInfo.getServerName());
                            }
                        }
                    } catch (Throwable ex) {
                        // Any failure, such as a non-JSON body or a missing data array, is logged
                        // at debug level and loses only this server's data.
                        logger.debug("druid连接池收集异常", ex);
                    } finally {
                        try {
                            // Each worker waits at most 5 seconds. If any party times out, the
                            // barrier breaks and the other waiters get BrokenBarrierException,
                            // which is ignored.
                            barrier.await(5, TimeUnit.SECONDS);
                        } catch (TimeoutException ex) {
                            logger.error("获取代理druid连接池信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        } catch (BrokenBarrierException ex) {
                        } catch (InterruptedException ex) {
                            logger.error("获取代理druid连接池信息线程中断退出等待!");
                        }
                    }
                });
            }
            try {
                // This wait bounds how long process blocks. Workers still running after a timeout
                // carry on by themselves.
                barrier.await(5, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                logger.error("获取代理druid连接池信息线程超时退出等待!");
            } catch (BrokenBarrierException ex) {
            } catch (InterruptedException ex) {
                logger.error("获取代理druid连接池信息线程中断退出等待!");
            }
        } catch (Throwable e) {
            logger.error("druid连接池收集异常", e);
        }
    }

    /**
     * Records one Druid datasource map for a server. Any entry is stored and written to the file,
     * and only the entry named weaverDruidDataSource also starts SQL-log processing.
     */
    public static void handleDruidPoolInfo(Map<String, Object> map, String serverId, String ip, String serverName) {

        if ("weaverDruidDataSource".equals(map.get("Name"))) {
            String sqlUtilsClassName = "weaver.monitor.rule.common.ui.util.SqlUtils";
            Class<?> sqlUtilsClass = null;
            try {
                // SqlUtils is reached by reflection through the class loader of the latest rule-ui
                // rule. processMysqlSqlLog has to be static because it is invoked with a null
                // target. A failure here is printed and does not stop the pool figures from being
                // stored.
                sqlUtilsClass = RuleRecorder.getInstance()
                        .getLatestRule("rule-ui").getRuleClassloader().loadClass(sqlUtilsClassName);

                Method processMethod = sqlUtilsClass.getDeclaredMethod("processMysqlSqlLog", String.class);
                processMethod.invoke(null, serverId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The database insert comes before the file row. If the insert throws, the row is not
        // written and the exception reaches the caller.
        DruidPoolInfo poolInfo = DruidPoolInfo.mapToDruidPoolInfo(map);

        // 将数据库连接池信息存入数据库
        baseDbService.insertDruidPoolInfo(poolInfo, serverId);

        // 将数据库连接池信息写到本地连接池信息文件中
        writePoolInfo(poolInfo, ip, serverName);
    }

    /**
     * Appends one snapshot row to the file that BaseConfig picks for this ip and server name.
     * Errors are printed and swallowed, and the writer is closed quietly in every case.
     */
    public static void writePoolInfo(DruidPoolInfo ps, String ip, String servername) {
        FileWriter fw = null;
        try {
            File cFile = BaseConfig.getCurrentPoolInfoFile(ip, servername);
            // The header line is written only when this call created the file. An existing file
            // just gets a new row appended.
            Boolean createNewFile = false;
            if (!cFile.exists()) {
                cFile.createNewFile();
                createNewFile = true;
            }
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // this method runs on several worker threads.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String dateStr = sdf.format(System.currentTimeMillis());
            fw = new FileWriter(cFile, true);
            if (createNewFile) {
                fw.append("ALIAS").append(split).append("INFO_TIME").append(split).append(split).append("ACTIVE").append(split)
                        .append("INITIALSIZE").append(split).append("MAX").append(split).append("SERVED").append(split).append(split)
                        .append(split).append(split).append("NAME").append(split);
                fw.append(SystemUtils.LINE_SEPARATOR);
            }
            // The row fields in order are the fixed alias e10, the timestamp, active count,
            // initial size, an empty field, max active, server name and datasource name, each
            // followed by a tab. Concatenating with "" turns a null value into the text null.
            fw.append("e10").append(split).append(dateStr).append(split).append(ps.getActiveCount() + "").append(split)
                    .append(ps.getInitialSize() + "").append(split).append(split).append(ps.getMaxActive() + "").append(split)
                    .append(servername + "").append(split).append(ps.getName() + "").append(split);
            fw.append(SystemUtils.LINE_SEPARATOR);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fw);
        }
    }

}
