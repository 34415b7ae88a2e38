/*
 * Deletes files and directories by running Windows cmd commands through SecurityProcessProxy,
 * choosing rd or del from what the path currently is. Each method ignores a path that does not
 * exist, and each waits for its command to end before returning.
 */
package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;

import weaver.monitor.util.SecurityProcessProxy;

/**
 * 文件处理工具
 *
 */
public class UpWinFileUtil {

    /**
     * 删除文件夹
     *
     * @param directory
     * @throws IOException
     * @throws InterruptedException
     */
    public static void forceDeleteDirectory(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if (!tagFile.exists()) {
            return;
        }

        try {
            // The absolute path is quoted so a name with spaces stays one argument; /s removes the
            // contents recursively and /q skips the confirmation prompt.
            String cmd = "cmd /c rd /s /q \"" + tagFile.getAbsolutePath() + "\"";
            Runtime.getRuntime();
            Process proc = SecurityProcessProxy.runtimeExec(cmd);
            // Waiting means the deletion has finished before the caller continues; the exit code
            // is not read, so only a thrown exception reports trouble.
            proc.waitFor();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 删除文件
     *
     * @param file  : absolute path
     * @throws IOException
     */
    public static void forceDeleteFile(String file) throws IOException, InterruptedException {
        File tagFile = new File(file);
        if (!tagFile.exists()) {
            return;
        }

        try {
            // /f also removes read-only files, /a selects files whatever their attributes, and /q
            // suppresses the prompt.
            String cmd = "cmd /c del /f /q /a \"" + tagFile.getAbsolutePath() + "\"";
            Runtime.getRuntime();
            Process proc = SecurityProcessProxy.runtimeExec(cmd);
            proc.waitFor();
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * 根据是文件还是文件夹进行删除
     *
     * @param directory
     * @throws IOException
     * @throws InterruptedException
     */
    public static void forceDelete(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        if (!tagFile.exists()) {
            return;
        }

        if (tagFile.isDirectory()) {
            forceDeleteDirectory(directory);
        } else {
            forceDeleteFile(directory);
        }
    }

}
