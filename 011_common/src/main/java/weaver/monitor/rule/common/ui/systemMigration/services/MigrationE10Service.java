package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcUtils;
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

    /**
     * 生成中间件安装包（见 MiddlewareContext.prepareInstallPacket）
     */
    public boolean prepareInstallPacket() {
        boolean succ = MiddlewareContext.prepareInstallPacket();
        showMsg("生成中间件安装包" + (succ ? "成功" : "失败"), succ ? 0 : 1);
        return succ;
    }

    /**
     * 迁移到其他节点的 im 包（MIGRATION_DIR/uuid/sourceFileName）改为新节点的信息：包内文本配置中的源机器 ip 换为 ip，
     * 原安装路径换为新安装路径，再按原结构打回该包。源机器为原安装路径所在的 weaver-im 实例所在机器。
     */
    public boolean handleRobotNodeWeaverImMsg(MigrationDistributeEntity im, String migrationUuid, String ip) {
        File pkg = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator + im.getSourceFileName());
        if (!pkg.isFile()) {
            showMsg("未找到im迁移包:" + pkg, 1);
            return false;
        }
        String sourceIp = null;
        List<ServerInfo> imServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(im.getServerName());
        for (ServerInfo info : imServers == null ? new ArrayList<ServerInfo>() : imServers) {
            if (info.getMachineInfo() != null && StringUtils.equals(XcUtils.beautyPath(info.getInstallPath()), XcUtils.beautyPath(im.getLastInstallPath()))) {
                sourceIp = info.getMachineInfo().getIp();
            }
        }
        File work = new File(pkg.getParentFile(), pkg.getName() + "_handle");
        File tmp = new File(pkg.getParentFile(), pkg.getName() + "_handle.zip");
        try {
            FileUtil.del(work);
            ZipUtil.unzip(pkg, work);
            for (File file : FileUtil.loopFiles(work, f -> f.getName().matches(".*\\.(properties|conf|xml|yml|yaml|sh|json|ini|cfg)"))) {
                String text = FileUtil.readUtf8String(file);
                String replaced = text;
                if (StringUtils.isNotBlank(im.getLastInstallPath()) && StringUtils.isNotBlank(im.getInstallPath())) {
                    replaced = replaced.replace(im.getLastInstallPath(), im.getInstallPath());
                }
                if (StringUtils.isNotBlank(sourceIp) && !sourceIp.equals(ip)) {
                    replaced = replaced.replaceAll("(?<!\\d)" + Pattern.quote(sourceIp) + "(?!\\d)", Matcher.quoteReplacement(ip));
                }
                if (!replaced.equals(text)) {
                    FileUtil.writeUtf8String(replaced, file);
                }
            }
            ZipUtil.zip(work.getAbsolutePath(), tmp.getAbsolutePath(), false);
            FileUtil.del(pkg);
            FileUtil.move(tmp, pkg, true);
            showMsg("im迁移包已改为" + ip + "的配置");
            return true;
        } catch (RuntimeException e) {
            showMsg("处理im迁移包失败:" + e, 1);
            return false;
        } finally {
            FileUtil.del(work);
            FileUtil.del(tmp);
        }
    }
}
