package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {

	MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

	/**
	 * 保护 activeStopServerKeys 与 activeStartServerKeys 的锁。
	 */
	private final Object dependentStartLock = new Object();
	/**
	 * 当前仍有停止命令在执行但尚未返回的服务。
	 */
	private final Set<String> activeStopServerKeys = new HashSet<String>();
	/**
	 * 当前仍有启动命令未返回的服务。
	 */
	private final Set<String> activeStartServerKeys = new HashSet<String>();

	/**
	 * 2 hours is 7,200,000 ms and 1 minute is 60,000 ms, both well inside int range.
	 */
	private static final int REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.HOURS.toMillis(2L);
	private static final int REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1L);

	/**
	 * Non-backserver entries come first and backservers last. Each group keeps its input order.
	 */
	private List<ServerInfo> orderWindowsServersForUpgrade(List<ServerInfo> servers) {
		List<ServerInfo> orderedServers = new ArrayList<ServerInfo>();
		for (ServerInfo server : servers) {
			if (!isIntunifyAuthBackserver(server)) {
				orderedServers.add(server);
			}
		}
		for (ServerInfo server : servers) {
			if (isIntunifyAuthBackserver(server)) {
				orderedServers.add(server);
			}
		}
		return orderedServers;
	}

	/**
	 * Master monitor machines are skipped. Every other IP is checked once, and the first
	 * unsupported or unreachable robot aborts the whole upgrade before any service is stopped.
	 */
	private void ensureWindowsRemoteUpgradeCapabilities(List<ServerInfo> serverList, String targetId) {
		Set<String> checkedIps = new HashSet<String>();
		for (ServerInfo serverInfo : serverList) {
			MachineInfo machineInfo = serverInfo.getMachineInfo();
			if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
				continue;
			}
			if (!checkedIps.add(machineInfo.getIp())) {
				continue;
			}
			String ip = machineInfo.getIp();
			try {
				String res = HttpClient.doPostSecurity("getTomcatWindowsUpgradeCapabilities",
						"e-monitor-robot-server", ip, newWindowsUpgradeRequestData(),
						REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
				JSONObject response = JSON.parseObject(res);
				if (!supportsTransactionalWindowsUpgrade(response)) {
					throw new BaseException("500", "远程 Robot 不支持 Windows Tomcat 事务升级协议 v2");
				}
				LoggerUtil.writeInfoLog("TomcatUpgrader: 远程 Robot Windows Tomcat 升级能力检查通过: " + ip);
			} catch (Exception e) {
				String errorMsg = "远程 Robot Windows Tomcat 升级能力检查失败，已在停服前阻断: " + ip + ", "
						+ e.getMessage();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg, e);
			}
		}
	}

	static boolean supportsTransactionalWindowsUpgrade(JSONObject response) {
		// Status is compared as a string, so 1 and "1" both pass. A missing data object, a
		// protocol version below 2, or any flag absent or false means unsupported.
		if (response == null || !"1".equals(String.valueOf(response.get("status")))) {
			return false;
		}
		JSONObject data = response.getJSONObject("data");
		return data != null && data.getIntValue("windowsUpgradeProtocolVersion") >= 2
				&& data.getBooleanValue("windowsPlatform") && data.getBooleanValue("transactionalServiceLifecycle")
				&& data.getBooleanValue("scmRunningVerification");
	}

	/**
	 * The capability request is sent with an empty body.
	 */
	static Map<String, Object> newWindowsUpgradeRequestData() {
		return new HashMap<String, Object>();
	}

	static String resolveRemoteUpgradeAction(boolean windowsPackage) {
		return windowsPackage ? "upgradeMiddlewareWindowsTransactional"
				: "upgradeMiddleware";
	}

	/**
	 * Unlike the capability check, these fields sit at the top level of the response, not under
	 * data.
	 */
	static boolean isWindowsRemoteUpgradeConfirmed(JSONObject response) {
		return response != null && "1".equals(String.valueOf(response.get("status")))
				&& response.getBooleanValue("windowsServiceRunning")
				&& response.getIntValue("windowsUpgradeProtocolVersion") >= 2;
	}

	private void stopServices(List<ServerInfo> serversToStop, String targetId) {
		if (serversToStop == null || serversToStop.isEmpty()) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 无服务需要停止。");
			return;
		}

		LoggerUtil.writeInfoLog("TomcatUpgrader: 正在停止 {} 个服务...", new Object[]{serversToStop.size()});
		List<FutureTask<Boolean>> stopTasks = new ArrayList<FutureTask<Boolean>>();
		List<String> serverLabels = new ArrayList<String>();
		// One 30-minute deadline is taken before any submission and shared by all tasks, so later
		// tasks only get the time left over.
		long stopDeadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);

		ExecutorService stopExecutor = createLifecycleExecutor("stop", serversToStop.size());

		try {
			for (final ServerInfo server : serversToStop) {
				String serverLabel = server.getServerName() + "(" + server.getMachineInfo().getIp() + ")";
				serverLabels.add(serverLabel);
				final String taskKey = dependentStartKey(server);
				synchronized (dependentStartLock) {
					// A key already present means an earlier stop on this service has not
					// returned. A finished false task is queued instead, which counts it as failed
					// and keeps stopTasks aligned by index with serverLabels.
					if (!activeStopServerKeys.add(taskKey)) {
						LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 的停止调用仍在执行，本轮停止判定为失败",
								new Object[]{serverLabel});
						stopTasks.add(completedStopTask(false));
						continue;
					}
				}
				final AtomicBoolean stopTaskStarted = new AtomicBoolean(false);
				final FutureTask<Boolean> stopTask = new FutureTask<Boolean>(() -> {
					try {
						LoggerUtil.writeInfoLog("TomcatUpgrader: 正在停止服务: {} (位于 {})",
								new Object[]{server.getServerName(), server.getMachineInfo().getIp()});

						Map<String, Object> params = new HashMap<>();
						params.put("id", server.getId());

						boolean stopInvokeSucceeded = ServerAction.getInstance().stopServer(params);
						Thread.sleep(10 * 1000);
						// A failed stop call still counts as stopped if the local Windows check
						// shows the old PID is gone. The check always waits the fixed 10 seconds
						// first.
						if (stopInvokeSucceeded || confirmLocalWindowsServiceStopped(server)) {
							LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 已停止。", new Object[]{server.getServerName()});
							return true;
						} else {
							LoggerUtil.writeInfoLog("TomcatUpgrader: 未能停止服务 {} 或超时。", new Object[]{server.getServerName()});
						}
					} catch (Exception e) {
						LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 停止服务 {} 时发生异常: {}",
								new Object[]{server.getServerName(), e.getMessage()});
					} finally {
						synchronized (dependentStartLock) {
							activeStopServerKeys.remove(taskKey);
						}
					}
					return false;
				}) {
					@Override
					public void run() {
						// Marking the task as started and checking for cancellation share one lock
						// with done(). Either run() sees the cancel and returns, or done() sees
						// the started flag. So exactly one side, this wrapper's done() or the
						// callable's finally, releases the stop key.
						synchronized (stopTaskStarted) {
							if (isCancelled()) {
								return;
							}
							stopTaskStarted.set(true);
						}
						super.run();
					}

					@Override
					protected void done() {
						// 任务未开始执行就结束（如被取消）时，由此释放停止占位
						synchronized (stopTaskStarted) {
							if (!stopTaskStarted.get()) {
								synchronized (dependentStartLock) {
									activeStopServerKeys.remove(taskKey);
								}
							}
						}
					}
				};
				stopTasks.add(stopTask);
				boolean stopSubmitted = false;
				try {
					stopExecutor.execute(stopTask);
					stopSubmitted = true;
				} finally {
					if (!stopSubmitted) {
						// If execute() throws, for example on rejection, the task never runs.
						// Cancelling it and removing the key frees the slot. done() may remove the
						// key again, which does nothing.
						stopTask.cancel(false);
						synchronized (dependentStartLock) {
							activeStopServerKeys.remove(taskKey);
						}
					}
				}
			}
		} finally {
			stopExecutor.shutdown();
		}
		List<String> failedServers = new ArrayList<String>();
		for (int i = 0; i < stopTasks.size(); i++) {
			FutureTask<Boolean> stopTask = stopTasks.get(i);
			try {
				if (stopTask.isDone()) {
					collectCompletedStopResult(stopTask, serverLabels.get(i), failedServers);
					continue;
				}
				long waitNanos = stopDeadlineNanos - System.nanoTime();
				if (waitNanos <= 0L) {
					cancelStopTaskAsTimeout(stopTask, serverLabels.get(i), failedServers);
					continue;
				}
				Boolean stopped = stopTask.get(waitNanos, TimeUnit.NANOSECONDS);
				if (!Boolean.TRUE.equals(stopped)) {
					failedServers.add(serverLabels.get(i));
				}
			} catch (InterruptedException e) {
				// Interruption cancels every pending stop, interrupts the workers, restores the
				// interrupt flag and aborts the upgrade.
				cancelStopTasks(stopTasks);
				stopExecutor.shutdownNow();
				Thread.currentThread().interrupt();
				throw new BaseException("500", "读取服务停止结果时被中断，Tomcat升级已阻断");
			} catch (TimeoutException e) {
				cancelStopTaskAsTimeout(stopTask, serverLabels.get(i), failedServers);
				for (int j = i + 1; j < stopTasks.size(); j++) {
					FutureTask<Boolean> remaining = stopTasks.get(j);
					if (!remaining.isDone()) {
						cancelStopTaskAsTimeout(remaining, serverLabels.get(j), failedServers);
					} else {
						collectCompletedStopResult(remaining, serverLabels.get(j), failedServers);
					}
				}
				break;
			} catch (ExecutionException e) {
				failedServers.add(serverLabels.get(i));
				Throwable cause = e.getCause() == null ? e : e.getCause();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 停止服务任务异常: {}，原因: {}",
						new Object[]{serverLabels.get(i), cause.getMessage()});
			} catch (CancellationException e) {
				failedServers.add(serverLabels.get(i) + "(停止调用已取消)");
			}
		}

		if (!failedServers.isEmpty()) {
			// On failure, shutdownNow interrupts any stop call still running. On success every
			// task is already done.
			stopExecutor.shutdownNow();
			String errorMsg = "以下服务未成功停止，Tomcat升级已阻断: " + String.join(", ", failedServers);
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}

		stopExecutor.shutdownNow();
		LoggerUtil.writeInfoLog("TomcatUpgrader: 所有服务已成功停止。");
	}

	/**
	 * This fails before anything is stopped if any target still has a start or stop call pending
	 * from an earlier round.
	 */
	private void ensureNoActiveLifecycleCalls(List<ServerInfo> serversToStop, String targetId) {
		if (serversToStop == null || serversToStop.isEmpty()) {
			return;
		}
		List<String> busyServers = new ArrayList<String>();
		synchronized (dependentStartLock) {
			for (ServerInfo server : serversToStop) {
				String key = dependentStartKey(server);
				if (activeStartServerKeys.contains(key) || activeStopServerKeys.contains(key)) {
					busyServers.add(server.getServerName() + "(" + server.getMachineInfo().getIp() + ")");
				}
			}
		}
		if (busyServers.isEmpty()) {
			return;
		}
		String errorMsg = "以下服务仍有上一轮启动或停止调用未返回，Tomcat升级已在停服前阻断: "
				+ String.join(", ", busyServers);
		LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
		SendWsProcessor.getInstance().sendWebsocket(targetId,
				DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
		throw new BaseException("500", errorMsg);
	}

	private FutureTask<Boolean> completedStopTask(boolean result) {
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> result);
		task.run();
		return task;
	}

	private void cancelStopTasks(List<FutureTask<Boolean>> stopTasks) {
		for (FutureTask<Boolean> task : stopTasks) {
			if (!task.isDone()) {
				task.cancel(true);
			}
		}
	}

	private void cancelStopTaskAsTimeout(FutureTask<Boolean> stopTask, String serverLabel,
			List<String> failedServers) {
		// cancel() returns false when the task finished in the meantime. Its real result is read
		// instead of being reported as a timeout.
		if (stopTask.cancel(true)) {
			failedServers.add(serverLabel + "(停止调用超时)");
		} else {
			collectCompletedStopResult(stopTask, serverLabel, failedServers);
		}
	}

	private void collectCompletedStopResult(FutureTask<Boolean> stopTask, String serverLabel,
			List<String> failedServers) {
		try {
			if (!Boolean.TRUE.equals(stopTask.get())) {
				failedServers.add(serverLabel);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failedServers.add(serverLabel + "(读取停止结果被中断)");
		} catch (ExecutionException | CancellationException e) {
			failedServers.add(serverLabel);
		}
	}

	/**
	 * 仅在本机 Windows 上按原 PID 确认服务进程是否已退出。
	 */
	private boolean confirmLocalWindowsServiceStopped(ServerInfo serverInfo) {
		// This returns true only when this JVM runs on Windows, the service is on the master
		// monitor machine and has a positive PID. Anything else is "not confirmed", never
		// "stopped".
		if (!SystemUtil.getOsInfo().isWindows() || serverInfo == null || serverInfo.getPid() == null
				|| serverInfo.getPid() <= 0) {
			return false;
		}
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		if (machineInfo == null || !machineInfoManager.isMasterMonitor(machineInfo.getId())) {
			return false;
		}

		Integer pid = serverInfo.getPid();
		// An empty service dir falls back to ConfigPath.EMONITOR_ROOT_PATH as the working
		// directory.
		String workDir = StrUtil.emptyToDefault(serverInfo.getServerDir(), ConfigPath.EMONITOR_ROOT_PATH);
		try {
			WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "powershell",
					"-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command",
					"if (Get-Process -Id " + pid
							+ " -ErrorAction SilentlyContinue) { exit 1 } else { exit 0 }");
			// The PowerShell snippet exits 0 only when no process has that PID. Exit 1, any other
			// code or an exception all count as not stopped.
			if (result.exitCode == 0) {
				LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 原进程 PID {} 已不存在，按已停止处理。",
						new Object[]{serverInfo.getServerName(), pid});
				return true;
			}
			LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 原进程 PID {} 仍存在或检查失败: {}",
					new Object[]{serverInfo.getServerName(), pid, String.join(" | ", result.outputLines)});
		} catch (Exception e) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 检查 Windows 服务进程是否停止失败: "
					+ serverInfo.getServerName() + ", pid=" + pid + ", " + e.getMessage());
		}
		return false;
	}

	/**
	 * Delaying backservers needs all three: an E10 server, a backserver, and Nacos in stand-alone
	 * mode.
	 */
	private boolean resolveDependentBackserverStartRequired(List<ServerInfo> serversToStart) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			return false;
		}
		boolean hasMainE10 = serversToStart.stream().anyMatch(this::isE10Server);
		boolean hasBackserver = serversToStart.stream().anyMatch(this::isIntunifyAuthBackserver);
		return hasMainE10 && hasBackserver && NacosService.isStandAlone();
	}

	private void startServices(List<ServerInfo> serversToStart, String targetId,
			boolean dependentBackserverStartRequired) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 无服务需要启动。");
			return;
		}
		List<ServerInfo> backserversToStart = serversToStart.stream()
				.filter(this::isIntunifyAuthBackserver)
				.collect(Collectors.toList());
		List<ServerInfo> e10ServersToMonitor = serversToStart.stream()
				.filter(this::isE10Server)
				.collect(Collectors.toList());
		// Only when the delay applies are backservers held back from the first batch. Otherwise
		// every server, backservers included, is submitted at once.
		List<ServerInfo> serversToSubmitImmediately = dependentBackserverStartRequired
				? serversToStart.stream()
						.filter(server -> !isIntunifyAuthBackserver(server))
						.collect(Collectors.toList())
				: serversToStart;
		submitStartMethods(serversToSubmitImmediately, targetId);
		if (dependentBackserverStartRequired) {
			try {
				scheduleBackserversAfterE10Started(backserversToStart, e10ServersToMonitor, targetId);
			} catch (Exception e) {
				String errorMsg = "提交 backserver 依赖启动调度失败，不影响Tomcat升级结果: " + e.getMessage();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
				sendStartCoordinationMessage(targetId, errorMsg);
			}
		}
	}

	private void submitStartMethods(List<ServerInfo> serversToStart, String targetId) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			return;
		}

		LoggerUtil.writeInfoLog("TomcatUpgrader: 正在提交 {} 个服务的启动命令", new Object[]{serversToStart.size()});

		ExecutorService startExecutor = createLifecycleExecutor("start", serversToStart.size());
		List<FutureTask<Boolean>> startTasks = new ArrayList<FutureTask<Boolean>>();
		int submittedStartCount = 0;
		try {
			for (ServerInfo server : serversToStart) {
				FutureTask<Boolean> task = submitStartMethod(server, startExecutor);
				// A null task is neither waited on nor counted as submitted.
				if (task != null) {
					startTasks.add(task);
					submittedStartCount++;
				}
			}
		} finally {
			startExecutor.shutdown();
		}

		waitStartCommands(startTasks, startExecutor, targetId);

		LoggerUtil.writeInfoLog("TomcatUpgrader: 服务启动命令处理完成，计划: {}，已提交或正在执行: {}",
				new Object[]{serversToStart.size(), submittedStartCount});
	}

	private static class WindowsCommandResult {

		private final List<String> command;
		private final int exitCode;
		private final List<String> outputLines;

		private WindowsCommandResult(List<String> command, int exitCode, List<String> outputLines) {
			this.command = command;
			this.exitCode = exitCode;
			this.outputLines = outputLines;
		}
	}
}
