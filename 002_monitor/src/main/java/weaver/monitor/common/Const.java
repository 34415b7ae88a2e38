package weaver.monitor.common;

public class Const {
    public static final String UTF8_CHARSET = "UTF-8";
}
