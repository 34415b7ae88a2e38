package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 迁移中的 ZooKeeper：连通检测、数据导入
 */
public class ZookeeperService {

    /** 向 ip[:port]（默认2181）发 srvr 四字命令，返回其应答，不通返回 null */
    public static String testZookpeer(String ip) {
        String host = ip;
        int port = 2181;
        int idx = ip.lastIndexOf(':');
        if (idx > 0) {
            host = ip.substring(0, idx);
            port = Integer.parseInt(ip.substring(idx + 1));
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write("srvr".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] all = in.readAllBytes();
            String res = new String(all, StandardCharsets.UTF_8);
            return res.isEmpty() ? null : res;
        } catch (Exception e) {
            SystemMigrationLogger.info("zookeeper检测失败:" + ip + ":" + e);
            return null;
        }
    }

    /**
     * 导入 zk 数据：robotZkDataPath（目录或 zip）覆盖到 installPath/data（原 version-2 先备份），并写 myid
     */
    public static boolean importData(String installPath, String myidStr, String robotZkDataPath) {
        File source = new File(robotZkDataPath);
        if (!new File(installPath).isDirectory() || !source.exists()) {
            SystemMigrationLogger.info("导入zk数据路径不对:" + installPath + "//" + robotZkDataPath);
            return false;
        }
        try {
            File data = new File(installPath, "data");
            File version2 = new File(data, "version-2");
            if (version2.exists()) {
                FileUtil.move(version2, new File(data, "version-2_bak_" + System.currentTimeMillis()), true);
            }
            data.mkdirs();
            if (source.isFile()) {
                ZipUtil.unzip(source, data);
            } else {
                FileUtil.copyContent(source, data, true);
            }
            Files.write(new File(data, "myid").toPath(), myidStr.trim().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("导入zk数据失败:" + e);
            return false;
        }
    }

    /** 读文件为字符串，失败返回 null */
    public static String readFileToString(String fileName) {
        try {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SystemMigrationLogger.info("读取文件失败:" + fileName + ":" + e);
            return null;
        }
    }
}
