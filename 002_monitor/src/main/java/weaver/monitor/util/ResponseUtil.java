package weaver.monitor.util;

import weaver.monitor.model.HttpResponse;

/**
 * 接口返回工具：按业务状态码返回失败
 */
public class ResponseUtil {

    private ResponseUtil() {
    }

    /**
     * @param code 业务状态码，如 "-2"
     * @param msg  失败原因
     */
    public static HttpResponse fail(String code, String msg) {
        return HttpResponse.createFailed(Integer.parseInt(code), msg);
    }
}
