/*
 * Deletes files and directory trees on Windows by running cmd through SecurityProcessProxy: rd /s
 * /q for directories and del /f /q /a for files. Each call blocks until the command exits.
 * forceDelete chooses between the two by whether the path is a directory. All three return quietly
 * when the path does not exist.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import weaver.monitor.util.SecurityProcessProxy;

public class UpWinFileUtil {

    /**
     * 文件夹强制删除
     *
     * @param directory 需要删除的文件目录
     * @throws IOException IO异常
     */
    public static void forceDeleteDirectory(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        //校验需要删除的源文件对象
        if (!tagFile.exists()) {
            return;
        }
        Process proc = null;

        try {
            // 通过cmd命令的方式删除
            String cmd = "cmd /c rd /s /q \"" + tagFile.getAbsolutePath() + "\"";
            proc = SecurityProcessProxy.runtimeExec(cmd);
            // waitFor blocks until cmd ends, but the exit code is never read, so a deletion that
            // cmd reports as failed does not throw here.
            proc.waitFor();
        } catch (Exception e) {
            // The exception is rethrown unchanged, so IOException and InterruptedException reach
            // the caller as declared.
            throw e;
        } finally {
            closeStreams(proc);
        }
    }

    /**
     * 文件强制删除
     *
     * @param file 需要删除的文件
     * @throws IOException IO异常
     */
    public static void forceDeleteFile(String file) throws IOException, InterruptedException {
        File tagFile = new File(file);
        //校验需要删除的源文件对象
        if (!tagFile.exists()) {
            return;
        }
        Process proc = null;
        try {
            // 通过cmd命令的方式删除
            String cmd = "cmd /c del /f /q /a \"" + tagFile.getAbsolutePath() + "\"";

            proc = SecurityProcessProxy.runtimeExec(cmd);
            proc.waitFor();
        } catch (Exception e) {
            throw e;
        } finally {
            closeStreams(proc);
        }
    }

    public static void forceDelete(String directory) throws IOException, InterruptedException {
        File tagFile = new File(directory);
        //校验需要删除的源文件对象
        if (!tagFile.exists()) {
            return;
        }
        // 按目录或文件分别通过cmd命令删除
        if (tagFile.isDirectory()) {
            forceDeleteDirectory(directory);
        } else {
            forceDeleteFile(directory);
        }
    }

    private static void closeStreams(Process proc) {
        if (proc != null) {
            IOUtils.closeQuietly(proc.getOutputStream(), proc.getInputStream(), proc.getErrorStream());
        }
    }


}
