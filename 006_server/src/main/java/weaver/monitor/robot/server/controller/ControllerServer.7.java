package weaver.monitor.robot.server.controller;
import cn.hutool.core.io.file.FileCopier;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.WindowsHandleUtil;

public class ControllerServer implements PluginController {

	private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");

	/**
	 * 备份 Tomcat 所需升级目录。
	 */
	private File backupWindowsTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
		File installDir = new File(installPath);
		validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
		String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
		// Backup layout is <parent>/tomcat-update-bak/<backupTimestamp>/<installDirName>, e.g.
		// install D:\x\tomcat with timestamp T gives D:\x\tomcat-update-bak\T\tomcat.
		File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
		File backupDir = new File(backupTimestampDir, installDir.getName());
		try {
			// Refuses to reuse a timestamp so an earlier backup is never overwritten.
			if (backupDir.exists()) {
				throw new RuntimeException(logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
			}
			cn.hutool.core.io.FileUtil.mkdir(backupDir);
			for (String dirName : TOMCAT_REPLACE_DIRS) {
				File source = new File(installDir, dirName);
				if (!source.isDirectory()) {
					if ("work".equals(dirName)) {
						LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
						continue;
					}
					throw new RuntimeException(logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
				}
				// Copies the directory into backupDir as a child, which is why the check below
				// looks for backupDir/dirName.
				copyTomcatDirWithAttributes(source, backupDir);
				if (!new File(backupDir, dirName).isDirectory()) {
					throw new RuntimeException(logPrefix + "备份目录失败: " + dirName);
				}
			}
			LoggerUtil.writeInfoLog(logPrefix + "Windows Tomcat目录备份完成: " + backupDir.getAbsolutePath());
			return backupDir;
		} catch (Exception e) {
			String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage();
			LoggerUtil.writeErrorLog(e, errorMsg);
			UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
			throw new RuntimeException(errorMsg, e);
		}
	}

	/**
	 * 用升级包中的目录替换 Tomcat 目录；work 始终重建为空目录。
	 */
	private void replaceWindowsTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
		validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File source = new File(tomcatSourceDir, dirName);
			File target = new File(installDir, dirName);
			try {
				// The exists check turns a partial delete (e.g. a file still locked) into an error
				// instead of copying over leftovers.
				cn.hutool.core.io.FileUtil.del(target);
				if (target.exists()) {
					throw new RuntimeException(logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
				}
				if ("work".equals(dirName)) {
					cn.hutool.core.io.FileUtil.mkdir(target);
					LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
				} else {
					// Copies the directory into installDir, so it lands as installDir/dirName.
					cn.hutool.core.io.FileUtil.copy(source, installDir, true);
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
	 * 对替换后的 Tomcat 目录执行 chmod -R 755 赋权。
	 */
	private void grantLinuxTomcatPermissions(File installDir, String logPrefix, String targetId, String dirName, String ip) {
		UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在给替换后的Tomcat目录赋权 " + dirName + " ip " + ip);
		for (String replaceDir : TOMCAT_REPLACE_DIRS) {
			File replaceDirectory = new File(installDir, replaceDir);
			LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: chmod -R 755 {}", replaceDirectory.getAbsolutePath());
			execWindowsDirectCommandChecked(installDir, "chmod", "-R", "755", replaceDirectory.getAbsolutePath());
		}
	}

	/**
	 * Linux Tomcat 回滚：从备份移回各目录；备份中无 work 时回滚后保持不存在。
	 */
	private void restoreLinuxTomcatDirs(String installPath, File backupDir, String logPrefix) throws IOException {
		// Validates the whole backup before the loop deletes anything, so a missing bin, conf or
		// lib aborts the rollback with the installed directories still in place.
		validateLinuxBackupEntries(backupDir, logPrefix + "回滚备份");
		File installDir = new File(installPath);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			File targetItem = new File(installDir, dirName);
			// The installed entry is deleted before checking the backup, so when the backup has no
			// work directory, work ends up absent rather than keeping the upgraded one.
			deleteTomcatEntry(targetItem);
			// Checks the entry itself without following links, so a symlinked directory in the
			// backup still counts as present.
			if (!pathExistsWithoutFollowingLinks(backupItem)) {
				if ("work".equals(dirName)) {
					LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，回滚后保持不存在");
					continue;
				}
				throw new IOException(logPrefix + "回滚备份缺少目录: " + backupItem.getAbsolutePath());
			}
			moveTomcatEntry(backupItem, targetItem);
			if (!pathExistsWithoutFollowingLinks(targetItem)) {
				throw new IOException(logPrefix + "回滚目录后校验失败: " + dirName);
			}
			LoggerUtil.writeInfoLog(logPrefix + "回滚 Linux Tomcat 目录完成: " + dirName);
		}
	}

	/**
	 * 校验 Linux 备份目录中的必需条目；work 允许缺失以兼容无运行产物的 Tomcat。
	 */
	private void validateLinuxBackupEntries(File backupDir, String description) throws IOException {
		if (backupDir == null || !backupDir.isDirectory()) {
			throw new IOException(description + "目录不存在");
		}
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			if (!pathExistsWithoutFollowingLinks(backupItem) && !"work".equals(dirName)) {
				throw new IOException(description + "缺少目录: " + backupItem.getAbsolutePath());
			}
		}
	}

	/**
	 * Windows Tomcat 回滚：从备份复制各目录；备份中无 work 时回滚后保持不存在。
	 */
	private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
		validateTomcatReplaceDirectories(backupDir, logPrefix + "回滚备份", false);
		File installDir = new File(installPath);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			File targetItem = new File(installDir, dirName);
			cn.hutool.core.io.FileUtil.del(targetItem);
			if (targetItem.exists()) {
				throw new RuntimeException(logPrefix + "回滚时无法删除目录: " + targetItem.getAbsolutePath());
			}
			// work is the only directory allowed to be missing from the backup; any other missing
			// one fails inside copyTomcatDirWithAttributes or at the check below.
			if (!backupItem.isDirectory() && "work".equals(dirName)) {
				LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，Windows 回滚后保持不存在");
				continue;
			}
			copyTomcatDirWithAttributes(backupItem, installDir);
			if (!targetItem.isDirectory()) {
				throw new RuntimeException(logPrefix + "回滚目录后校验失败: " + dirName);
			}
			LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
		}
	}

