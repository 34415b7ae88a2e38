package weaver.monitor.netty.protocol.packet;

import java.io.Serializable;

import lombok.Data;

/**
 * 机器人与监控端之间的一个 netty 数据包。
 * <ul>
 * <li>id：请求与回复配对用</li>
 * <li>type：request（交给 handler 处理）、response（回复）、register（机器人连上后报告 clientId）、file（发送文件）</li>
 * <li>sign：发送方给的标识（如机器人 IP、serverId###serverName）；register 时为 clientId</li>
 * <li>rule、handler：处理方的规则名与 handler 类名（简单类名）</li>
 * <li>ip：接收方按连接的对端地址填入</li>
 * <li>body：内容，在线路上为 JSON，接收方用 fastjson 解析为 JSONObject / JSONArray / String / 数值</li>
 * <li>status：回复时 1 表示 handler 已执行，0 表示失败（msg 为原因）</li>
 * </ul>
 */
@Data
public class DataPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_RESPONSE = "response";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_FILE = "file";

    private String id;

    private String type;

    private String sign;

    private String rule;

    private String handler;

    private String ip;

    private Object body;

    private int status;

    private String msg;
}
