package weaver.monitor.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Const {
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
}