	/**
	 * 复制 Tomcat 目录并保留文件属性。
	 */
	private void copyTomcatDirWithAttributes(File sourceDir, File targetParentDir) {
		// Override replaces existing files, and attributes such as timestamps are copied along
		// with the content.
		FileCopier.create(sourceDir, targetParentDir)
				.setOverride(true)
				.setCopyAttributes(true)
				.copy();
	}

	/**
	 * Linux 升级工作目录清理。
	 */
	private void cleanLinuxUpgradeWorkDir(String workDir, String logPrefix) {
		try {
			File workDirFile = new File(workDir);
			File workRoot = workDirFile.getParentFile();
			deleteTomcatEntry(workDirFile);
			// The shared parent is removed only once it is empty, so work directories of other
			// runs are kept.
			if (workRoot != null && workRoot.isDirectory()) {
				File[] files = workRoot.listFiles();
				if (files == null || files.length == 0) {
					cn.hutool.core.io.FileUtil.del(workRoot);
				}
			}
			LoggerUtil.writeInfoLog(logPrefix + "已清理 Linux Tomcat 升级临时目录: " + workDir);
		} catch (Exception e) {
			// Cleanup failures are only logged and never change the outcome of the upgrade.
			LoggerUtil.writeInfoLog(logPrefix + "清理 Linux Tomcat 升级临时目录失败: " + e.getMessage());
		}
	}

