package weaver.monitor.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 本机 IP 工具，监控端与 robot 端共用。
 */
public class IPUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private IPUtil() {
    }

    /**
     * 本机所有网卡上的 IPv4 地址（不含回环地址），先启用的网卡在前。
     */
    public static List<String> getInnerIps() {
        List<String> ips = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return ips;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        String ip = address.getHostAddress();
                        if (!ips.contains(ip)) {
                            ips.add(ip);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 取不到网卡信息时返回空列表
        }
        return ips;
    }

    /**
     * 本机内网 IP：第一个非回环 IPv4 地址，没有时为 127.0.0.1。
     */
    public static String getInnerIp() {
        List<String> ips = getInnerIps();
        return ips.isEmpty() ? "127.0.0.1" : ips.get(0);
    }

    /**
     * ip 是否为本机地址（本机网卡地址、回环地址或 localhost）。
     */
    public static boolean decideIp(String ip) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        ip = ip.trim();
        if ("localhost".equalsIgnoreCase(ip) || ip.startsWith("127.")) {
            return true;
        }
        return getInnerIps().contains(ip);
    }

    /**
     * 是否为合法 IPv4 地址；allow127 为 false 时 127.x.x.x 不算。
     */
    public static boolean isIp(String ip, boolean allow127) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        ip = ip.trim();
        if (!IPV4.matcher(ip).matches()) {
            return false;
        }
        return allow127 || !ip.startsWith("127.");
    }

    /**
     * 从带协议、端口或路径的写法（如 http://10.0.0.1:8080/x）中取出 IP。
     */
    public static String formatIpWithUrl(String ip) {
        if (ip == null) {
            return null;
        }
        String s = ip.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            return end > 0 ? s.substring(1, end) : s.substring(1);
        }
        if (s.indexOf(':') == s.lastIndexOf(':')) {
            int colon = s.indexOf(':');
            if (colon >= 0) {
                s = s.substring(0, colon);
            }
        }
        return s;
    }
}
