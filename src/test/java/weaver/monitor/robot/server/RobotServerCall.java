package weaver.monitor.robot.server;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.server.controller.ControllerServer;

/**
 * Calls ControllerServer.execute the way the robot's /robot servlet does: every value AES-encrypted
 * with the robot's salt. The robot home is a temp folder unless another test already fixed one.
 */
public final class RobotServerCall {

    private static final ControllerServer CONTROLLER;

    static {
        try {
            if (System.getProperty("weaver.monitor.robot.home") == null) {
                System.setProperty("weaver.monitor.robot.home", Files.createTempDirectory("h4-robot-home").toString());
            }
            if (UtilProperties.getInstance().get("weaver.monitor.robot.salt") == null) {
                UtilProperties.getInstance().setProperty("weaver.monitor.robot.salt", "h4-test-salt");
            }
            CONTROLLER = new ControllerServer();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RobotServerCall() {
    }

    public static File robotHome() {
        return new File(MonitroConfig.init().resinHome);
    }

    public static void setting(String key, String value) {
        UtilProperties.getInstance().setProperty(key, value);
    }

    public static String salt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    public static String enc(String value) throws Exception {
        return AESCoder.encrypt(value, salt());
    }

    /**
     * @param params key, value, key, value ... (values are encrypted)
     */
    public static Map<String, Object> call(String action, String... params) throws Exception {
        JSONObject request = new JSONObject();
        request.put("pluginId", enc("e-monitor-robot-server"));
        request.put("action", enc(action));
        request.put("time", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i < params.length; i += 2) {
            request.put(params[i], params[i + 1] == null ? null : enc(params[i + 1]));
        }
        return CONTROLLER.execute(request);
    }

    public static Object data(Map<String, Object> result) {
        return result.get("data");
    }
}
