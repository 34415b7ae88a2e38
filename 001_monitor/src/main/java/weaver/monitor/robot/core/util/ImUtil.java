package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * IM 文件处理：covertFile 把文件的 Windows 换行（CRLF）转为 Unix 换行（LF），其它内容不变。
 */
public class ImUtil {

    private ImUtil() {
    }

    public static void covertFile(String source) throws IOException {
        File file = new File(source);
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), content.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8));
    }
}
