package weaver.monitor.rule.common.weixinEvnent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessageUtil;

class SentMessageTest {

    /** with SMS numbers configured, an alert goes to the configured SMS interface */
    @Test
    void alertIsSentAsSms() throws Exception {
        CommonTestRig.start();
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        HttpServer sms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sms.createContext("/sms", ex -> {
            received.add(JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] ok = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        sms.start();
        try {
            File conf = new File(RuntimeUtil.getExtConfigFilePath(), "sentCustomEcologyEvent.conf");
            conf.getParentFile().mkdirs();
            Files.write(conf.toPath(), ("phone=13800000001,13800000002\nurl=http://127.0.0.1:" + sms.getAddress().getPort()
                    + "/sms\naccessSystem=ops\nuserName=monitor\npassword=secret\n").getBytes(StandardCharsets.UTF_8));

            String result = SentMessage.getInstance().message("127.0.0.1", "h6 CPU 使用率过高", "h6-cpu");

            assertEquals("", result);
            assertEquals(1, received.size());
            assertEquals("[\"13800000001\",\"13800000002\"]", received.get(0).getJSONArray("mobiles").toJSONString());
            assertTrue(received.get(0).getString("content").endsWith("h6 CPU 使用率过高"));
            assertEquals("ops", received.get(0).getString("accessSystem"));
        } finally {
            sms.stop(0);
        }
    }

    /** the same alert again within the interval is held back; a different one goes out */
    @Test
    void repeatedAlertIsThrottled() throws Exception {
        CommonTestRig.start();
        SentMessageUtil util = new SentMessageUtil();
        assertTrue(util.isSentMenssage("h6 磁盘满", "h6-disk"));
        assertTrue(!util.isSentMenssage("h6 磁盘满", "h6-disk"));
        assertTrue(util.isSentMenssage("h6 内存不足", "h6-mem"));
    }
}
