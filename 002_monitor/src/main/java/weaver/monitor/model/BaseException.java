package weaver.monitor.model;

/**
 * 业务异常：错误码 + 提示信息
 */
public class BaseException extends RuntimeException {

    private final String code;
    private final String msg;

    public BaseException(String code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public BaseException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
