package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * 信创迁移与部署的小工具：路径整理、文件读写、备份、异常文本
 */
public class XcUtils {

    private static final Logger logger = Logger.getLogger(XcUtils.class);

    /**
     * 路径统一为 / 分隔并合并连续的 /
     */
    public static String beautyPath(String path) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * 删除文件或目录（含子目录），不存在时为 true
     */
    public static boolean deleteFile(String path) {
        return FileUtil.del(path);
    }

    /**
     * 把文件或目录改名为 原名_yyyyMMddHHmmss 作为备份，不存在时不处理
     */
    public static void fileBak(String path) {
        File file = new File(path);
        if (file.exists()) {
            FileUtil.rename(file, file.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), true);
        }
    }

    public static String getExceptionString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * 读文件全文（UTF-8），不存在时为空串
     */
    public static String readContent2String(String path) throws IOException {
        File file = new File(path);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * 以 UTF-8 写入全文（覆盖），缺少的上级目录一并建立
     */
    public static void writeContent2File(String path, String content) throws IOException {
        File file = new File(path).getAbsoluteFile();
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 把运维平台当前的信创工具包（e10monitor.jar、server.jar 与两个 websocket 包）下发到每台启用机器的
     * &lt;运维目录&gt;/package/xcMigration/tomcat，之后在这些机器上执行的中间件脚本用的是当前版本
     */
    public void updateToolJarsCur() {
        List<String> jars = Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET,
                InstallConstant.infor_WEBSOCKET);
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            String toolDir = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
            for (String jar : jars) {
                if (!new File(jar).isFile()) {
                    logger.warn("信创工具包不存在，跳过:" + jar);
                    continue;
                }
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(machineInfo.getIp(), jar, toolDir);
                logger.info("更新" + machineInfo.getIp() + "的工具包" + jar + "结果:" + result.isSuccess());
            }
        }
    }
}
