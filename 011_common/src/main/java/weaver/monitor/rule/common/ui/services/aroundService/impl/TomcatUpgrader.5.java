package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.TomcatScriptUpdater;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {
    /**
     * Backup, replace and chmod all walk this list in this order, and the partial-backup restore
     * walks it in reverse. Only "work" may be missing from the old install. It is always recreated
     * empty and never taken from the package.
     */
    private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");

    /**
     * 本地 Linux Tomcat 升级主流程。
     *
     * <p>处理顺序：解压升级包 -> 校验目录和配置文件 -> 暂存原 Tomcat 配置文件 ->
     * 备份需要替换的 Tomcat 目录 -> 替换目录 -> 迁移原配置 -> 赋权 -> 校验新目录。</p>
     *
     * <p>升级过程中会通过 WebSocket 持续上报进度。任何阶段失败都会进入统一回滚逻辑。</p>
     *
     * @param tomcatFile Tomcat 升级包完整路径
     * @param targetId 业务实例 ID，用于 WebSocket 实时日志
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param installPath 原 Tomcat 安装目录
     * @param parentPath 安装目录的上级目录
     * @param dirName 服务目录名称
     * @param ip 服务所在 IP
     */
    private void handleLocalLinuxUpgrade(String tomcatFile, String targetId, String backupTimestamp,
                                         String logPrefix, String installPath, String parentPath,
                                         String dirName, String ip) {
        if (!FileUtil.exist(installPath)) {
            throw new BaseException("500", logPrefix + "安装路径不存在: " + installPath);
        }

        // Example: parentPath "/opt", backupTimestamp "T1", dirName "web" gives
        // "/opt/tomcat-update-linux-T1/web".
        String workDir = parentPath + File.separator
                + "tomcat-update-linux-" + backupTimestamp + File.separator + dirName;
        // This stays null until backupLinuxTomcatDirs returns. A failure during extraction,
        // validation or snapshot passes null to the rollback. A failed backup also leaves it null,
        // because that method restores its own partial moves before throwing.
        File backupDir = null;

        try {
            // 1. 解压新的 Tomcat 升级包
            File tomcatSourceDir = extractLinuxTomcatPackage(tomcatFile, workDir, logPrefix, targetId);

            // 2. 原 Tomcat 安装目录
            File installDir = new File(installPath);

            // 3. 校验升级包和原 Tomcat 的目录结构完整性
            validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
            // Both checks allow a missing work directory. The old install may not have one, and
            // the package's work is never used.
            validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
            // 4. 暂存原 Tomcat 的关键配置文件，后续需要迁移到新版本
            validateLinuxTomcatConfigFiles(tomcatSourceDir, installDir, logPrefix);
            // The snapshot has to be taken before step 5, because the backup moves bin and conf
            // out of installDir and catalina.sh and server.xml are no longer there afterwards. The
            // snapshot lives under workDir, which the finally block deletes, so migration has to
            // finish inside this try.
            File configSnapshotDir = snapshotLinuxTomcatConfig(installDir, new File(workDir), logPrefix);

            // 5. 备份原 Tomcat 目录，为后续失败回滚做准备
            LoggerUtil.writeInfoLog(logPrefix + "正在备份Tomcat目录，时间戳: " + backupTimestamp);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + "正在备份服务 " + dirName + " ip " + ip);
            backupDir = backupLinuxTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);

            // 6. 替换新版 Tomcat 目录
            replaceLinuxTomcatDirs(tomcatSourceDir, installDir, logPrefix, targetId);
            // 7. 迁移前版本配置文件
            migrateLinuxTomcatConfig(installDir, configSnapshotDir, logPrefix);
            // 8. 修正相关目录权限
            grantLinuxTomcatPermissions(installDir, logPrefix, targetId, dirName, ip);
            // 9. 最终校验新目录是否完整
            validateTomcatReplaceDirectories(installDir, logPrefix + "升级后 Tomcat");
            LoggerUtil.writeInfoLog(logPrefix + "本地Tomcat升级完成");
        } catch (Exception e) {
            // 任一阶段失败，统一回滚
            rollbackLinuxTomcatUpgrade(installPath, backupDir, logPrefix, targetId, e);
            // A BaseException keeps its own message. Anything else is wrapped with its message and
            // cause.
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            throw new BaseException("500", e.getMessage(), e);
        } finally {
            // Runs on success and on failure, and removes the extracted package and the config
            // snapshot with the work directory.
            cleanLinuxUpgradeWorkDir(workDir, logPrefix);
        }
    }

    /**
     * 校验待替换的 Tomcat 基础目录是否完整，要求 work 目录必须存在。
     *
     * @param tomcatDir 待校验 Tomcat 根目录
     * @param description 日志/错误描述，用于定位是升级包还是原目录
     */
    private void validateTomcatReplaceDirectories(File tomcatDir, String description) {
        // This overload always requires work to exist.
        validateTomcatReplaceDirectories(tomcatDir, description, true);
    }

    /**
     * 校验待替换的 Tomcat 基础目录是否完整，并允许调用方指定 work 目录是否必须存在。
     *
     * @param tomcatDir 待校验 Tomcat 根目录
     * @param description 日志/错误描述
     * @param requireWork 是否要求必须存在 work 目录
     */
    private void validateTomcatReplaceDirectories(File tomcatDir, String description, boolean requireWork) {
        if (tomcatDir == null || !tomcatDir.isDirectory()) {
            throw new BaseException("500", description + "目录不存在");
        }
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File dir = new File(tomcatDir, dirName);
            // The existence check does not follow links, but isDirectory below does. A dangling
            // "work" link is therefore treated as present and then fails. A link to a directory
            // passes.
            if (!requireWork && "work".equals(dirName) && !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // 不要求 work 目录时允许其缺失，替换流程会显式创建空 work 目录。
                continue;
            }
            if (!dir.isDirectory()) {
                throw new BaseException("500", description + "缺少目录: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * 校验老版本 Linux Tomcat 的 catalina.sh、server.xml 以及升级包内的 server.xml 是否存在。
     *
     * @param tomcatSourceDir 新版 Tomcat 升级包目录
     * @param installDir 老版本 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     */
    private void validateLinuxTomcatConfigFiles(File tomcatSourceDir, File installDir, String logPrefix) {
        File oldCatalina = new File(installDir, "bin" + File.separator + "catalina.sh");
        File oldServerXml = new File(installDir, "conf" + File.separator + "server.xml");
        File newServerXml = new File(tomcatSourceDir, "conf" + File.separator + "server.xml");
        // All three files are checked before anything is moved, so a missing one fails while the
        // install is still intact.
        if (!oldCatalina.isFile()) {
            throw new BaseException("500", logPrefix + "原 catalina.sh 不存在: " + oldCatalina.getAbsolutePath());
        }
        if (!oldServerXml.isFile()) {
            throw new BaseException("500", logPrefix + "原 server.xml 不存在: " + oldServerXml.getAbsolutePath());
        }
        if (!newServerXml.isFile()) {
            throw new BaseException("500", logPrefix + "升级包 server.xml 不存在: " + newServerXml.getAbsolutePath());
        }
    }

    /**
     * 在替换 Tomcat 目录之前暂存原配置文件。
     *
     * <p>当前只暂存 bin/catalina.sh 和 conf/server.xml；快照建在 workDir 下。</p>
     *
     * @param installDir 老版本 Tomcat 安装目录
     * @param workDir 本次升级临时工作目录
     * @param logPrefix 日志上下文前缀
     * @return 配置文件快照目录
     */
    private File snapshotLinuxTomcatConfig(File installDir, File workDir, String logPrefix) {
        File snapshotDir = new File(workDir, "original-config");
        File snapshotBinDir = new File(snapshotDir, "bin");
        File snapshotConfDir = new File(snapshotDir, "conf");
        try {
            FileUtil.mkdir(snapshotBinDir);
            FileUtil.mkdir(snapshotConfDir);
            // COPY_ATTRIBUTES keeps the file's attributes on the snapshot copies.
            Files.copy(new File(installDir, "bin" + File.separator + "catalina.sh").toPath(),
                    new File(snapshotBinDir, "catalina.sh").toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            Files.copy(new File(installDir, "conf" + File.separator + "server.xml").toPath(),
                    new File(snapshotConfDir, "server.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            return snapshotDir;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "暂存原 Tomcat 配置失败: " + e.getMessage(), e);
        }
    }

    /**
     * 备份 Linux Tomcat 中本次升级会被替换的目录。
     *
     * <p>备份目录结构为 parentDir/tomcat-update-bak/{timestamp}/{installDirName}。
     * 备份使用 move 语义。</p>
     *
     * <p>移动过程中失败会尽量把已移动的 Tomcat 子目录恢复。</p>
     *
     * @param installPath 原 Tomcat 安装目录
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @return 备份目录
     */
    private File backupLinuxTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        File installDir = new File(installPath);
        validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
        // Example: installPath "/opt/app/tomcat" with timestamp "T1" gives the backup
        // "/opt/app/tomcat-update-bak/T1/tomcat".
        String parentPath = FileUtil.getParent(installPath, 1);
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, installDir.getName());
        List<String> movedDirs = new ArrayList<>();
        try {
            // An existing backup for the same timestamp and directory name is never mixed into.
            // The check runs before mkdir creates it.
            if (backupDir.exists()) {
                throw new BaseException("500", logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
            }
            FileUtil.mkdir(backupDir);
            for (String dirName : TOMCAT_REPLACE_DIRS) {
                File source = new File(installDir, dirName);
                // Existence is tested without following links, so a symlinked subdirectory is
                // moved as the link itself.
                if (!pathExistsWithoutFollowingLinks(source)) {
                    if ("work".equals(dirName)) {
                        LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
                        continue;
                    }
                    throw new BaseException("500", logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
                }
                File target = new File(backupDir, dirName);
                moveTomcatEntry(source, target);
                // The entry is recorded right after the move, so the catch can restore it even
                // when the check below fails.
                movedDirs.add(dirName);
                if (!pathExistsWithoutFollowingLinks(target)) {
                    throw new BaseException("500", logPrefix + "备份目录失败: " + dirName);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Linux Tomcat目录移动备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (Exception e) {
            // This runs for every exception, including "backup directory exists". In that case
            // movedDirs is empty and nothing is restored.
            String restoreError = restorePartiallyMovedLinuxBackup(installDir, backupDir, movedDirs, logPrefix);
            String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage() + restoreError;
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg, e);
        }
    }

    /**
     * 备份过程中发现中间失败时，主动把已经移动到备份目录的 Tomcat 子目录恢复回原目录。
     *
     * @param installDir 原 Tomcat 安装目录
     * @param backupDir 本次备份目录
     * @param movedDirs 已移动完成的 Tomcat 子目录名称
     * @param logPrefix 日志上下文前缀
     * @return 追加到失败消息中的恢复结果说明
     */
    private String restorePartiallyMovedLinuxBackup(File installDir, File backupDir,
                                                    List<String> movedDirs, String logPrefix) {
        // Restores in reverse order of moving and stops at the first failure. Entries earlier in
        // the list then stay in the backup directory, and the returned message names the one that
        // failed.
        for (int i = movedDirs.size() - 1; i >= 0; i--) {
            String dirName = movedDirs.get(i);
            File backupItem = new File(backupDir, dirName);
            File originalItem = new File(installDir, dirName);
            try {
                // moveTomcatEntry refuses an existing target, so whatever now sits at the original
                // location is removed before the backup copy is moved back.
                if (pathExistsWithoutFollowingLinks(originalItem)) {
                    deleteTomcatEntry(originalItem);
                }
                moveTomcatEntry(backupItem, originalItem);
            } catch (Exception restoreException) {
                LoggerUtil.writeErrorLog(restoreException, logPrefix + "备份失败后恢复原目录失败: {}", dirName);
                return "；备份失败后的原目录恢复失败: " + dirName + ", " + restoreException.getMessage();
            }
        }
        return movedDirs.isEmpty() ? "" : "；已恢复备份过程中移动的原目录";
    }

    /**
     * 使用升级包中的 Tomcat 目录替换原安装目录中的对应目录。
     *
     * @param tomcatSourceDir 升级解压后的 tomcat 目录
     * @param installDir 原 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     */
    private void replaceLinuxTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            try {
                // This does nothing when the target is already gone. In the Linux flow the backup
                // has normally moved it out already. Deletion is re-checked below before anything
                // is placed there.
                deleteTomcatEntry(target);
                if (pathExistsWithoutFollowingLinks(target)) {
                    throw new BaseException("500", logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
                }
                if ("work".equals(dirName)) {
                    // createDirectory fails if the path exists, which the delete above rules out.
                    java.nio.file.Files.createDirectory(target.toPath());
                    LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
                } else {
                    moveTomcatEntry(source, target);
                }
                if (!target.isDirectory()) {
                    throw new BaseException("500", logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
                }
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
        }
    }

    /**
     * 将升级前 Tomcat 的 catalina.sh 和 server.xml 配置迁移到新版本目录。
     *
     * @param installDir 新版 Tomcat 安装目录
     * @param configSnapshotDir 老版本 Tomcat 配置快照目录
     * @param logPrefix 日志上下文前缀
     */
    private void migrateLinuxTomcatConfig(File installDir, File configSnapshotDir, String logPrefix) {
        File oldCatalina = new File(configSnapshotDir, "bin" + File.separator + "catalina.sh");
        File newBinDir = new File(installDir, "bin");
        // Copies the old catalina.sh into the new bin, overwriting the packaged one, and then
        // hands that file to the updater.
        FileUtil.copy(oldCatalina, newBinDir, true);
        TomcatScriptUpdater.updateCatalinaScript(new File(newBinDir, "catalina.sh").getAbsolutePath());
        LoggerUtil.writeInfoLog(logPrefix + "更新 catalina.sh 脚本成功");

        File oldServerXml = new File(configSnapshotDir, "conf" + File.separator + "server.xml");

        File newServerXml = new File(installDir, "conf" + File.separator + "server.xml");
        // server.xml is not copied. The updater receives the old snapshot path and the new file
        // path.
        TomcatScriptUpdater.updateServerScript(oldServerXml.getAbsolutePath(), newServerXml.getAbsolutePath());
        LoggerUtil.writeInfoLog(logPrefix + "更新 server.xml 配置文件成功");
    }

    /**
     * 移动 Tomcat 根目录下的单个子目录。
     *
     * <p>优先使用原子移动，不支持时退回普通移动。目标父目录会自动创建。</p>
     *
     * @param source 源目录
     * @param target 目标目录
     * @throws IOException 目录不存在、目标已存在或移动失败时抛出
     */
    private void moveTomcatEntry(File source, File target) throws IOException {
        if (!pathExistsWithoutFollowingLinks(source)) {
            throw new IOException("源目录不存在: " + source.getAbsolutePath());
        }
        // A move never merges into or replaces an existing entry.
        if (pathExistsWithoutFollowingLinks(target)) {
            throw new IOException("目标目录已存在: " + target.getAbsolutePath());
        }
        File parent = target.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try {
            // The atomic move is tried first. The plain fallback still cannot relocate a non-empty
            // directory across file stores; Files.move throws an IOException then.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), target.toPath());
        }
    }

    private boolean pathExistsWithoutFollowingLinks(File file) {
        return file != null && Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * 递归删除文件或目录，不跟随符号链接。
     */
    private void deleteTomcatEntry(File file) throws IOException {
        if (!pathExistsWithoutFollowingLinks(file)) {
            return;
        }
        // walkFileTree does not follow links by default. A symlink, even as the root, is deleted
        // as a link, and its target is left untouched.
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A directory that could not be fully listed ends the walk with that error instead
                // of being deleted half-empty.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * 解压 Linux Tomcat 升级包到隔离工作目录。
     *
     * <p>先清理旧工作目录，再通过 {@code execWindowsDirectCommandChecked} 执行
     * {@code tar -zxf} 解压包文件，避免旧文件残留影响本次解压结果。</p>
     *
     * @param tomcatFile Tomcat 升级包路径
     * @param workDir 本次升级解压隔离工作目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 实时日志
     * @return 解压后的新版 Tomcat 目录
     */
    private File extractLinuxTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            // Leftovers from an earlier run with the same timestamp and name are removed, so old
            // files cannot mix into this extraction.
            deleteTomcatEntry(workDirFile);
            FileUtil.mkdir(packageRoot);

            LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: tar -zxf {} -C {}", tomcatFile, packageRoot.getAbsolutePath());
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Tomcat 升级包");

            execWindowsDirectCommandChecked(packageRoot,
                    "tar", "-zxf", tomcatFile, "-C", packageRoot.getAbsolutePath());
            // The package must unpack to a top-level "tomcat" directory.
            File tomcatSourceDir = new File(packageRoot, "tomcat");
            if (!tomcatSourceDir.isDirectory()) {
                throw new BaseException("500", logPrefix + "解压后的 tomcat 目录不存在: " + tomcatSourceDir.getAbsolutePath());
            }
            return tomcatSourceDir;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "解压 Linux Tomcat 包失败: " + e.getMessage(), e);
        }
    }

    /**
     * 以复制方式备份 Windows Tomcat 中本次升级会被替换的目录。
     *
     * <p>备份目录结构为 parentDir/tomcat-update-bak/{timestamp}/{installDirName}。</p>
     *
     * @param installPath 原 Tomcat 安装目录
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @return 备份目录
     */
    private File backupWindowsTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        File installDir = new File(installPath);
        validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
        String parentPath = FileUtil.getParent(installPath, 1);
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, installDir.getName());
        try {
            if (backupDir.exists()) {
                throw new BaseException("500", logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
            }
            FileUtil.mkdir(backupDir);
            for (String dirName : TOMCAT_REPLACE_DIRS) {
                File source = new File(installDir, dirName);
                // Unlike the Linux backup, this check follows links, and the original directories
                // stay in place because they are copied.
                if (!source.isDirectory()) {
                    if ("work".equals(dirName)) {
                        LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
                        continue;
                    }
                    throw new BaseException("500", logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
                }
                copyTomcatDirWithAttributes(source, backupDir);
                if (!new File(backupDir, dirName).isDirectory()) {
                    throw new BaseException("500", logPrefix + "备份目录失败: " + dirName);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Windows Tomcat目录备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg, e);
        }
    }

    /**
     * 使用升级包中的 Tomcat 目录以复制方式替换 Windows 原安装目录中的对应目录。
     *
     * @param tomcatSourceDir 升级解压后的 tomcat 目录
     * @param installDir 原 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     */
    private void replaceWindowsTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            try {
                FileUtil.del(target);
                if (target.exists()) {
                    throw new BaseException("500", logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
                }
                if ("work".equals(dirName)) {
                    FileUtil.mkdir(target);
                    LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
                } else {
                    // Copies the source directory into installDir, which produces
                    // installDir/dirName checked below.
                    FileUtil.copy(source, installDir, true);
                }
                if (!target.isDirectory()) {
                    throw new BaseException("500", logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
                }
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg, e);
            }
        }
    }

    /**
     * 对替换后的 Tomcat 目录逐个执行 chmod -R 755。
     *
     * @param installDir Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @param dirName 服务目录名称
     * @param ip 服务所在 IP
     */
    private void grantLinuxTomcatPermissions(File installDir, String logPrefix, String targetId, String dirName,
                                             String ip) {
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                        + "正在给替换后的Tomcat目录赋权 " + dirName + " ip " + ip);
        // Covers work as well. All four directories exist after a successful replace.
        for (String replaceDir : TOMCAT_REPLACE_DIRS) {
            File replaceDirectory = new File(installDir, replaceDir);
            LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: chmod -R 755 {}", replaceDirectory.getAbsolutePath());
            execWindowsDirectCommandChecked(installDir, "chmod", "-R", "755", replaceDirectory.getAbsolutePath());
        }
    }
}
