package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;

/**
 * H1: HTTPS for nginx posted to the running monitor (/https/&lt;operation&gt;): the certificate and key
 * checks, and a submit that needs both files and a running nginx.
 */
class HttpsConfigControllerTest {
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + Base64.getEncoder().encodeToString("cert body".getBytes(StandardCharsets.UTF_8)) + "\n-----END CERTIFICATE-----\n";
    private static final String KEY = "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getEncoder().encodeToString("key body".getBytes(StandardCharsets.UTF_8)) + "\n-----END PRIVATE KEY-----\n";

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
        FileUtil.del(new File(RuntimeUtil.getWebAppRootPath(), "https"));
    }

    private static JSONObject upload(String operation, String name, String content) throws Exception {
        return UiTestRig.upload("https", operation, Map.of(), name, content.getBytes(StandardCharsets.UTF_8)).getJSONObject("data");
    }

    private static String submit() throws Exception {
        JSONObject data = UiTestRig.post("https", "submitHttpsConfig.json", Map.of("httpsPort", "8443")).getJSONObject("data");
        assertEquals("0", data.getString("status"));
        return data.getString("msg");
    }

    @Test
    void uploadsAreCheckedAndSubmitNeedsBothFilesAndARunningNginx() throws Exception {
        JSONObject env = UiTestRig.post("https", "HttpsConfigEnvCheck.json", Map.of()).getJSONObject("data");
        assertEquals("0", env.getString("status"));
        assertEquals("未检测到nginx服务", env.getString("msg"));

        assertEquals("上传文件格式错误，请上传.crt或.pem格式的文件", upload("uploadHttpsCertificate.json", "server.txt", CERT).getString("msg"));
        assertEquals("证书文件格式不正确，缺少BEGIN CERTIFICATE标记", upload("uploadHttpsCertificate.json", "server.crt", "junk").getString("msg"));
        assertTrue(submit().startsWith("未找到上传的证书文件"));
        JSONObject cert = upload("uploadHttpsCertificate.json", "my.crt", CERT);
        assertEquals("1", cert.getString("status"), cert.toJSONString());
        assertTrue(new File(RuntimeUtil.getWebAppRootPath(), "https/server.pem").isFile(), "saved under the extension nginx uses (pem without nginx)");

        assertEquals("未找到上传的私钥文件server.key，请先上传私钥", submit());
        assertEquals("私钥文件内容格式不正确，请确认文件是否完整",
                upload("uploadHttpsKey.json", "server.key", "-----BEGIN PRIVATE KEY-----\n#!*\n-----END PRIVATE KEY-----").getString("msg"));
        assertEquals("1", upload("uploadHttpsKey.json", "server.key", KEY).getString("status"));

        assertEquals("未检测到nginx服务", submit());
    }
}
