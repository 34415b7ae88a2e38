package weaver.monitor.rule.common.connect;

import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import weaver.monitor.log.Logger;

/**
 * 访问 E10 服务自身接口（如连接池、内存信息）的 http 客户端
 */
public class AppHttpClient {

    private static final Logger logger = Logger.getLogger(AppHttpClient.class);

    private static final AppHttpClient INSTANCE = new AppHttpClient();

    private AppHttpClient() {
    }

    public static AppHttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * GET 请求，返回响应文本；状态码不是 200 或请求失败时为 null
     */
    public String httpGet(String url, Charset charset, RequestConfig requestConfig) {
        HttpGet get = new HttpGet(url);
        if (requestConfig != null) {
            get.setConfig(requestConfig);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                logger.warn("请求 " + url + " 返回 " + response.getStatusLine().getStatusCode());
                return null;
            }
            return EntityUtils.toString(entity, charset);
        } catch (Exception e) {
            logger.warn("请求 " + url + " 失败: " + e.getMessage());
            return null;
        }
    }
}
