package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 监控端从机器人取文件的入口 /robot/download（监控端 HttpClient.postDownLoadSecurity）：请求体为签名 JSON，
 * filePath 以盐值加密；回文件内容（200），校验失败为 403、文件不存在为 404，均带 {status 0, msg}。
 */
@AnnotationServlet(type = "/robot/download")
@WebServlet(name = "ServletRobotDownload", urlPatterns = {"/robot/download"})
public class ServletRobotDownload extends ServletBase {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setCharacterEncoding("UTF-8");
        JSONObject json = getRequestJsonObject(request);
        if (json == null || !checkSalt(json)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            sendMsg(response.getWriter(), 0, "salt error");
            return;
        }
        File file;
        try {
            file = new File(AESCoder.decrypt(json.getString("filePath"), (String) UtilProperties.getInstance().get(SALT_KEY)));
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            sendMsg(response.getWriter(), 0, "AESCoder decrypt filePath error");
            return;
        }
        if (!file.isFile()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            sendMsg(response.getWriter(), 0, "file not exist: " + file.getPath());
            return;
        }
        response.setContentType("application/octet-stream");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
