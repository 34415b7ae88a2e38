package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;

/**
 * 控制器基类：POST /&lt;control&gt;/&lt;operation&gt; 按 operation 分发到 doPost，
 * 请求体为 JSON 解析后的 Map，上传文件放在请求属性 file 中。未识别的 operation 返回 null。
 */
public abstract class BaseControl {

    public abstract Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                                  Map<String, Object> requestBody);

    protected HttpResponse successed(Object data) {
        return HttpResponse.createInstance(data);
    }

    protected HttpResponse finished(Object data) {
        return HttpResponse.createInstance(data);
    }

    protected HttpResponse failed(Object msg) {
        return HttpResponse.createFailed(msg);
    }

    protected String getRemoteIP(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return request.getRemoteAddr();
    }
}
