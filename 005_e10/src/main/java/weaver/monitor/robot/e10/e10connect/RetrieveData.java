package weaver.monitor.robot.e10.e10connect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

/**
 * 从 E10 服务的 /remote/emonitor/ 接口取数
 */
public class RetrieveData {
    private static final Logger logger = LogManager.getLogger(RetrieveData.class.getName());

    /** GET url，HTTP 200 时返回响应体，否则 null */
    public static String doMonitorXOperationHttp(String url) {
        try {
            HttpResponse resp = HttpRequest.get(url).timeout(5000).execute();
            if (resp.getStatus() != 200) {
                logger.warn("请求" + url + "返回" + resp.getStatus());
                return null;
            }
            return resp.body();
        } catch (Exception e) {
            logger.warn("请求" + url + "失败:" + e.getMessage());
            return null;
        }
    }
}
