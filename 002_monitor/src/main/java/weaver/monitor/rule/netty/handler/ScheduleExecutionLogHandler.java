/*
 * Receives a packet of execution log entries reported by an agent, turns its body into a list of
 * maps and passes the list to ScheduleExecutionLogService.saveAgentExecutions, which queues the
 * entries for a background writer. Every reply is a status, msg and data map. Status is 0 for a
 * null body or any exception and 1 otherwise, and data carries the entry count only on success.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.service.system.ScheduleExecutionLogService;

/**
 * 定时任务执行日志 Netty 处理器
 *
 * 处理代理端上报的执行日志，交由日志服务入队写库
 *
 */
public class ScheduleExecutionLogHandler implements BasePacketHandler {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    public Object run(DataPacket message) {

        try {
            Object body = message.getBody();
            if (body == null) {
                return buildResult(0, "body is empty", null);
            }

            List<Map<String, Object>> logs;
            if (body instanceof List) {
                logs = (List<Map<String, Object>>) body;
            } else {
                // A body that is not a List is serialized to JSON and parsed back as a List. If
                // that parse throws, the catch below replies with status 0.
                logs = JSON.parseObject(JSON.toJSONString(body), List.class);
            }

            if (logs == null || logs.isEmpty()) {
                return buildResult(1, "no logs", null);
            }
            ScheduleExecutionLogService.getInstance().saveAgentExecutions(logs);

            // The count includes null or empty maps, which the service skips without writing.
            return buildResult(1, "success", Integer.valueOf(logs.size()));

        } catch (Exception e) {
            logger.error("ScheduleExecutionLogHandler 处理代理执行日志异常", e);
            return buildResult(0, "error: " + e.getMessage(), null);
        }
    }

    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", Integer.valueOf(status));
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
