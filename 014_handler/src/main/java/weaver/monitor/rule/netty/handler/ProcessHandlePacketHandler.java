/*
 * Stores one sample of a process's handle usage from an incoming packet. The packet's JSON body
 * supplies the time, server, process and handle counts, and the packet's sign is recorded as the
 * ip. The record is inserted through a mapper fetched from the Spring context.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.collect.ProcessHandleInfo;
import weaver.monitor.rule.common.mapper.ProcessHandleInfoMapper;
import weaver.monitor.util.SpringContextUtil;

public class ProcessHandlePacketHandler extends BaseE10ServiceJvmHandler implements BasePacketHandler {
    private static final Logger logger = Logger.getLogger(ProcessHandlePacketHandler.class);

    @Override
    public Object run(DataPacket message)
    {
        try {
            JSONObject data = (JSONObject)message.getBody();
            // The time is in seconds and is multiplied by 1000 for Date, so 60 becomes 60000 ms; a
            // missing numeric key unboxes null and throws.
            long time = data.getLong("time");
            String serverId = data.getString("serverId");
            String pid = data.getString("pid");
            String processName = data.getString("processName");
            long currentHandles = data.getLong("currentHandles");
            long maxHandles = data.getLong("maxHandles");
            ProcessHandleInfo dto = ProcessHandleInfo.builder()
                    .infoTime(new Date(time * 1000))
                    .serverId(serverId)
                    .pid(pid)
                    .processName(processName)
                    .currentHandles(currentHandles)
                    .maxHandles(maxHandles)
                    .ip(message.getSign())
                    .build();
            // The mapper is looked up on every call, not cached.
            ProcessHandleInfoMapper dao = SpringContextUtil.getBean(ProcessHandleInfoMapper.class);
            dao.insert(dto);
        } catch (Exception e) {
            // Bad bodies, missing keys and insert failures all end here, so the sample is dropped
            // without rethrowing.
            logger.error("ProcessHandlePacketHandler process error, sign={}", message.getSign(), e);
        }
        // Null is returned on success and failure alike.
        return null;
    }
}
