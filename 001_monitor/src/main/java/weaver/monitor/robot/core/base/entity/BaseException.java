package weaver.monitor.robot.core.base.entity;

/**
 * 机器人业务异常，message 即返回给调用方的原因。
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }
}
