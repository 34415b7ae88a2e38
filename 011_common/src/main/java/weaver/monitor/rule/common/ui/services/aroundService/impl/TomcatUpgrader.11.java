package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {
	/**
	 * 确保Windows服务已注册
	 */
	private boolean ensureWindowsServiceRegistered(String serviceName, String installPath,
	                                               boolean serviceExisted, String logPrefix, String targetId) {
		File binDir = new File(installPath, "bin");
		// The caller's serviceExisted flag is checked again against the live system. If the
		// service was expected but is now gone, execution falls through to a fresh registration,
		// which then returns false.
		if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
			try {
				// The order is executable path, then template parameters, then startup type. Any
				// failure is logged, pushed to the websocket and rethrown as a 500.
				updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
				syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
				updateWindowsServiceStartup(serviceName, binDir, logPrefix);
				LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
				return false;
			} catch (Exception e) {
				String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
				LoggerUtil.writeErrorLog(e, errorMsg);
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg);
			}
		}
		// The service appeared after the caller's check. Taking it over would wrongly claim
		// ownership of a service created elsewhere.
		if (!serviceExisted && windowsServiceExists(serviceName, installPath)) {
			throw new BaseException("500", logPrefix + "Windows 服务在注册前被其他操作创建，拒绝接管: " + serviceName);
		}
		registerWindowsService(serviceName, installPath, logPrefix, targetId);
		// The service must exist after registration and sc qc must report the resolved executable
		// before ownership is reported.
		boolean serviceExistsAfterRegistration = windowsServiceExists(serviceName, installPath);
		File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
		boolean binaryPathMatches = serviceExistsAfterRegistration
				&& serviceExecutable != null
				&& windowsServiceExecutablePathMatches(
				execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName),
				serviceExecutable.getAbsolutePath());
		if (serviceExistsAfterRegistration && binaryPathMatches) {
			return isWindowsServiceCreatedByCurrentUpgrade(
					serviceExisted, true, serviceExistsAfterRegistration, binaryPathMatches);
		}
		throw new BaseException("500", logPrefix + "Windows 服务注册后路径校验失败，拒绝记录事务所有权: " + serviceName);
	}

	/**
	 * This is true only when all four conditions hold. At the call site the last three are already
	 * true, so the result reduces to !serviceExistedBefore.
	 */
	static boolean isWindowsServiceCreatedByCurrentUpgrade(boolean serviceExistedBefore, boolean registrationCompleted,
	                                                       boolean serviceExistsAfter, boolean binaryPathMatches) {
		return !serviceExistedBefore && registrationCompleted && serviceExistsAfter && binaryPathMatches;
	}

	private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
		File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
		if (serviceExecutable == null) {
			throw new BaseException("500", "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
		}

		// The quotes keep a path containing spaces as one token, for example "C:\Program
		// Files\t\bin\tomcat9.exe" //RS//Tomcat9.
		String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
		execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "binPath=", imagePath);
		verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
		LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
	}

	private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir, String logPrefix) {
		List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
		if (windowsServiceExecutablePathMatches(outputLines, serviceExecutable.getAbsolutePath())) {
			LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + serviceExecutable.getAbsolutePath());
			return;
		}
		throw new BaseException("500", logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
				+ serviceExecutable.getAbsolutePath() + " //RS//" + serviceName + "，实际: "
				+ String.join(" | ", outputLines));
	}

	/**
	 * Lookup order is <serviceName>.exe, then the first tomcatN.exe, then the first other .exe.
	 * Names ending in w.exe, such as tomcat9w.exe, are skipped. Returns null when bin cannot be
	 * listed or has no candidate. The fallback depends on listFiles order, which is unspecified.
	 */
	private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
		File serviceNameExecutable = new File(binDir, serviceName + ".exe");
		if (serviceNameExecutable.isFile()) {
			return serviceNameExecutable;
		}
		File[] files = binDir.listFiles();
		if (files == null) {
			return null;
		}
		File fallback = null;
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (!file.isFile() || !name.endsWith(".exe") || name.endsWith("w.exe")) {
				continue;
			}
			if (name.matches("tomcat\\d+\\.exe")) {
				return file;
			}
			if (fallback == null) {
				fallback = file;
			}
		}
		return fallback;
	}

	private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
		execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "start=", "auto");
		verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
		LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
	}

	private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
		List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
		for (String line : outputLines) {
			String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
			// Either the text AUTO_START or the numeric form "START_TYPE : 2" is accepted.
			// Uppercasing first makes the match case-insensitive.
			if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
				LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
				return;
			}
		}
		throw new BaseException("500", logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
				+ String.join(" | ", outputLines));
	}

	/**
	 * 注册Windows服务
	 */
	private void registerWindowsService(String serviceName, String installPath, String logPrefix, String targetId) {
		File binDir = new File(installPath, "bin");
		File serviceBat = new File(binDir, "service.bat");

		if (!serviceBat.exists()) {
			String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
			LoggerUtil.writeInfoLog(errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}

		// One 30-minute deadline is shared by the install command and the wait loop. The later
		// startup update is not bound by it.
		long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
		try {
			// 注册服务
			execWindowsDirectCommandCheckedWithTimeout(binDir,
					requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "注册 Windows 服务超过阶段时限: " + serviceName),
					"cmd.exe", "/c", "service.bat", "install", serviceName);
			waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix, deadlineNanos);
			updateWindowsServiceStartup(serviceName, binDir, logPrefix);
			LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
		} catch (Exception e) {
			String errorMsg = logPrefix + "注册 Windows 服务失败: " + e.getMessage();
			LoggerUtil.writeErrorLog(e, errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}
	}

	private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
		int attempt = 0;
		while (remainingTimeoutMillis(deadlineNanos) > 0) {
			// sleepQuietly restores the interrupt flag instead of throwing. Without this check,
			// the loop would keep querying with no pause until the deadline.
			if (Thread.currentThread().isInterrupted()) {
				throw new BaseException("500", logPrefix + "等待 Windows 服务注册时被中断: " + serviceName);
			}
			attempt++;
			// Each query is capped at 60 s or the time left. With 3 s left, the query gets 3 s and
			// the sleep at most 3 s.
			long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(60));
			if (windowsServiceExists(serviceName, workDir, queryTimeoutMillis)) {
				LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
				return;
			}
			LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + attempt);
			sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(5), remainingTimeoutMillis(deadlineNanos)));
		}
		// The text says 30 minutes, but the actual limit is whatever deadline the caller passed.
		throw new BaseException("500", "等待 Windows 服务注册超过30分钟: " + serviceName);
	}

	private long remainingTimeoutMillis(long deadlineNanos) {
		long remainingNanos = deadlineNanos - System.nanoTime();
		if (remainingNanos <= 0) {
			return 0;
		}
		// Any positive remainder below 1 ms rounds up to 1, for example 500,000 ns becomes 1 ms.
		// This keeps it from reading as expired.
		return Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
	}

	private long serviceQueryTimeoutMillis(long deadlineNanos) {
		return Math.min(requireRemainingTimeoutMillis(deadlineNanos, "Windows 服务操作超过阶段时限"),
				TimeUnit.SECONDS.toMillis(60));
	}

	/**
	 * Throws instead of returning 0, so no command is started with a zero timeout.
	 */
	private long requireRemainingTimeoutMillis(long deadlineNanos, String timeoutMessage) {
		long remainingMillis = remainingTimeoutMillis(deadlineNanos);
		if (remainingMillis <= 0) {
			throw new BaseException("500", timeoutMessage);
		}
		return remainingMillis;
	}

	private void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 校验升级包中的 Tomcat 目录结构
	 */
	private void validateTomcatPackageStructure(String tomcatFile, String targetId) {
		// 获取包所在的目录
		String parentDir = FileUtil.getParent(tomcatFile, 1);
		// The millisecond timestamp gives repeated validations separate directories beside the
		// package.
		String tempDirName = "tomcat-update-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
		String tempDirPath = parentDir + File.separator + tempDirName;
		File tempDir = new File(tempDirPath);

		try {
			FileUtil.mkdir(tempDir);

			LoggerUtil.writeInfoLog("TomcatUpgrader: 校验升级包结构，解压命令: tar -zxf {} -C {}",
					new Object[]{tomcatFile, tempDirPath});
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");

			execWindowsDirectCommandChecked(tempDir, "tar", "-zxf", tomcatFile, "-C", tempDirPath);

			// The archive must unpack into a top-level directory named tomcat.
			File tomcatRoot = new File(tempDirPath, "tomcat");
			validateTomcatReplaceDirectories(tomcatRoot, "Tomcat升级包", false);
			File catalina = new File(tomcatRoot, "bin" + File.separator + "catalina.sh");
			File serverXml = new File(tomcatRoot, "conf" + File.separator + "server.xml");
			if (!catalina.isFile() || !serverXml.isFile()) {
				throw new BaseException("500", "Tomcat升级包结构不正确，缺少 bin/catalina.sh 或 conf/server.xml");
			}
			// The package must keep the template port 6666 in server.xml. Otherwise the existing
			// service port cannot be migrated, as the message states.
			if (!FileUtil.readUtf8String(serverXml).contains("port=\"6666\"")) {
				throw new BaseException("500", "Tomcat升级包 server.xml 缺少模板端口 port=\"6666\"，无法迁移现有服务端口");
			}

			LoggerUtil.writeInfoLog("TomcatUpgrader: Tomcat升级包结构校验通过");
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");

		} catch (BaseException e) {
			// BaseException is passed through unchanged so its message is not wrapped again. Only
			// other exceptions are logged, pushed and wrapped.
			throw e;
		} catch (Exception e) {
			String errorMsg = "Tomcat升级包结构校验失败: " + e.getMessage();
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg, new Object[]{e});

			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

			throw new BaseException("500", errorMsg);
		} finally {
			// The extraction is only for inspection, so it is deleted on every path, including
			// failures.
			FileUtil.del(tempDir);
		}
	}

	private void validateWindowsTomcatPackageStructure(String tomcatFile, String targetId) {
		String packageName = new File(tomcatFile).getName();
		// The name check ignores case, so Apache-Tomcat-9.ZIP passes.
		if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
			String errorMsg = "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}

		String parentDir = FileUtil.getParent(tomcatFile, 1);
		String tempDirName = "tomcat-update-win-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
		String tempDirPath = parentDir + File.separator + tempDirName;
		File tempDir = new File(tempDirPath);
		try {
			FileUtil.mkdir(tempDir);
			LoggerUtil.writeInfoLog("TomcatUpgrader: 校验Windows升级包结构，解压目录: " + tempDirPath);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
			ZipUtil.unzip(tomcatFile, tempDirPath);
			File tomcatHome = findTomcatHome(tempDir);
			// A null result is reported as a package missing bin, conf or lib.
			if (tomcatHome == null) {
				String errorMsg = "Windows Tomcat升级包结构不正确，apache-tomcat-*.zip 解压后缺少 bin、conf 或 lib";
				LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg);
			}
			LoggerUtil.writeInfoLog("TomcatUpgrader: Windows Tomcat升级包结构校验通过");
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			String errorMsg = "Windows Tomcat升级包结构校验失败: " + e.getMessage();
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg, new Object[]{e});
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		} finally {
			FileUtil.del(tempDir);
		}
	}

}
