/*
 * Handles a netty packet that carries one E10 server's Druid datasource JSON and records it the
 * same way the scheduled rule does, by passing the chosen entries to
 * e10DbConnectionPoolRule.handleDruidPoolInfo. The packet sign holds a server id and a server name
 * separated by ###, and the message IP selects the pool file. run always returns null, and any
 * error is printed rather than thrown.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.e10DbConnectionPool.e10DbConnectionPoolRule;

public class E10DBConnPoolPacketHandler extends BaseE10ServiceDBPoolHandler implements BasePacketHandler {

    public Object run(DataPacket message) {
        try {
            // Same default as the rule: a missing or "null" datasourceNum becomes 1 and is saved.
            String datasourceNum = SystemSetting.getProperty("datasourceNum");
            if (StringUtils.isEmpty(datasourceNum) || "null".equals(datasourceNum)) {
                datasourceNum = "1";
                SystemSetting.setProperty("datasourceNum", datasourceNum);
            }

            String sign = message.getSign();
            // signSplit[0] is used as the server id and signSplit[1] as the server name. A sign
            // without ### leaves one element, so the first handled entry throws and the rest of
            // the packet is dropped.
            String[] signSplit = sign.split("###");

            Object body = message.getBody();
            JSONObject jsonObject = JSON.parseObject((String) body);
            List<Map<String, Object>> list = JSON.parseObject(((JSONArray) jsonObject.get("data")).toJSONString(), List.class);
            // Selection matches the rule. weaverDruidDataSource comes first, then up to
            // datasourceNum - 1 other entries from the front of the list, or every entry when the
            // list is shorter than datasourceNum.
            if (list.size() >= Integer.parseInt(datasourceNum)) {
                for (Map<String, Object> map : list) {
                    if ("weaverDruidDataSource".equals(map.get("Name"))) {
                        // 处理weaverDruidDataSource的连接池信息及SQL日志
                        e10DbConnectionPoolRule.handleDruidPoolInfo(map, signSplit[0], message.getIp(), signSplit[1]);
                    }
                }

                if (Integer.parseInt(datasourceNum) > 1) {
                    for (int i = 0; i < Integer.parseInt(datasourceNum) - 1; i++) {
                        if ("weaverDruidDataSource".equals(list.get(i).get("Name"))) {
                            continue;
                        }
                        e10DbConnectionPoolRule.handleDruidPoolInfo(list.get(i), signSplit[0],
                                message.getIp(), signSplit[1]);
                    }
                }
            } else {
                for (int i = 0; i < list.size(); i++) {
                    e10DbConnectionPoolRule.handleDruidPoolInfo(list.get(i), signSplit[0],
                            message.getIp(), signSplit[1]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
}
