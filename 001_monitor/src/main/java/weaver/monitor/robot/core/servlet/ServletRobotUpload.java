package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 监控端向机器人传文件的入口 /robot/upload（监控端 HttpClient.postUpdateSecurity）：请求头 X-Robot-Auth 为
 * URL 编码的签名 JSON（path、fileName、unzip 以盐值加密），请求体为文件内容；写到 path/fileName，unzip 为 true 时
 * 解压到 path。返回 {status, msg}，成功时 msg 为文件路径。
 */
@AnnotationServlet(type = "/robot/upload")
@WebServlet(name = "ServletRobotUpload", urlPatterns = {"/robot/upload"})
public class ServletRobotUpload extends ServletBase {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(ServletRobotUpload.class.getName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pw = response.getWriter();

        String header = request.getHeader("X-Robot-Auth");
        JSONObject auth = header == null ? null : JSON.parseObject(URLDecoder.decode(header, "UTF-8"));
        if (auth == null) {
            sendMsg(pw, 0, "params error");
            return;
        }
        if (!checkSalt(auth)) {
            sendMsg(pw, 0, "salt error");
            return;
        }
        String salt = (String) UtilProperties.getInstance().get(SALT_KEY);
        try {
            File dir = new File(AESCoder.decrypt(auth.getString("path"), salt));
            File target = new File(dir, new File(AESCoder.decrypt(auth.getString("fileName"), salt)).getName());
            dir.mkdirs();
            try (InputStream in = request.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (Boolean.parseBoolean(AESCoder.decrypt(auth.getString("unzip"), salt))) {
                ZipUtil.unzip(target, dir);
            }
            sendMsg(pw, 1, target.getAbsolutePath());
        } catch (Exception e) {
            logger.error("upload error", e);
            sendMsg(pw, 0, "upload error: " + e.getMessage());
        }
    }
}
