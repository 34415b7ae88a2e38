package weaver.monitor.netty.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 线路格式：4 字节长度 + UTF-8 JSON 文本（一个 DataPacket），body 按 JSON 写出、按 fastjson 读入。
 */
public class PacketCodec {

    /** 单个包的最大字节数 */
    public static final int MAX_FRAME_LENGTH = 256 * 1024 * 1024;

    private PacketCodec() {
    }

    public static void addCodec(ChannelPipeline pipeline) {
        pipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
        pipeline.addLast(new LengthFieldPrepender(4));
        pipeline.addLast(new StringDecoder(StandardCharsets.UTF_8));
        pipeline.addLast(new StringEncoder(StandardCharsets.UTF_8));
    }

    public static String encode(DataPacket packet) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", packet.getId());
        map.put("type", packet.getType());
        map.put("sign", packet.getSign());
        map.put("rule", packet.getRule());
        map.put("handler", packet.getHandler());
        map.put("status", packet.getStatus());
        map.put("msg", packet.getMsg());
        map.put("body", packet.getBody());
        return JSON.toJSONString(map, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public static DataPacket decode(String text) {
        JSONObject json = JSON.parseObject(text);
        DataPacket packet = new DataPacket();
        packet.setId(json.getString("id"));
        packet.setType(json.getString("type"));
        packet.setSign(json.getString("sign"));
        packet.setRule(json.getString("rule"));
        packet.setHandler(json.getString("handler"));
        packet.setStatus(json.getIntValue("status"));
        packet.setMsg(json.getString("msg"));
        packet.setBody(json.get("body"));
        return packet;
    }
}
