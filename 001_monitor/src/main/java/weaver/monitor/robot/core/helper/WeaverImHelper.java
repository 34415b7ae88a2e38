/*
 * Probes network services from the monitor host: netstat listings run through UtilShell, a port
 * check that filters that listing, one-line TCP requests, and a WebSocket upgrade handshake that
 * reads the server's banner lines. The methods share no state beyond the logger. tcps loops over
 * tcp, and checkPortByNetStat relies on shellQuote to embed the port in a shell string.
 */
package weaver.monitor.robot.core.helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.SecureKeyProvider;
import weaver.monitor.util.UtilShell;

public class WeaverImHelper {
    private static Logger logger = LogManager.getLogger(WeaverImHelper.class.getName());

    /**
     * Returns true when the filtered netstat output is not blank. For port 80 the pattern is ':80
     * ' with a trailing space, so a listener on :8080 does not match. grep -- stops a pattern that
     * starts with a dash from being read as an option.
     */
    public static boolean checkPortByNetStat(String port) {

        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("netstat -tuln | grep -- " + shellQuote(":" + port + " "));

        String mark = "netstat -tuln | grep " + port;
        String scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);

        if (StringUtils.isBlank(scanResult)) {
            return false;
        }
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        if (lines.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each embedded single quote becomes '\'' (close, escaped quote, reopen), so the shell reads
     * the whole value as one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


    /**
     * On systems other than Linux and Windows, the command list stays empty when it is handed to
     * doLinuxShell.
     */
    public static String getNetStat(){
        List<String> cmdParam = new ArrayList<>();

        if (SystemUtils.IS_OS_LINUX) {
            cmdParam.add("/bin/sh");
            cmdParam.add("-c");
            cmdParam.add("netstat -tuln");
        }else if (SystemUtils.IS_OS_WINDOWS){
            cmdParam.add("cmd");
            cmdParam.add("/c");
            cmdParam.add("netstat -ano | findstr LISTENING");
        }

        String mark = "netstat";
        return UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);
    }


    /**
     * 获取多个端口请求tcp
     * @param host
     * @param ports
     * @param input
     * @return
     */
    public static Map<Integer, String> tcps(String host, List<Integer> ports, String input){
        // Ports are tried one after another. A failed port maps to null, and a repeated port keeps
        // its later response.
        Map<Integer, String> rs = new HashMap<>();
        for(int port : ports){
            String response = tcp(host, port, input);
            rs.put(port, response);
        }

        return rs;
    }

    /**
     * 请求tcp
     * @param host
     * @param port
     */
    public static String tcp(String host, int port, String input){
        String response = null;
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 60 * 1000);
            socket.setSoTimeout(60 * 1000);
            // The writer autoflushes, so println sends the input plus a line separator at once.
            // Only the first reply line is read, and any failure, including either 60-second
            // timeout, yields null.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
            out.println(input);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            response = in.readLine();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        logger.info("请求tcp：{}，返回：{}", input, response);
        return response;
    }

    public static String webSocket(String url){

        URI uri = null;
        try {
            uri  = new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        String host = uri.getHost();
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        String path = StringUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();

        List<String> rs = new ArrayList<>();
        try (Socket socket = new Socket(host, port);
             PrintWriter out = new PrintWriter(socket.getOutputStream());
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))
        ) {
            socket.setSoTimeout(60 * 1000);
            String key = SecureKeyProvider.getKey("websocket.handshake.key");
            // 发送WebSocket握手请求
            out.print("GET " + path + " HTTP/1.1\r\n");
            out.print("Host: " + host + "\r\n");
            out.print("Connection: Upgrade\r\n");
            out.print("Upgrade: websocket\r\n");
            out.print("Sec-WebSocket-Key: " + key + "\r\n");
            out.print("Sec-WebSocket-Version: 13\r\n");
            out.print("\r\n");
            out.flush();

            // 读取响应
            String line;
            boolean headersEnded = false;
            // Skips the status line and headers up to the blank line that ends them. If the stream
            // ends first, nothing is collected.
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    headersEnded = true;
                    break;
                }
            }

            // 头部结束后，后续行就是额外的内容
            if (headersEnded) {
                // The banner line IM websocket server, matched ignoring case, is kept and ends the
                // reading.
                while ((line = in.readLine()) != null) {
                    rs.add(line);
                    if(StringUtils.equalsIgnoreCase(line, "IM websocket server")){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Joins with a literal backslash-n rather than a newline, so the result stays on one line.
        return String.join("\\n",rs);
    }
}
