package weaver.monitor.rule.common.mainWarning;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.springframework.context.ApplicationContext;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 运维平台端口检测：本机内网 ip 上连不通运维平台的 web 端口（默认 40003）时返回一条强提醒，连通返回 null
 */
public class MainWarnigMonitorPortHelper {
    private static final Logger logger = Logger.getLogger(MainWarnigMonitorPortHelper.class);
    private static final String DEFAULT_PORT = "40003";
    public static final String OPTION_ID = "main_warning_monitor_port";

    public static MainWarningVO check() {
        String port = DEFAULT_PORT;
        ApplicationContext context = SpringContextUtil.getApplicationContext();
        if (context != null) {
            port = context.getEnvironment().getProperty("server.port", DEFAULT_PORT);
        }
        String ip = IPUtil.getInnerIp();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 3000);
            return null;
        } catch (Exception e) {
            logger.error("运维平台端口" + port + "检测不通: " + ip, e);
        }
        return MainWarningVO.builder()
                .IP(ip)
                .warn_name("运维平台" + port + "端口无法访问")
                .EVENT_DESC("运维平台" + port + "端口在 " + ip + " 上无法访问，请检查防火墙或端口占用")
                .INFO_TIME(System.currentTimeMillis())
                .OPTION_ID(OPTION_ID)
                .build();
    }
}
