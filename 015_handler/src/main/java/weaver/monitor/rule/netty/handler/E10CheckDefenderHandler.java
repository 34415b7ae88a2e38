/*
 * Stores the security-software status a client reports as a JSON packet body in JVM-wide system
 * properties, each named by the sender's IP followed by the reported key. Defender and 360Security
 * reports also record when they arrived.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

public class E10CheckDefenderHandler extends BaseServerHandler implements BasePacketHandler {

    private static Logger LOGGER = Logger.getLogger(E10CheckDefenderHandler.class);

    @Override
    public Object run(DataPacket message) {
        // Only the four keys checked below are kept; any other key in the body is ignored.
        Map<String, String> map = JSONArray.parseObject(message.getBody().toString(), HashMap.class);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.now();
        // One timestamp per packet, so both check times written from one body are equal.
        String dateTime = localDateTime.format(fmt);
        map.forEach((key, val) -> {
            if (Objects.equals("defender", key)) {
                // The IP and key are joined with no separator; a null value makes setProperty
                // throw.
                System.setProperty(message.getIp() + "defender", val);
                System.setProperty(message.getIp() + "CheckDefenderTime", dateTime);
            } else if (Objects.equals("360Security", key)) {
                System.setProperty(message.getIp() + "360Security", val);
                System.setProperty(message.getIp() + "Check360Time", dateTime);
            } else if (Objects.equals("360Antivirus", key)) { //360杀毒软件
                System.setProperty(message.getIp() + "360Antivirus", val);
            } else if (Objects.equals("Huorong", key)) {
                System.setProperty(message.getIp() + "Huorong", val);
            }
        });
        // Returns null; the handler's only effect is the properties set above.
        return null;
    }


}
