package weaver.monitor.robot.server.controller;

import cn.hutool.system.SystemUtil;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;

/**
 * Implements the Linux Tomcat directory swap upgrade: extract, back up by moving, replace, migrate
 * config, and roll back on failure. Also provides temp file cleanup.
 */
public class ControllerServer implements PluginController {

  /**
   * Tomcat 升级包 tomcat/ 下会覆盖到安装目录的运行期结构。
   * work 在替换时重建为空目录，避免沿用旧 Tomcat 运行产物。
   */
  private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");

  /**
   * Returns false only for a null path or when every strategy throws. A path that is already
   * missing counts as cleaned.
   */
  public boolean cleanTempFile(Path filePath) {
    if (filePath == null) {
      LoggerUtil.writeInfoLog("文件路径为空，无法清理");
      return false;
    }

    // Files.exists follows links, so a dangling symlink is treated as missing and is left in
    // place.
    if (!Files.exists(filePath)) {
      LoggerUtil.writeInfoLog("文件不存在，无需清理: " + filePath);
      return true;
    }

    // Strategies are tried in order. hutool's false result is turned into an exception so that it
    // is logged and recorded like the others.
    List<FileDeleteStrategy> strategies = Arrays.asList(
      () -> {
        boolean result = cn.hutool.core.io.FileUtil.del(filePath.toFile());
        if (!result) throw new RuntimeException("hutool删除返回false");
        return result;
      },
      () -> {
        FileUtils.forceDelete(filePath.toFile());
        return true;
      },
      () -> {
        // This throws for a non-empty directory, so only empty directories or files are removed by
        // this last attempt.
        Files.deleteIfExists(filePath);
        return true;  // deleteIfExists不抛异常即表示成功
      }
    );

    Exception lastException = null;
    for (int i = 0; i < strategies.size(); i++) {
      try {
        boolean success = strategies.get(i).delete();
        if (success) { // 返回 false 时继续尝试下一个策略
          LoggerUtil.writeInfoLog(String.format("策略%d成功清理临时文件: %s", i + 1, filePath));
          return true;
        }
      } catch (Exception e) {
        lastException = e;
        LoggerUtil.writeInfoLog(String.format("策略%d删除失败: %s", i + 1, e.getMessage()));
      }
    }

    // Every strategy either returns true or throws, so reaching here means lastException holds the
    // last strategy's error.
    LoggerUtil.writeErrorLog(lastException, "所有删除策略均失败: " + filePath);
    return false;
  }

  /**
   * 统一 Tomcat 安装路径 key。
   * <p>
   * 优先取真实路径，失败时取规范化的绝对路径；Windows 下转为小写以忽略大小写。
   */
  private String normalizeTomcatUpgradePathKey(String installPath) {
    // toRealPath resolves symlinks and throws if the path does not exist, in which case the plain
    // normalized absolute path is used. Relative paths resolve against the working directory.
    Path installPathValue = new File(installPath).getAbsoluteFile().toPath();
    String normalized;
    try {
      normalized = installPathValue.toRealPath().normalize().toString();
    } catch (IOException e) {
      normalized = installPathValue.normalize().toString();
    }
    // Locale.ROOT keeps the lowercasing independent of the default locale, so the same path always
    // yields the same key.
    return SystemUtil.getOsInfo().isWindows() 
      ? normalized.toLowerCase(Locale.ROOT) 
      : normalized;
  }

