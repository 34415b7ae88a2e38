package weaver.monitor.rule.common.ui.services;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Redis 实例监控：监控登记(redis_monitor 表)、连通性测试、实时 INFO 数据
 */
public class RedisService {
    private static final Logger logger = Logger.getLogger(RedisService.class);
    private static final RedisService INSTANCE = new RedisService();
    private static final int TIMEOUT = 5000;

    public static RedisService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** 监控列表（不含密码） */
    public List<Map<String, Object>> getRedisMonitor() {
        return jdbcTemplate().queryForList(
                "select id, redis_name as redisName, ip, port, status, create_time as createTime from redis_monitor order by create_time");
    }

    /** 同一 ip:port 已登记的数量 */
    public int check(String ip, String port) {
        Integer count = jdbcTemplate().queryForObject(
                "select count(1) from redis_monitor where ip = ? and port = ?", Integer.class, ip, port);
        return count == null ? 0 : count;
    }

    /** 连通返回 1，否则 0 */
    public int testRedisConnection(String ip, String port, String password) {
        try {
            String pong = command(ip, port, password, "PING");
            return "PONG".equals(pong) ? 1 : 0;
        } catch (Exception e) {
            logger.error("redis连接失败 " + ip + ":" + port + " " + e.getMessage());
            return 0;
        }
    }

    public int addRedisMonitor(String redisName, String ip, String port, String password, int status) {
        return jdbcTemplate().update(
                "insert into redis_monitor (id, redis_name, ip, port, password, status, create_time) values (?,?,?,?,?,?,?)",
                java.util.UUID.randomUUID().toString().replace("-", ""), redisName, ip, port, password, status,
                new java.sql.Timestamp(System.currentTimeMillis()));
    }

    public int delRedisMonitor(String id, String redisName) {
        int rows = jdbcTemplate().update("delete from redis_monitor where id = ?", id);
        logger.info("删除redis监控 " + redisName + "(" + id + "):" + rows);
        return rows;
    }

    /** 实例名称列表 */
    public List<Map<String, Object>> getRedisNames(Map<String, Object> params) {
        return jdbcTemplate().queryForList("select id, redis_name as redisName from redis_monitor order by create_time");
    }

    /**
     * 指定实例(id)的实时 INFO 数据，按段分组：{server:{redis_version:..}, memory:{..}, ...}
     */
    public Map<String, Map<String, String>> getRedisdata(Map<String, Object> params) {
        String id = params == null || params.get("id") == null ? null : String.valueOf(params.get("id"));
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select ip, port, password from redis_monitor where id = ?", id);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("redis监控不存在: " + id);
        }
        Map<String, Object> row = rows.get(0);
        try {
            String info = command(String.valueOf(row.get("ip")), String.valueOf(row.get("port")),
                    (String) row.get("password"), "INFO");
            return parseInfo(info);
        } catch (IOException e) {
            throw new IllegalStateException("读取redis数据失败: " + e.getMessage(), e);
        }
    }

    static Map<String, Map<String, String>> parseInfo(String info) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Map<String, String> section = null;
        for (String line : info.split("\r?\n")) {
            if (line.startsWith("#")) {
                section = new LinkedHashMap<>();
                result.put(line.substring(1).trim().toLowerCase(), section);
            } else if (section != null && line.contains(":")) {
                int i = line.indexOf(':');
                section.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return result;
    }

    /**
     * 以 RESP 协议发送一条命令(无参)，密码非空时先 AUTH；返回简单字符串或批量字符串，错误时抛出 IOException
     */
    private String command(String ip, String port, String password, String cmd) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            if (StringUtils.isNotBlank(password) && !"null".equals(password)) {
                write(out, "AUTH", password);
                read(in);
            }
            write(out, cmd);
            return read(in);
        } catch (NumberFormatException e) {
            throw new IOException("端口不正确: " + port);
        }
    }

    private void write(OutputStream out, String... args) throws IOException {
        StringBuilder sb = new StringBuilder("*").append(args.length).append("\r\n");
        for (String arg : args) {
            byte[] b = arg.getBytes(StandardCharsets.UTF_8);
            sb.append('$').append(b.length).append("\r\n").append(arg).append("\r\n");
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String read(InputStream in) throws IOException {
        String line = readLine(in);
        if (line.isEmpty()) {
            throw new IOException("redis无响应");
        }
        char type = line.charAt(0);
        String body = line.substring(1);
        switch (type) {
            case '+':
            case ':':
                return body;
            case '-':
                throw new IOException(body);
            case '$':
                int len = Integer.parseInt(body);
                if (len < 0) {
                    return null;
                }
                byte[] data = new byte[len];
                int off = 0;
                while (off < len) {
                    int n = in.read(data, off, len - off);
                    if (n < 0) {
                        throw new IOException("redis连接已关闭");
                    }
                    off += n;
                }
                readLine(in);
                return new String(data, StandardCharsets.UTF_8);
            default:
                throw new IOException("无法识别的redis响应: " + line);
        }
    }

    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                in.read();
                break;
            }
            buf.write(c);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
