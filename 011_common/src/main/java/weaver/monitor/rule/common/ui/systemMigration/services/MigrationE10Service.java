package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * E10 迁移：配置文件改写与进度消息，安装流程由子类（信创迁移 MigrationInstallService）实现
 */
public class MigrationE10Service {
    /** catalina.sh 中远程服务地址的参数名（与代理节点 fixCatalinaShRemoteConfig 改的是同一个） */
    private static final String REMOTE_CONFIG_KEY = "weaver.framework.remote.address";

    /** 页面消息，可为空（此时只写日志） */
    protected MigrationWsUtil wsUtil;
    protected JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public MigrationE10Service() {
    }

    public MigrationE10Service(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    /**
     * 按任务安装；本类没有安装流程，返回 false
     */
    public boolean install(String taskId) {
        showMsg("当前迁移方式不支持安装任务:" + taskId, 1);
        return false;
    }

    public void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /**
     * @param status 0 进行中，1 出错，2 完成
     */
    public void showMsg(String msg, int status) {
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg, status);
        } else {
            SystemMigrationLogger.info(msg);
        }
    }

    /**
     * 脚本输出中含 true 即为成功
     */
    public boolean checkResult(String result) {
        return result != null && result.contains("true");
    }

    /**
     * 文件中 src 全部（按字面）替换为 dst；只有读写出错时返回 false
     */
    public static boolean replaceFileStr(String path, String src, String dst) {
        return NacosBakProperties.replaceFileStr(path, src, dst);
    }

    /**
     * catalina.sh 中 -Dweaver.framework.remote.address 改为 urls；文件不存在或没有该参数返回 false
     */
    public boolean remoteConfigReplace(String catalinaFilePath, String urls) {
        File file = new File(catalinaFilePath);
        if (!file.isFile()) {
            return false;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("-D" + Pattern.quote(REMOTE_CONFIG_KEY) + "=[^\\s\"']*").matcher(content);
            if (!matcher.find()) {
                SystemMigrationLogger.info(catalinaFilePath + "中没有-D" + REMOTE_CONFIG_KEY);
                return false;
            }
            String replaced = matcher.replaceAll(Matcher.quoteReplacement("-D" + REMOTE_CONFIG_KEY + "=" + urls));
            Files.write(file.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("修改" + catalinaFilePath + "失败:" + e);
            return false;
        }
    }

    /**
     * catalina.sh 设置 export JAVA_HOME=jdkPath（已有则替换，没有则加在首行 #! 之后）
     */
    public boolean exportJavaHomePath(String jdkPath, String catalinaPath) {
        if (jdkPath == null || jdkPath.isEmpty() || catalinaPath == null || !new File(catalinaPath).isFile()) {
            return false;
        }
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(new File(catalinaPath).toPath(), StandardCharsets.UTF_8));
            String export = "export JAVA_HOME=" + jdkPath;
            boolean done = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("export JAVA_HOME=")) {
                    lines.set(i, export);
                    done = true;
                }
            }
            if (!done) {
                lines.add(lines.isEmpty() || !lines.get(0).startsWith("#!") ? 0 : 1, export);
            }
            Files.write(new File(catalinaPath).toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("设置JAVA_HOME失败:" + e);
            return false;
        }
    }
}