  /**
   * 执行 Linux 套件 Tomcat 目录替换升级。
   * <p>
   * 升级包内必须包含 tomcat/ 目录，替换时只覆盖 bin/conf/work/lib 到当前 Tomcat 安装目录。
   * <p>
   * 升级流程：解压到工作目录 → 备份当前四个运行期目录 → 替换 → 迁移 catalina.sh 和 server.xml。
   * 失败时若已完成备份，会尝试回滚到备份目录；工作目录在结束时清理。
   *
   * @param installPath  Linux 套件 Tomcat 安装根路径
   * @param tomcatFile   Linux Tomcat 升级包绝对路径（tar.gz，解压后含 tomcat/ 目录）
   * @param targetId     WebSocket 消息推送目标 ID
   * @param ip           升级目标主机 IP
   * @param backupTimestamp 统一升级时间戳，用于工作目录名和备份目录名
   */
  private Map<String, Object> upgradeMiddlewareLinux(String installPath, String tomcatFile, String targetId, String ip, String backupTimestamp) {
    String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
    String dirName = new File(installPath).getName();
    String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
    // For installPath /opt/app/tomcat and timestamp T, the work directory is
    // /opt/app/tomcat-update-linux-T/tomcat.
    String workDir = parentPath + File.separator + "tomcat-update-linux-" + backupTimestamp + File.separator + dirName;
    File backupDir = null;

    try {
      if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
        throw new RuntimeException(logPrefix + "升级包文件不存在: " + tomcatFile);
      }
      if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
        throw new RuntimeException(logPrefix + "Tomcat安装路径不存在: " + installPath);
      }

      File tomcatSourceDir = extractLinuxTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
      File installDir = new File(installPath);
      validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
      validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
      // All checks run before anything in the install directory is moved.
      validateLinuxTomcatConfigFiles(tomcatSourceDir, installDir, logPrefix);

      // The snapshot must be taken before the backup moves bin and conf out of the install
      // directory. Migration reads the original catalina.sh and server.xml from here after they
      // have been replaced.
      File configSnapshotDir = snapshotLinuxTomcatConfig(installDir, new File(workDir), logPrefix);
      LoggerUtil.writeInfoLog(logPrefix + "开始备份Tomcat目录");
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在备份当前服务文件 " + dirName + " " + "ip" + " " + ip);

      // backupDir stays null until every directory has been moved. A partial backup is undone
      // inside backupLinuxTomcatDirs, so the catch below rolls back only a complete backup.
      backupDir = backupLinuxTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
      replaceLinuxTomcatDirs(tomcatSourceDir, installDir, logPrefix, targetId);
      migrateLinuxTomcatConfig(installDir, configSnapshotDir, logPrefix);
      grantLinuxTomcatPermissions(installDir, logPrefix, targetId, dirName, ip);
      // After replacement work must exist, so the stricter check is used.
      validateTomcatReplaceDirectories(installDir, logPrefix + "升级后 Tomcat");

