package weaver.monitor.robot.e10.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 解压 .gz 日志文件
 */
public class UncompressFileGZIP {
    private static final Logger logger = LogManager.getLogger(UncompressFileGZIP.class.getName());

    /**
     * 把 src 解压为 dest，成功返回 dest，失败返回空串
     */
    public static String doUncompressFile(String src, String dest) {
        try (InputStream in = new GZIPInputStream(new FileInputStream(src));
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return dest;
        } catch (Exception e) {
            logger.error("解压文件失败:" + src, e);
            return "";
        }
    }
}
