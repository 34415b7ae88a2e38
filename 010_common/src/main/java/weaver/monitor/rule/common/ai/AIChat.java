package weaver.monitor.rule.common.ai;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;

/**
 * AI 对话服务客户端（同步）：POST 系统参数 ai.chat.url，JSON {appId, appUniqueKey, input, dynamicContextParams}，
 * 应答 JSON 的 answer 为回答文本
 */
public class AIChat {
    private static final Logger logger = Logger.getLogger(AIChat.class);
    private static final int TIMEOUT = 120000;

    private final String appId;
    private final String appUniqueKey;

    public AIChat(String appId, String appUniqueKey) {
        this.appId = appId;
        this.appUniqueKey = appUniqueKey;
    }

    public String chatSync(String input) {
        return chatSync(input, new HashMap<>());
    }

    public String chatSync(String input, Map<String, Object> dynamicContextParams) {
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("输入内容不能为空");
        }
        String url = SystemSetting.getProperty("ai.chat.url");
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("未配置AI服务地址(ai.chat.url)");
        }
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("appUniqueKey", appUniqueKey);
        body.put("input", input);
        body.put("dynamicContextParams", dynamicContextParams);
        HttpResponse response = HttpRequest.post(url.trim()).body(body.toJSONString(), "application/json")
                .timeout(TIMEOUT).execute();
        if (!response.isOk()) {
            logger.error("AI服务调用失败: " + response.getStatus() + " " + response.body());
            throw new IllegalStateException("AI服务调用失败: " + response.getStatus());
        }
        return JSON.parseObject(response.body()).getString("answer");
    }
}
