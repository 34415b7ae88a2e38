/*
 * Each run selects the servers from ServerInfoManager whose type is E10_MICRO or ecology and whose
 * name is not weaver-im. For each one it queues a task on a shared 10-thread pool that fetches the
 * connection-pool endpoint under that server's URL through RetrieveData. SendMsgProcessor forwards
 * the raw response only when it looks like a JSON object, has code 200 and has a non-empty data
 * array.
 */
package weaver.monitor.robot.e10.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.e10.e10connect.RetrieveData;

/**
 * @Description: 采集E10 Druid数据库连接池数据并发送至服务端。
 */
@AnnotationJob(jobId = "jobCollectE10DruidDbPool", jobGroupId = "e-monitor-robot-e10",
        triggerId = "jobCollectE10DruidDbPool", triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.SIMPLE,
        cycleTime = 1 * 10 * 1000)
public class JobCollectE10DruidDbPool implements Job {
    private static final String DB_POOL_URL = "/remote/emonitor/druid/datasource";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        System.out.println("e10DbConnectionPool定时任务开始");
        try {
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance().getAllServerInfos()
                    .stream()//过滤E10主服务节点
                    .filter(serverInfo1 -> "E10_MICRO".equals(serverInfo1.getServertype()) || "ecology".equals(serverInfo1.getServertype()))
                    .filter(serverInfo1 -> !serverInfo1.getServerName().equals("weaver-im"))
                    .collect(Collectors.toList());
            // Tasks are only queued, so execute returns before the requests finish; exceptions
            // inside a task stay in that task.
            Executor executor = ExecutorFactory.getFixedThreadPool("RetrieveDataPool", 10);
            for (ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    if ("IM".equals(serverInfo.getServertype())) {
                        return;
                    }
                    String resp = null;
                    try {
                        String url = serverInfo.getServerUrl() + DB_POOL_URL;
                        resp = RetrieveData.doMonitorXOperationHttp(url);
                        // A cheap shape check before parsing. For example, a null, empty or HTML
                        // response is dropped without reaching the JSON parser.
                        if (resp == null || !(resp.startsWith("{") && resp.endsWith("}"))) {
                            return;
                        }
                        // The code is compared as text, so a numeric 200 and a string "200" both
                        // pass; a missing code becomes "null" and is dropped.
                        String code = JSON.parseObject(resp).get("code") + "";
                        if (!"200".equals(code)) return;
                        JSONObject jsonObject = JSON.parseObject(resp);
                        // The parsed list is used only to test for emptiness. A data field that is
                        // not an array raises an error, which the catch below prints.
                        List<Map<String, Object>> list = JSON.parseObject(((JSONArray) jsonObject.get("data"))
                                .toJSONString(), List.class);
                        if (list.size() <= 0) return;
                        System.out.println("准备发送e10DbConnectionPool" + serverInfo.getId());
                        // The sender key joins id and name. For example, id 5 and name app give
                        // "5###app".
                        SendMsgProcessor.getInstance()
                                .sendDataToServer(serverInfo.getId() + "###" + serverInfo.getServerName(),
                                        "e10DbConnectionPool", "E10DBConnPoolPacketHandler", resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