	/**
	 * Windows Tomcat 升级。
	 * 流程：停止服务并释放占用；备份并替换 Tomcat 目录；恢复端口与服务配置；失败时回滚。
	 */
	private Map<String, Object> upgradeMiddlewareWindows(final String installPath, final String tomcatFile, final String targetId, final String ip, final String backupTimestamp, final String serverName, final String serverPort, boolean transactionalWindowsUpgrade) {
		String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
		String dirName = new File(installPath).getName();
		String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
		String serviceName = null;
		File backupDir = null;
		String workDir = null;
		boolean serviceExisted = false;
		boolean lifecycleTouched = false;
		boolean serviceCreatedByCurrentUpgrade = false;
		WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot = WindowsServiceJavaRegistrySnapshot.empty();
		try {
			String packageName = new File(tomcatFile).getName();
			// The name check is case-insensitive; a rejected package returns code 0 without
			// touching the service.
			if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
				String errorMsg = logPrefix + "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
				return buildResult(0, "升级包结构不正确", errorMsg);
			}
			if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
				String errorMsg = logPrefix + "升级包文件不存在: " + tomcatFile;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：升级包文件不存在 " + dirName + " ip " + ip);
				return buildResult(0, "升级包文件不存在", errorMsg);
			}
			if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
				String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在 " + dirName + " ip " + ip);
				return buildResult(0, "Tomcat安装路径不存在", errorMsg);
			}

			// The registry snapshot is taken before stopping or replacing anything, so rollback
			// and updateWindowsServiceBat see the pre-upgrade service configuration.
			serviceName = resolveWindowsServiceName(serverName, installPath, logPrefix);
			serviceExisted = windowsServiceExists(serviceName, installPath);
			if (serviceExisted) {
				originalRegistrySnapshot = readWindowsServiceRegistrySnapshot(serviceName, installPath);
			}
			// Set before stopping the service, so any exception from here on triggers rollback,
			// while the earlier validation returns leave the service untouched.
			lifecycleTouched = true;
			stopWindowsService(serviceName, installPath, logPrefix);
			terminateWindowsSofficeProcesses(installPath, logPrefix);

			// A failure to release handles is only logged; the upgrade continues and relies on the
			// delete checks in replaceWindowsTomcatDirs.
			try {
				boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
				LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
			}

			backupDir = backupWindowsTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
			// Extraction goes to <parent>/tomcat-update-win-<backupTimestamp>/<dirName>, which
			// sits outside the install directory being replaced.
			workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
			File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
			File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, logPrefix, targetId);
			replaceWindowsTomcatDirs(tomcatSourceDir, new File(installPath), logPrefix, targetId);

			// The port is read from the backed-up conf because the replacement has already
			// overwritten conf with the package's server.xml; serverPort is only the fallback and
			// may leave the port empty.
			String port = readWindowsServerPort(new File(backupDir, "conf"));
			if (StrUtil.isBlank(port)) {
				port = StrUtil.emptyToDefault(serverPort, "");
			}
			replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
			updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"), originalRegistrySnapshot.toServiceConfig(), logPrefix, targetId);
			serviceCreatedByCurrentUpgrade = ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);
			// Only the transactional mode starts the service and waits; the extra result fields
			// tell the caller it ran that way.
			if (transactionalWindowsUpgrade) {
				startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
			}

			LoggerUtil.writeInfoLog(logPrefix + "升级成功");
			Map<String, Object> result = buildResult(1, "升级成功", "success");
			if (transactionalWindowsUpgrade) {
				result.put("windowsServiceRunning", true);
				result.put("windowsUpgradeProtocolVersion", 2);
			}
			return result;
		} catch (Exception e) {
			String errorMsg = "Windows 升级异常: " + e.getMessage();
			// Rollback needs a resolved service name. If rollback itself fails, its message is
			// appended and the original exception is still the one logged and returned.
			if (lifecycleTouched && StrUtil.isNotBlank(serviceName)) {
				try {
					rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, serviceExisted, serviceCreatedByCurrentUpgrade, originalRegistrySnapshot, logPrefix, targetId, transactionalWindowsUpgrade, e);
				} catch (Exception rollbackException) {
					errorMsg = errorMsg + "；回滚失败: " + rollbackException.getMessage();
				}
			}
			LoggerUtil.writeErrorLog(e, errorMsg);
			UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
			return buildResult(0, "升级失败", errorMsg);
		} finally {
			// Runs on every path, including the early returns before workDir is assigned.
			cleanWindowsUpgradeWorkDir(workDir, logPrefix);
		}
	}

	/**
	 * 识别 Windows 服务名：优先使用安装路径匹配的已有服务，否则回退到首个候选名。
	 */
	private String resolveWindowsServiceName(String serverName, String installPath, String logPrefix) {
		List<String> candidates = buildWindowsServiceNameCandidates(serverName, installPath);
		List<String> mismatchedNamedServices = new ArrayList<String>();
		for (String candidate : candidates) {
			if (windowsServiceExists(candidate, installPath)) {
				// A service found under a candidate name but pointing at another install path is
				// never reused. Such a mismatch blocks the upgrade only for non-default names;
				// Tomcat10/9/8 mismatches are just skipped.
				if (!windowsServiceBinaryPathMatches(candidate, installPath)) {
					LoggerUtil.writeInfoLog(logPrefix + "跳过 Windows 服务名，服务路径不匹配: " + candidate);
					if (!isDefaultTomcatServiceName(candidate)) {
						mismatchedNamedServices.add(candidate);
					}
					continue;
				}
				LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
				return candidate;
			}
		}
		if (!mismatchedNamedServices.isEmpty()) {
			throw new RuntimeException(logPrefix + "发现同名 Windows 服务但安装路径不匹配，拒绝修改: " + String.join(", ", mismatchedNamedServices));
		}
		// Without a match, the first candidate is used, e.g. "weaver_E10" for serverName
		// "E10-service".
		String fallback = candidates.isEmpty() ? "weaver_" + normalizeWindowsServerName(serverName) : candidates.get(0);
		LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
		return fallback;
	}

	/**
	 * 根据参数、安装目录和常见 Tomcat 服务名生成候选。
	 */
	private List<String> buildWindowsServiceNameCandidates(String serverName, String installPath) {
		// LinkedHashSet keeps priority order and drops duplicates. For example, serverName "E10"
		// with directory "E10" yields weaver_E10, weaver_e10, Tomcat10, Tomcat9, Tomcat8.
		LinkedHashSet<String> candidates = new LinkedHashSet<String>();
		String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();
		addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
		addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
		addWindowsServiceNameCandidate(candidates, "Tomcat10");
		addWindowsServiceNameCandidate(candidates, "Tomcat9");
		addWindowsServiceNameCandidate(candidates, "Tomcat8");
		return new ArrayList<String>(candidates);
	}

	/**
	 * 添加非空服务名候选。
	 */
	private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
		// Drops the bare "weaver_" built from a blank name and the empty string returned for
		// unknown names.
		if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
			candidates.add(serviceName);
		}
	}

	/**
	 * 已知目录和服务名映射。
	 */
	private String mapKnownWindowsServiceName(String name) {
		String normalized = normalizeWindowsServerName(name);
		if ("e10".equals(normalized)) {
			return "weaver_E10";
		}
		if ("weaver-secondev".equals(normalized)) {
			return "weaver_weaver-secondev";
		}
		if ("weaver-intunifyauth-backserver".equals(normalized)) {
			return "weaver_weaver-intunifyauth-backserver";
		}
		return "";
	}

	/**
	 * 规范化服务名片段：去除 -service 后缀并转为小写。
	 */
	private String normalizeWindowsServerName(String name) {
		String normalized = StrUtil.emptyToDefault(name, "").trim();
		// Example: " Foo-Service " becomes "foo". Locale.ROOT keeps lowercasing independent of the
		// system locale.
		if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
			normalized = normalized.substring(0, normalized.length() - "-service".length());
		}
		return normalized.toLowerCase(Locale.ROOT);
	}

}
