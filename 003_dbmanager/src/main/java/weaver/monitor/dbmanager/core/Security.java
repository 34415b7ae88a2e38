package weaver.monitor.dbmanager.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 操作前的权限检查：当前用户必须是运维平台目录的所有者（或root），并且能读写工具要改动的目录和文件
 * （根目录、数据源配置及其目录、数据库目录、备份目录）。不满足时提示后退出。
 */
public class Security {

    public static void verify() {
        Config config = Config.getInstance();
        String user = System.getProperty("user.name");
        List<String> problems = check(config, user);
        if (!problems.isEmpty()) {
            for (String problem : problems) {
                ConsoleOutput.println(AnsiUtil.error(problem));
            }
            System.exit(1);
        }
        ConsoleOutput.println(AnsiUtil.success("权限检查通过（当前用户: " + user + "）"));
    }

    static List<String> check(Config config, String user) {
        List<String> problems = new ArrayList<>();
        File root = new File(config.getEmonitorPath());
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        if (!windows && !"root".equals(user)) {
            try {
                String owner = Files.getOwner(root.toPath()).getName();
                if (!owner.equals(user)) {
                    problems.add("当前用户 " + user + " 不是运维平台目录的所有者 " + owner + "，请使用 " + owner + " 或 root 用户运行");
                }
            } catch (Exception e) {
                problems.add("无法读取运维平台目录的所有者: " + root + ", " + e.getMessage());
            }
        }
        File xml = new File(config.getEmonitorDataSourceXmlPath());
        File[] paths = {root, xml, xml.getParentFile(), new File(config.getEmonitorDbPath()).getParentFile(),
                new File(config.getEmonitorBackupPath())};
        for (File f : paths) {
            if (!f.exists()) {
                continue;
            }
            Path p = f.toPath();
            if (!Files.isReadable(p) || !Files.isWritable(p) || (f.isDirectory() && !Files.isExecutable(p))) {
                problems.add("当前用户 " + user + " 没有读写权限: " + f.getAbsolutePath());
            }
        }
        return problems;
    }
}