      LoggerUtil.writeInfoLog(logPrefix + "升级成功");
      return buildResult(1, "升级成功", "success");
    } catch (Exception e) {
      String errorMsg = "Linux 升级异常: " + e.getMessage();
      if (backupDir != null) {
        try {
          restoreLinuxTomcatDirs(installPath, backupDir, logPrefix);
          LoggerUtil.writeInfoLog(logPrefix + "回滚完成");
          UpgradeNettyHandler.sendMsgToWSHandler(targetId, logPrefix + "回滚完成");
        } catch (Exception rollbackException) {
          errorMsg += "；回滚失败: " + rollbackException.getMessage();
        }
      }
      LoggerUtil.writeErrorLog(e, errorMsg);
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
      return buildResult(0, "升级失败", errorMsg);
    } finally {
      // This runs on success and on failure, and it removes the extracted package and the config
      // snapshot under workDir.
      cleanLinuxUpgradeWorkDir(workDir, logPrefix);
    }
  }

  /**
   * 在工作目录下的 package 子目录中解压 Linux Tomcat 包。
   * <p>
   * 解压完成后返回解压目录中的 tomcat 子目录，该目录作为替换源。
   *
   * @param tomcatFile Linux Tomcat 升级包绝对路径
   * @param workDir    升级工作目录绝对路径，包含 package 和暂存的原始配置；不直接替换运行中的 Tomcat 目录
   * @param logPrefix  日志前缀（用于定位远程服务和 IP）
   * @param targetId   WebSocket 推送目标 ID
   * @return 解压后的 tomcat 目录
   */
  private File extractLinuxTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
    File workDirFile = new File(workDir);
    File packageRoot = new File(workDirFile, "package");
    try {
      // Any leftover workDir from an earlier run with the same timestamp is removed so stale files
      // cannot mix with the new extraction.
      deleteTomcatEntry(workDirFile);
      cn.hutool.core.io.FileUtil.mkdir(packageRoot);
      LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: tar -zxf {} -C {}", new Object[]{tomcatFile, packageRoot.getAbsolutePath()});
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在解压 Tomcat 升级包");
      execWindowsDirectCommandChecked(packageRoot, "tar", "-zxf", tomcatFile, "-C", packageRoot.getAbsolutePath());

      File tomcatSourceDir = new File(packageRoot, "tomcat");
      if (!tomcatSourceDir.isDirectory()) {
        throw new RuntimeException(logPrefix + "解压后的 tomcat 目录不存在: " + tomcatSourceDir.getAbsolutePath());
      }
      return tomcatSourceDir;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(logPrefix + "解压 Linux Tomcat 包失败: " + e.getMessage(), e);
    }
  }

  private void validateTomcatReplaceDirectories(File tomcatDir, String description) {
    validateTomcatReplaceDirectories(tomcatDir, description, true);
  }

  /**
   * 校验 bin/conf/work/lib 均为目录。
   * requireWork 为 false 时允许 work 不存在（不跟随符号链接判断）。
   */
  private void validateTomcatReplaceDirectories(File tomcatDir, String description, boolean requireWork) {
    if (tomcatDir == null || !tomcatDir.isDirectory()) {
      throw new RuntimeException(description + "目录不存在");
    }
    for (String dirName : TOMCAT_REPLACE_DIRS) {
      File dir = new File(tomcatDir, dirName);
      // && binds tighter than ||, so this reads as (work may be absent and is absent) or (entry is
      // a directory). A dangling work symlink exists without following links but is not a
      // directory, so it still fails. A symlink to a directory passes, because isDirectory follows
      // links.
      if (!requireWork && "work".equals(dirName) && !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS)
          || dir.isDirectory()) {
        continue;
      }
      throw new RuntimeException(description + "缺少目录: " + dir.getAbsolutePath());
    }
  }

  /**
   * 校验原 catalina.sh、原 server.xml 和升级包 server.xml 均存在。
   */
  private void validateLinuxTomcatConfigFiles(File tomcatSourceDir, File installDir, String logPrefix) {
    File oldCatalina = new File(installDir, "bin" + File.separator + "catalina.sh");
    File oldServerXml = new File(installDir, "conf" + File.separator + "server.xml");
    File newServerXml = new File(tomcatSourceDir, "conf" + File.separator + "server.xml");
    if (!oldCatalina.isFile()) {
      throw new RuntimeException(logPrefix + "原 catalina.sh 不存在: " + oldCatalina.getAbsolutePath());
    }
    if (!oldServerXml.isFile()) {
      throw new RuntimeException(logPrefix + "原 server.xml 不存在: " + oldServerXml.getAbsolutePath());
    }
    if (!newServerXml.isFile()) {
      throw new RuntimeException(logPrefix + "升级包 server.xml 不存在: " + newServerXml.getAbsolutePath());
    }
  }

  /**
   * 保存原始 catalina.sh 和 server.xml。
   * <p>
   * 暂存到工作目录的 original-config 下，供替换目录后迁移配置使用。
   */
  private File snapshotLinuxTomcatConfig(File installDir, File workDir, String logPrefix) {
    File snapshotDir = new File(workDir, "original-config");
    File snapshotBinDir = new File(snapshotDir, "bin");
    File snapshotConfDir = new File(snapshotDir, "conf");
    try {
      cn.hutool.core.io.FileUtil.mkdir(snapshotBinDir);
      cn.hutool.core.io.FileUtil.mkdir(snapshotConfDir);
      Files.copy(new File(installDir, "bin" + File.separator + "catalina.sh").toPath(), new File(snapshotBinDir,
        "catalina.sh").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      Files.copy(new File(installDir, "conf" + File.separator + "server.xml").toPath(),
        new File(snapshotConfDir, "server.xml").toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES);
      return snapshotDir;
    } catch (Exception e) {
      throw new RuntimeException(logPrefix + "暂存原 Tomcat 配置失败: " + e.getMessage(), e);
    }
  }

  /**
   * 把原 Tomcat 目录移动到备份目录；移动失败时尽量把已经移走的目录恢复回去。
   */
  private File backupLinuxTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
    File installDir = new File(installPath);
    validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
    // 备份根目录格式："/install-parent/tomcat-update-bak/<backupTimestamp>"，
    // 再按安装目录名创建子目录，保证同一次升级内多个 Tomcat 可区分且不互相覆盖。
    String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
    File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
    File backupDir = new File(backupTimestampDir, installDir.getName());
    java.util.List<String> movedDirs = new java.util.ArrayList<>();

    try {
      // A backup folder is never overwritten. Rerunning with the same backupTimestamp for the same
      // directory name fails here, before anything is moved.
      if (backupDir.exists()) {
        throw new RuntimeException(logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
      }
      cn.hutool.core.io.FileUtil.mkdir(backupDir);
      for (String dirName : TOMCAT_REPLACE_DIRS) {
        File source = new File(installDir, dirName);
        if (!pathExistsWithoutFollowingLinks(source)) {
          if ("work".equals(dirName)) {
            // work 缺失时按空运行目录兼容，替换阶段会补建空 work。
            LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
            continue;
          }
          throw new RuntimeException(logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
        }
        File target = new File(backupDir, dirName);
        moveTomcatEntry(source, target);
        movedDirs.add(dirName);
        // The move is confirmed by checking the backup side before the directory is counted as
        // backed up.
        if (!pathExistsWithoutFollowingLinks(target)) {
          throw new RuntimeException(logPrefix + "备份目录失败: " + dirName);
        }
      }
      LoggerUtil.writeInfoLog(logPrefix + "Linux Tomcat目录移动备份完成: " + backupDir.getAbsolutePath());
      return backupDir;
    } catch (Exception e) {
      String restoreError = restorePartiallyMovedLinuxBackup(installDir, backupDir, movedDirs, logPrefix);
      String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage() + restoreError;
      LoggerUtil.writeErrorLog(e, errorMsg);
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
      throw new RuntimeException(errorMsg, e);
    }
  }

  private String restorePartiallyMovedLinuxBackup(File installDir, File backupDir, java.util.List<String> movedDirs, String logPrefix) {
    // Moved directories are put back in reverse order. Restoring stops at the first failure and
    // reports that directory, so the later entries stay in the backup.
    for (int i = movedDirs.size() - 1; i >= 0; i--) {
      String dirName = movedDirs.get(i);
      File backupItem = new File(backupDir, dirName);
      File originalItem = new File(installDir, dirName);
      try {
        if (pathExistsWithoutFollowingLinks(originalItem)) {
          deleteTomcatEntry(originalItem);
        }
        moveTomcatEntry(backupItem, originalItem);
      } catch (Exception restoreException) {
        LoggerUtil.writeErrorLog(restoreException, logPrefix + "备份失败后恢复原目录失败: {}", new Object[]{dirName});
        return "；备份失败后的原目录恢复失败: " + dirName + ", " + restoreException.getMessage();
      }
    }
    // If nothing was moved, there is nothing to report.
    return movedDirs.isEmpty() ? "" : "；已恢复备份过程中移动的原目录";
  }

  /**
   * 把新解压的 tomcat 目录中的 bin/conf/lib 逐个移动到当前 Tomcat 安装目录，work 重建为空目录。
   */
  private void replaceLinuxTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
    validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
    cn.hutool.core.io.FileUtil.mkdir(installDir);
    for (String dirName : TOMCAT_REPLACE_DIRS) {
      File source = new File(tomcatSourceDir, dirName);
      File target = new File(installDir, dirName);
      try {
        // Normally the backup has already emptied this slot. Deleting it covers any leftover entry
        // so the move or create below does not hit an existing target.
        deleteTomcatEntry(target);
        if (pathExistsWithoutFollowingLinks(target)) {
          throw new RuntimeException(logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
        }
        if ("work".equals(dirName)) {
          // The packaged work directory is never moved in. createDirectory needs installDir, which
          // the mkdir above ensures.
          Files.createDirectory(target.toPath());
          LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
        } else {
          moveTomcatEntry(source, target);
        }
        if (!target.isDirectory()) {
          throw new RuntimeException(logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
        }
        LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
      } catch (Exception e) {
        String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
        LoggerUtil.writeErrorLog(e, errorMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
        throw new RuntimeException(errorMsg, e);
      }
    }
  }

  /**
   * 用暂存的原 catalina.sh 覆盖新 bin 目录后更新脚本，并依据原 server.xml 更新新版本 server.xml。
   */
  private void migrateLinuxTomcatConfig(File installDir, File configSnapshotDir, String logPrefix) {
    File oldCatalina = new File(configSnapshotDir, "bin" + File.separator + "catalina.sh");
    File newBinDir = new File(installDir, "bin");
    // The packaged catalina.sh is overwritten with the original before the script update runs on
    // it.
    cn.hutool.core.io.FileUtil.copy(oldCatalina, newBinDir, true);
    TomcatScriptUpdater.updateCatalinaScript(new File(newBinDir, "catalina.sh").getAbsolutePath());
    LoggerUtil.writeInfoLog(logPrefix + "更新 catalina.sh 脚本成功");

    File oldServerXml = new File(configSnapshotDir, "conf" + File.separator + "server.xml");
    File newServerXml = new File(installDir, "conf" + File.separator + "server.xml");
    TomcatScriptUpdater.updateServerScript(oldServerXml.getAbsolutePath(), newServerXml.getAbsolutePath());
    LoggerUtil.writeInfoLog(logPrefix + "更新 server.xml 配置文件成功");
  }

  /**
   * 优先用原子 move 移动目录；不支持原子移动时退回普通 move。
   */
  private void moveTomcatEntry(File source, File target) throws IOException {
    // 源不存在或目标已存在时拒绝移动
    if (!pathExistsWithoutFollowingLinks(source)) {
      throw new IOException("源目录不存在: " + source.getAbsolutePath());
    }
    if (pathExistsWithoutFollowingLinks(target)) {
      throw new IOException("目标目录已存在: " + target.getAbsolutePath());
    }
    File parent = target.getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    try {
      // An atomic rename within one file system is tried first. The plain move runs only when
      // atomic moves are unsupported. Neither passes REPLACE_EXISTING, and the checks above
      // already refuse an existing target.
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(source.toPath(), target.toPath());
    }
  }

  /**
   * 按链接自身判断是否存在，不跟随符号链接。
   */
  private boolean pathExistsWithoutFollowingLinks(File file) {
    return file != null && Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * 删除文件或目录，遇到符号链接时只删除链接自身，不删除其指向的外部目录内容。
   */
  private void deleteTomcatEntry(File file) throws IOException {
    if (!pathExistsWithoutFollowingLinks(file)) {
      return;
    }
    // walkFileTree does not follow links unless asked, so a symlink at the root or inside is
    // deleted as a file and its target is left untouched.
    Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
        Files.delete(path);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // exc is set when a directory's entries could not be read. Rethrowing it keeps the walk
        // from deleting that directory as if it were empty.
        if (exc != null) {
          throw exc;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  // 清理策略函数式接口（支持lambda）
  @FunctionalInterface
  private interface FileDeleteStrategy {
    boolean delete() throws Exception;
  }
}
