/*
 * Thin static wrappers that start processes through ProcessBuilder or Runtime.exec, giving callers
 * one place to launch commands.
 */
package weaver.monitor.util;

import java.io.File;
import java.io.IOException;

public class SecurityProcessProxy {

    public SecurityProcessProxy() {
    }

    public static Process processStart(ProcessBuilder processBuilder) throws IOException {
        return processBuilder.start();
    }

    /**
     * Runtime.exec splits this string on whitespace without a shell, so pipes and quotes are
     * passed literally.
     */
    public static Process runtimeExec(String cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    public static Process runtimeExec(String[] cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    public static Process runtimeExec(String command,String[] envp, File dir) throws IOException {
        return Runtime.getRuntime().exec(command, envp, dir);
    }
}
