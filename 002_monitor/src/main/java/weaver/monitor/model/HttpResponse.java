package weaver.monitor.model;

/**
 * 接口统一返回：status 1 成功，0 失败
 */
public class HttpResponse {

    private int status;
    private String msg;
    private Object data;

    public static HttpResponse createInstance(Object data) {
        HttpResponse response = new HttpResponse();
        response.status = 1;
        response.msg = "success";
        response.data = data;
        return response;
    }

    public static HttpResponse createFailed(Object msg) {
        HttpResponse response = new HttpResponse();
        response.status = 0;
        response.msg = msg == null ? null : String.valueOf(msg);
        response.data = msg;
        return response;
    }

    /** 带业务状态码的失败返回，如 -2 */
    public static HttpResponse createFailed(int status, Object msg) {
        HttpResponse response = createFailed(msg);
        response.status = status;
        return response;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
