package weaver.monitor.dbmanager.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 控制台输入：输入不合法时提示并重新输入
 */
public class InputUtil {

    /**
     * 读取一行；输入已结束（EOF）时返回null。逐字节读取、不预读，之后的输入留给下一次读取或控制台程序
     */
    public static synchronized String readLine(String prompt) {
        ConsoleOutput.printf("%s", prompt);
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = System.in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            return new String(line.toByteArray(), Charset.defaultCharset()).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * System.in 上每次最多读到行尾的输入流：交给控制台程序（如H2 Shell）时不会预读它之后的输入
     */
    public static InputStream lineInput() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return System.in.read();
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = 0;
                while (n < len) {
                    int b = System.in.read();
                    if (b == -1) {
                        return n == 0 ? -1 : n;
                    }
                    buf[off + n++] = (byte) b;
                    if (b == '\n') {
                        break;
                    }
                }
                return n;
            }
        };
    }

    /**
     * 是/否输入，y/yes/是 为true，n/no/否 为false；输入结束时按否处理
     */
    public static boolean getBoolInput(String prompt) {
        while (true) {
            String line = readLine(prompt + " (y/n): ");
            if (line == null) {
                ConsoleOutput.println("");
                return false;
            }
            switch (line.toLowerCase()) {
                case "y", "yes", "是" -> {
                    return true;
                }
                case "n", "no", "否" -> {
                    return false;
                }
                default -> ConsoleOutput.println(AnsiUtil.error("无效输入: " + line + "，请输入 y 或 n"));
            }
        }
    }

    /**
     * 读取 min 到 max（含）之间的整数；输入结束时抛出 IllegalStateException
     */
    public static int getIntInput(String prompt, int min, int max) {
        while (true) {
            String line = readLine(prompt);
            if (line == null) {
                ConsoleOutput.println("");
                throw new IllegalStateException("输入已结束");
            }
            int value;
            try {
                value = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                ConsoleOutput.println(AnsiUtil.error("无效输入: " + line + "，请输入数字"));
                continue;
            }
            if (value < min || value > max) {
                ConsoleOutput.println(AnsiUtil.error("无效选项: " + value + "，请输入 " + min + "-" + max + " 之间的数字"));
                continue;
            }
            return value;
        }
    }
}
