package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.plugin.PluginRegistry;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 监控端调用机器人的入口 /robot：校验盐值，解密 pluginId，把请求 JSON 交给对应插件的 execute，
 * 返回插件结果 {status, msg, data} 的 JSON。
 */
@AnnotationServlet(type = "/robot")
@WebServlet(name = "ServletRobot", urlPatterns = {"/robot"})
public class ServletRobot extends ServletBase {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(ServletRobot.class.getName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setHeader("Content-type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter pw = response.getWriter();

        JSONObject jsonObject = getRequestJsonObject(request);
        if (null == jsonObject) {
            sendMsg(pw, 0, "params error");
            return;
        }
        if (!checkSalt(jsonObject)) {
            sendMsg(pw, 0, "salt error");
            return;
        }

        String pluginId;
        try {
            pluginId = AESCoder.decrypt(jsonObject.getString("pluginId"),
                    (String) UtilProperties.getInstance().get(SALT_KEY));
        } catch (Exception e) {
            sendMsg(pw, 0, "AESCoder decrypt pluginId error");
            return;
        }

        PluginController controller = PluginRegistry.getInstance().get(pluginId);
        if (controller == null) {
            sendMsg(pw, 0, "plugin " + pluginId + " is not exist");
            return;
        }

        Map<String, Object> result;
        try {
            result = controller.execute(jsonObject);
        } catch (Exception e) {
            logger.error("plugin {} execute error", pluginId, e);
            sendMsg(pw, 0, "plugin execute error: " + e.getMessage());
            return;
        }
        pw.write(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
        pw.flush();
    }
}
