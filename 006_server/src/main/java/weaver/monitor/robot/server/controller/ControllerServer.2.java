package weaver.monitor.robot.server.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Element;

import oshi.SystemInfo;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.split.SplitCommonHelper;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.DiskUtil;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.ImUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.util.WindowsHandleUtil;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.EnvCheckService;
import weaver.monitor.robot.server.action.FileAccessHelper;
import weaver.monitor.robot.server.action.FilePermissionHelper;
import weaver.monitor.robot.server.action.OtherJavaProcessMonitorService;
import weaver.monitor.robot.server.action.jstack.JStackBatchParser;
import weaver.monitor.robot.server.constant.ConstantServerCmd;
import weaver.monitor.robot.server.docker.DockerEngineUpgradeService;
import weaver.monitor.robot.server.entity.FileAccessCheckResponse;
import weaver.monitor.robot.server.entity.FilePermissionInfoVO;
import weaver.monitor.robot.server.system.cmd.CommandStatisticsService;
import weaver.monitor.robot.server.util.JarUtils;
import weaver.monitor.robot.server.util.LargeDirectoryFinder;
import weaver.monitor.robot.server.util.LargeSizeFinder;
import weaver.monitor.robot.server.util.LinuxOP;
import weaver.monitor.robot.server.util.MessageLogReader;
import weaver.monitor.robot.server.util.MigrationUtil;
import weaver.monitor.robot.server.util.MonitorConfigUtils;
import weaver.monitor.robot.server.util.NginxLogArchiver;
import weaver.monitor.robot.server.util.PortUtil;
import weaver.monitor.robot.server.util.XmlUtil;

public class ControllerServer implements PluginController {

	private static final Set<String> TOMCAT_UPGRADING_PATHS = ConcurrentHashMap.newKeySet();

	private final HelperRobot helperRobot = HelperRobot.getInstance();
	private final DockerEngineUpgradeService dockerEngineUpgradeService = new DockerEngineUpgradeService();

	private static final Logger logger = LogManager.getLogger(ControllerServer.class.getName());

    @Override
	public Map<String, Object> execute(Object object) {

		JSONObject jsonObject = (JSONObject) object;
		String action = jsonObject.getString("action");

		try {
			action = AESCoder.decrypt(action, getSalt());
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("status", 0);
			result.put("msg", "decrypt action error");

			return result;
		}

		if (UtilString.isEmpty(action)) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("status", 0);
			result.put("msg", "Please set the action parameter");

			return result;
		}
		ActionServer actionServer = ActionServer.getInstance();
		if ("detectWeaverDockerEngine".equals(action)) {
			return dockerEngineUpgradeService.detect(jsonObject, getSalt());
		}
		if ("verifyDockerUpgradePackage".equals(action)) {
			return dockerEngineUpgradeService.verify(jsonObject, getSalt());
		}
		if ("upgradeWeaverDockerEngine".equals(action)) {
			return dockerEngineUpgradeService.upgrade(jsonObject, getSalt());
		}
		if (ConstantServerCmd.CPU.getName().equalsIgnoreCase(action)) {
			return actionServer.getCpu();
		} else if (ConstantServerCmd.MEM.getName().equalsIgnoreCase(action)) {
			Map<String, Object> result = new HashMap<String, Object>();
			result = actionServer.getMem();
			return result;
		} else if (ConstantServerCmd.IO.getName().equalsIgnoreCase(action)) {
			return actionServer.getIOInfo();
		} else if (ConstantServerCmd.USER.getName().equalsIgnoreCase(action)) {
			return actionServer.getLoginUsers();
		} else if (ConstantServerCmd.PORT.getName().equalsIgnoreCase(action)) {
			return actionServer.getUsePorts();
		} else if (ConstantServerCmd.THREAD.getName().equalsIgnoreCase(action)) {
			return actionServer.getThreads();
		} else if (ConstantServerCmd.NET.getName().equalsIgnoreCase(action)) {
			return actionServer.getNetInfo();
		} else if (ConstantServerCmd.LOADAVG.getName().equalsIgnoreCase(action)) {
			return actionServer.getLoadAvg();
		} else if (ConstantServerCmd.TIME.getName().equalsIgnoreCase(action)) {
			return actionServer.getTime();
		} else if ("changeJstackOpen".equals(action)) {
			String jstackOpen = jsonObject.getString("jstackOpen");
			logger.info("changeJstackOpen jstackOpen="+jstackOpen);
			try {
				jstackOpen = AESCoder.decrypt(jstackOpen, getSalt());
			} catch (Exception e) {
			}
			UtilProperties.getInstance().setProperty("jstackOpen", jstackOpen);
			UtilProperties.saveProp();
			Map<String, Object> data = new HashMap<>();
			data.put("isOpen", UtilProperties.getInstance().get("jstackOpen"));
			data.put("succeed", true);
			return data;
		} else if (ConstantServerCmd.DISK.getName().equals(action)) {
			return actionServer.getDiskSpace();
		}

		else if ("UNZIP".equals(action)) {
			String srcPath = jsonObject.getString("srcPath");
			String dest = jsonObject.getString("dest");

			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());

				UtilZip.unzip(srcPath, dest);
				chmod(dest);

				return buildResult(1, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
		}

		else if ("UNZIP2PATH".equals(action)) {
			String source = jsonObject.getString("source");
			String dest = jsonObject.getString("dest");

			try {
				source = AESCoder.decrypt(source, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());

				UtilZip.unzipFileNatively(new File(source), new File(dest));
				chmod(dest);

				return buildResult(1, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
		}

		else if ("FREE_MACHINE_MEM".equals(action)) {
			Long machineFreeMem = LinuxOP.getMachineFreeMem();
			return buildResult(1, "", machineFreeMem);

		} else if ("CLEAR_LIBREOFFICE_SERVER".equals(action)) {

			try {
				boolean success = shLibreofficeClear();
				if (success)
					return buildResult(1, "", true);
				else
					return buildResult(0, "error", false);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("CLEAR_AROUND_SERVER".equals(action)) {
			String paths = jsonObject.getString("paths");
			String physicallyDelete = jsonObject.getString("physicallyDelete");

			try {
				paths = AESCoder.decrypt(paths, getSalt());
				physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());

				String[] pathArr = paths.split(",");

				for (int i = 0; i < pathArr.length; i++) {
					String path = pathArr[i];

					if (path.endsWith("redis")) {
						File file = new File(path);
						File parentFile = file.getParentFile();
						File[] files = parentFile.listFiles();

						if (null == files || files.length == 0)
							continue;

						for (File redisFile : files) {
							if (redisFile.getName().contains("redis")) {
								shClear(redisFile.getPath(), physicallyDelete);
							}
						}
					} else {
						shClear(pathArr[i], physicallyDelete);
					}
				}

				return buildResult(1, "", true);

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("CLEAR_E10_SERVER".equals(action)) {
			String paths = jsonObject.getString("paths");
			String physicallyDelete = jsonObject.getString("physicallyDelete");

			try {
				paths = AESCoder.decrypt(paths, getSalt());
				physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());

				String[] pathArr = paths.split(",");

				for (int i = 0; i < pathArr.length; i++) {
					shE10Clear(pathArr[i], physicallyDelete);
				}

				return buildResult(1, "", true);

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("DELETE_JAR_WAR".equals(action)) {

			String destDir = jsonObject.getString("destDir");
			boolean success = false;
			try {
				destDir = AESCoder.decrypt(destDir, getSalt());
				success = LinuxOP.deleteJarWar(destDir);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", success);

		} else if ("ADD_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");
			String type = jsonObject.getString("type");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());
				type = AESCoder.decrypt(type, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			if (type.equals("checkFileExist")) {// 判断资源是否存在
				if (!new File(catalinaPath).exists()) {
					return buildResult(0, "文件不存在", false);
				}
				return buildResult(1, "文件存在", true);
			} else if (type.equals("addConfig")) {// 替换文件配置
				boolean flag = MigrationUtil.addConfig(catalinaPath, value);
				return buildResult(1, "替换操作结束是否成功:" + flag, flag);
			}

		} else if ("UPDATE_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			boolean flag = MigrationUtil.updateConfig(catalinaPath, value);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("DELETE_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			boolean flag = MigrationUtil.deleteConfig(catalinaPath, value);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("UPDATE_CONFIG_TOMCAT".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			boolean flag = MigrationUtil.updateConfigForTomcat(catalinaPath);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("NGINX_HOTFIX".equals(action)) {// 更新nginx配置
			String catalinaPath = jsonObject.getString("weappPath");
			String isStandAlone = jsonObject.getString("isStandAlone");

			try {
				isStandAlone = AESCoder.decrypt(isStandAlone, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			boolean flag = MigrationUtil.nginxFixweapp(catalinaPath, isStandAlone);

			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("GET_NGINX_CONFIG".equals(action)) {// 获取nginx配置的内容
			String catalinaPath = jsonObject.getString("catalinaPath");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			String nginxConfig = MigrationUtil.getNginxConfig(catalinaPath);

			return buildResult(1, "替换操作结束是否成功:" + nginxConfig, nginxConfig);

		}

		else if ("GET_CONFIG_VALUE".equals(action)) {// 匹配字段获取值
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}

			return buildResult(1, "替换操作结束是否成功:", MigrationUtil.getConfigValue(catalinaPath, value));

		}

		else if ("NETTY_SEND".equals(action)) {// 发送文件给节点
			String sourcePath = jsonObject.getString("sourcePath");
			String destPath = jsonObject.getString("destPath");
			String overTimeStr = jsonObject.getString("overTime");

			long overTime = -1;
			int state = 0;
			try {
				sourcePath = AESCoder.decrypt(sourcePath, getSalt());
				destPath = AESCoder.decrypt(destPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				boolean success = SendMsgProcessor.getInstance().sendFileToServer(sourcePath, destPath, overTime);
				if (success) {
					state = 1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			return buildResult(state, null, null);

		}

		else if ("EXEC_SCRIPT_PRECHECK".equals(action)) {// 环境检查用

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String javaHome = jsonObject.getString("javaHome");
			String targetPath = jsonObject.getString("targetPage");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				javaHome = AESCoder.decrypt(javaHome, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			List<Map<String, String>> listMap = MigrationUtil.parseInstallConf();
			String response = "";
			if (null != listMap && listMap.size() > 0) {
				for (int i = 0; i < listMap.size(); i++) {
					Map<String, String> map = listMap.get(i);
					String serverName = map.get("serverName");
					String serverPort = map.get("serverPort");
					if (serverName == null || serverName.length() <= 0 || serverPort == null || serverPort.length() <= 0)
						continue;

					// 先执行文件更新
					MigrationUtil.buidConfigForCheckEnv(targetPath, serverName, serverPort, "", javaHome);
					File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
					response = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);

					JSONObject resObj = JSON.parseObject(response);
					if (resObj.get("status").toString().equals("true")) {
						return buildResult(1, "", true);
					} else {

						String data = resObj.getString("data");
						boolean success = checkResp(data, targetPage, dataType);
						if (!success)
							return buildResult(0, "", false);

					}

				}
			}

			return buildResult(1, "", true);
		} else if ("MigrationRenameFile".equals(action)) {// 节点迁移功能
			String installPath = jsonObject.getString("installPath");
			String dataStr = jsonObject.getString("dataStr");

			try {
				installPath = AESCoder.decrypt(installPath, getSalt());
				dataStr = AESCoder.decrypt(dataStr, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			File source = new File(installPath);
			try {
				if (source.exists() && source.isDirectory()) {
					File newDir = new File(source.getParent() + File.separator + "bak_" + dataStr + "_" + source.getName());
					source.renameTo(newDir);
					return buildResult(1, "", "OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("节点迁移功能重命名源节点文件夹抛出异常MigrationRenameFile:" + e);
			}
			return buildResult(0, "", "failed");

		} else if ("MODIFY_SERVER".equals(action)) {// 节点迁移功能
			String installPath = jsonObject.getString("installPath");
			String sourceIp = jsonObject.getString("sourceIp");
			String jdkPath = jsonObject.getString("jdkPath");
			String targetIp = jsonObject.getString("targetIp");
			String sourceInstallPath = jsonObject.getString("sourceInstallPath");
			try {
				installPath = AESCoder.decrypt(installPath, getSalt());
				sourceIp = AESCoder.decrypt(sourceIp, getSalt());
				targetIp = AESCoder.decrypt(targetIp, getSalt());
				jdkPath = AESCoder.decrypt(jdkPath, getSalt());
				sourceInstallPath = AESCoder.decrypt(sourceInstallPath, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("installPath:" + installPath + "//sourceIp:" + sourceIp + "//targetIp:" + targetIp + "//sourceInstallPath:" + sourceInstallPath);
			boolean flag = MigrationUtil.modifyServerCatalinaSh(installPath, sourceIp, targetIp, sourceInstallPath,jdkPath);
			if (flag) {
				return buildResult(1, "", "OK");
			}
			return buildResult(0, "", "failed");

		} else if ("EXEC_SCRIPT".equals(action)) {// 节点迁移用

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String serverName = jsonObject.getString("serverName");
			String installPath = jsonObject.getString("installPath");
			String port = jsonObject.getString("port");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(StringUtil.null2String(shellPath), getSalt());
				execPath = AESCoder.decrypt(StringUtil.null2String(execPath), getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(StringUtil.null2String(overTimeStr), getSalt()));
				mark = AESCoder.decrypt(StringUtil.null2String(mark), getSalt());
				serverName = AESCoder.decrypt(StringUtil.null2String(serverName), getSalt());
				port = AESCoder.decrypt(StringUtil.null2String(port), getSalt());
				installPath = AESCoder.decrypt(StringUtil.null2String(installPath), getSalt());
				targetPage = AESCoder.decrypt(StringUtil.null2String(targetPage), getSalt());
				dataType = AESCoder.decrypt(StringUtil.null2String(dataType), getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 删除安装目录下已有的迁移打包文件
			File dir = new File(installPath);
			if (dir.exists() && dir.isDirectory()) {
				File[] fils = dir.listFiles();
				if (null != fils) {
					for (File file : fils) {
						if (file.getName().endsWith("-PreMigrate.tar.gz") && file.isFile()) {
							file.delete();
						}
					}
				}
			}

			// 生产环境的gateway相关文件打包，服务名称加端口号
			if (null != serverName && serverName.length() > 0) {
				if (serverName.contains("weaver-gateway")) {
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_" + port + ".service";
					String newServicePath = installPath + File.separator + "weaver-gateway_" + port + ".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
					logger.info("打包" + newServicePath + ":" + newFlag);

				}
				if (serverName.contains("weaver-open-gateway")) {
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_" + port + ".service";
					String newServicePath = installPath + File.separator + "weaver-open-gateway_" + port + ".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
					logger.info("打包" + newServicePath + ":" + newFlag);
				}
			}
			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			String dataMsg = null;
			try {
				logger.info("开始调用张三打包接口execPath:" + execPath + "//shellPath:" + shellPath);
				dataMsg = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			} catch (Exception e) {
				e.printStackTrace();
				logger.info("服务节点复制张三打包接口返回值:" + dataMsg);
			}

			return buildResult(1, "", dataMsg);

		}

		else if ("EXEC_SCRIPT_INSTALL".equals(action)) {// 开始迁移节点

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String serverName = jsonObject.getString("serverName");
			String targetPath = jsonObject.getString("targetPath");
			String targetPort = jsonObject.getString("targetPort");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String lastIp = jsonObject.getString("lastIp");
			String newIp = jsonObject.getString("newIp");
			String lastPort = jsonObject.getString("lastPort");
			String lastPath = jsonObject.getString("lastPath");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				serverName = AESCoder.decrypt(serverName, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				targetPort = AESCoder.decrypt(targetPort, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
				lastIp = AESCoder.decrypt(lastIp, getSalt());
				newIp = AESCoder.decrypt(newIp, getSalt());
				lastPort = AESCoder.decrypt(lastPort, getSalt());
				lastPath = AESCoder.decrypt(lastPath, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null == shellPath || shellPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == serverName || serverName.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == targetPath || targetPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}

			if (null == targetPath || targetPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == targetPort || targetPort.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == lastIp || lastIp.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == newIp || newIp.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == lastPort || lastPort.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			String installPath = "";
			if (targetPath.endsWith(File.separator)) {
				installPath = targetPath + serverName;
			} else {
				installPath = targetPath + File.separator + serverName;
			}
			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;

			// 解压文件
			String shellExecuteStr = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			logger.info("解压文件返回值shellExecuteStr:" + shellExecuteStr);
			// gateway服务重命名，获取文件名
			if (serverName.contains("weaver-gateway")) {

				File[] files = new File(installPath).listFiles();
				for (File fi : files) {
					if (fi.isFile() && fi.getName().contains("weaver-gateway_")) {
						String newServicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_" + targetPort + ".service";
						boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
						logger.info("复制" + newServicePath + ":" + newFlag);
					}
				}
				logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
			}

			if (serverName.contains("weaver-open-gateway")) {

				File[] files = new File(installPath).listFiles();
				for (File fi : files) {
					if (fi.isFile() && fi.getName().contains("weaver-open-gateway_")) {
						String newServicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_" + targetPort + ".service";
						boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
						logger.info("复制" + newServicePath + ":" + newFlag);
					}
				}
				logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
			}

			return buildResult(1, "", shellExecuteStr);

		} else if ("EXEC_SCRIPT_PUSH_MSG".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			return buildResult(1, "",
			        UtilShell.getInstance().executeScriptPushMsg(shellPath, director, "\\n", overTime, mark, targetPage, dataType));

		} else if ("getRandomFreePort".equals(action)) {
			String start = jsonObject.getString("start");
			String end = jsonObject.getString("end");
			try {
				start = AESCoder.decrypt(start, getSalt());
				end = AESCoder.decrypt(end, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", PortUtil.getRandomFreePort(Integer.parseInt(start), Integer.parseInt(end)));

		} else if ("CHECK".equals(action)) {
			return buildResult(1, "", "OK");
		} else if ("ENV_CHECK".equals(action)) {
			return buildResult(1, "", new EnvCheckService().check());
		} else if ("GET_JAVAHOME".equals(action)) {
			return buildResult(1, "", System.getProperties().getProperty("java.home"));
		} else if ("EXEC_SCRIPT_JAVA".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;

			XcShellResult result = UtilShell.getInstance().executeScriptJavaWithResult(shellPath, director);
			logger.info("EXEC_SCRIPT_JAVA---{}---{}", shellPath, result.toString());

			return buildResult(result.isSuccess() ? 1 : 0, "", result.getResult());

		} else if ("EXEC_SCRIPT_NORMAL".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String writeLog = jsonObject.getString("writeLog");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
				if (StringUtils.isNotBlank(writeLog)) {
					writeLog = AESCoder.decrypt(writeLog, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			if ("1".equals(writeLog)) {
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", "开始执行命令：" + shellPath + ",director=" + director);
			}

			String result = UtilShell.getInstance().executeScriptNormal(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			if ("1".equals(writeLog)) {
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", shellPath + " 执行结果：" + result);
			}

			return buildResult(1, "", result);

		}

		else if ("EXEC_BAT".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String hasResponse = jsonObject.getString("hasResponse");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());

				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				if (StringUtils.isNotBlank(hasResponse)) {
					hasResponse = AESCoder.decrypt(hasResponse, getSalt());
				}
				LogUtil.writeLog("EXEC_BAT", "开始执行命令：" + shellPath + ",execPath:" + execPath);
				String result = "";
				if ("1".equals(hasResponse)) {
					result = UtilShell.getInstance().doWindowsBatHasResponse(shellPath, overTime, mark, execPath);

				} else {
					result = UtilShell.getInstance().doWindowsBat(shellPath, overTime, mark, execPath);

				}

				LogUtil.writeLog("EXEC_BAT", shellPath + "执行结果：" + result);
				return buildResult(1, "", result);

			} catch (Exception e) {
				LogUtil.writeErrorLog("EXEC_BAT", "EXEC_BAT发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT发生异常", "");
			}

		} else if ("EXEC_BAT_IM".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String overTimeStr = jsonObject.getString("overTime");

			long overTime = 1000 * 60;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				String result = UtilShell.getInstance().doWindowsBat(shellPath, overTime);
				return buildResult(1, "", result);

			} catch (Exception e) {
				LogUtil.writeErrorLog("EXEC_BAT_IM", "EXEC_BAT_IM发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT_IM发生异常", "");
			}

		} else if ("EXEC_BAT_SILENCE".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				String result = UtilShell.getInstance().doWindowsBat(shellPath, 60 * 1000L, null);
				return buildResult(1, "", result);

			} catch (Exception e) {
				LogUtil.writeErrorLog("EXEC_BAT_SILENCE", "EXEC_BAT_SILENCE发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT_SILENCE发生异常", "");
			}

		}

		else if ("NettyShutdown".equals(action)) {
			actionServer.nettyMarkOff();
			NettyCommon nettyCommon = NettyCommon.getInstance();
			nettyCommon.getSocketClient().stop();

			List<String> cmds = new ArrayList<String>();

			String name = ManagementFactory.getRuntimeMXBean().getName();
			String pid = name.split("@")[0];
			logger.info("update：当前运维平台代理pid:{}", pid);

			cmds.add("kill");
			cmds.add("-9");
			cmds.add(pid);
			UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10 * 1000L, "kill monitor");
			return buildResult(1, "", 1);

		} else if ("configAction".equals(action)) {

			String fileName = (String) jsonObject.get("fileName");
			String operation = (String) jsonObject.get("operation");

			if (StringUtil.isEmpty(fileName) || StringUtil.isEmpty(operation)) {
				return buildResult(0, "参数异常", null);
			}
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				operation = AESCoder.decrypt(operation, getSalt());

				if ("e-monitor-robot".equals(fileName)) {
					fileName = helperRobot.getRobotRootPath() + File.separator + "conf" + File.separator + "systemSetting.properties";
					File file = new File(fileName);
					if (!file.exists()) {
						return buildResult(0, "systemSetting.properties文件不存在", "systemSetting.properties文件不存在");

					}

				}
				if (fileName.endsWith(".yaml") || fileName.endsWith(".yml")) {
					Map<String, Object> result = ymlAction(jsonObject, fileName, operation);
					if (result != null) {
						return result;
					}
				} else {
					Map<String, Object> value = propAction(jsonObject, fileName, operation);
					if (value != null) {
						return value;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if ("DiskCapacity".equals(action)) {

			String path = (String) jsonObject.get("path");

			if (StringUtil.isEmpty(path)) {
				return buildResult(0, "参数异常", null);
			}

			try {
				path = AESCoder.decrypt(path, getSalt());
				return buildResult(1, "1", actionServer.getDiskCapacity(path));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		else if ("getMemInfo".equals(action)) {// 查询java进程内存消耗
			String pid = (String) jsonObject.get("pid");
			if (StringUtil.isEmpty(pid)) {
				return buildResult(0, "参数异常", null);
			}

			try {
				pid = AESCoder.decrypt(pid, getSalt());

				return buildResult(1, "1",
						OtherJavaProcessMonitorService
								.getJvmInfoByCmd(Paths.get(HelperRobot.getInstance().getRobotJDKPath(), "bin/jstat").toString(), pid));

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "getMemInfo异常", e.getMessage());
			}
		}

		else if ("readFile".equals(action)) {// 按行读取纯文本文件

			String fileName = (String) jsonObject.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					return buildResult(1, "", FileUtil.getLineContendByChart(file, "utf-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("read".equals(action)) {// 读取文件

			String fileName = (String) jsonObject.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					return buildResult(1, "", FileUtil.read(file.getAbsolutePath()));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("checkPort".equals(action)) {
			String port = (String) jsonObject.get("port");
			try {
				port = AESCoder.decrypt(port, getSalt());
				return buildResult(1, "", WeaverImHelper.checkPortByNetStat(port));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("netstat".equals(action)) {
			try {
				return buildResult(1, "", WeaverImHelper.getNetStat());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("tcp".equals(action)) {
			String host = (String) jsonObject.get("host");
			String port = (String) jsonObject.get("port");
			String input = (String) jsonObject.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				port = AESCoder.decrypt(port, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				return buildResult(1, "", WeaverImHelper.tcp(host, Integer.parseInt(port), input));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("webSocket".equals(action)) {
			String url = (String) jsonObject.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "", WeaverImHelper.webSocket(url));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("tcps".equals(action)) {
			String host = (String) jsonObject.get("host");
			String ports = (String) jsonObject.get("ports");
			String input = (String) jsonObject.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				ports = AESCoder.decrypt(ports, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				return buildResult(1, "", WeaverImHelper.tcps(host, JSON.parseArray(ports, Integer.class), input));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("clearLog".equals(action)) {

			Long timeDiff = null;
			String fileName = "";
			String logPath = "";
			String serverName = "";
			String warringClear = "";
			try {
				timeDiff = Long.parseLong(AESCoder.decrypt((String) jsonObject.get("timeDiff"), getSalt()));
				fileName = AESCoder.decrypt((String) jsonObject.get("fileName"), getSalt());
				logPath = AESCoder.decrypt((String) jsonObject.get("logPath"), getSalt());
				serverName = AESCoder.decrypt((String) jsonObject.get("serverName"), getSalt());
				warringClear = AESCoder.decrypt((String) jsonObject.get("warringClear"), getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "", actionServer.doClear(timeDiff, fileName, logPath, serverName, warringClear));
		} else if ("getConfigValue".equals(action)) {// 获取配置值

			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");
			String fileType = (String) jsonObject.get("fileType");

			Map<String, String> configMatchReplace = new LinkedHashMap<String, String>();
			Iterator<String> keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) jsonObject.get(key));
				}
			}

			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) jsonObject.get(key));
				}
			}

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
				if (fileType != null)
					fileType = AESCoder.decrypt(fileType, getSalt());

				keys = configMatchReplace.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}

				keys = configMatchSplit.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "",
					actionServer.getConfigValue(configMatch, configMatchReplace, configMatchSplit, filePath, Integer.parseInt(fileType)));
		} else if ("getMonitorConfigValue".equals(action)) {// 获取监控配置值

			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<String> result = new ArrayList<String>();
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs) {
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if (!CollectionUtils.isEmpty(monitorConfigValue)) {
					result.addAll(monitorConfigValue);
				}
			}
			return buildResult(1, "", result);

		}

		else if ("deleteDump".equals(action)) {// 清理HeapDumpPath目录下的hprof文件
			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<String> result = new ArrayList<String>();
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs) {
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if (!CollectionUtils.isEmpty(monitorConfigValue)) {

					for (String varValue : monitorConfigValue) {
						if (varValue.contains("-XX:HeapDumpPath=")) {

							Pattern pattern = Pattern.compile("-XX:HeapDumpPath=(.*?)\\s");

							Matcher matcher = pattern.matcher(varValue);
							String value = null;

							if (matcher.find()) {
								value = matcher.group(1);
							}

							File path = new File(value);
							File parentFile = path.getParentFile();

							File[] files = parentFile.listFiles();
							for (File file : files) {
								if (file.getName().endsWith(".hprof")) {
									System.out.println("hprof日志清理" + file.getName());
									file.delete();
								}
							}

						}

					}

				}
			}

			return buildResult(1, "", result);

		} else if ("updateMonitorConfigValue".equals(action)) {// 修改监控配置值

			String oldValue = (String) jsonObject.get("oldValue");
			String filePath = (String) jsonObject.get("filePath");
			String newValue = (String) jsonObject.get("newValue");

			try {
				if (newValue != null)
					newValue = AESCoder.decrypt(newValue, getSalt());
				if (oldValue != null)
					oldValue = AESCoder.decrypt(oldValue, getSalt());
				else {
					oldValue = newValue;
				}
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", MonitorConfigUtils.updateMonitorConfigValue(oldValue, newValue, filePath));

		} else if ("modifyConfig".equals(action)) {
			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");
			String fileType = (String) jsonObject.get("fileType");
			String value = (String) jsonObject.get("value");
			String configVerify = (String) jsonObject.get("configVerify");

			Map<String, String> configMatchReplace = new HashMap<String, String>();
			Iterator<String> keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) jsonObject.get(key));
				}
			}

			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) jsonObject.get(key));
				}
			}

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
				if (fileType != null)
					fileType = AESCoder.decrypt(fileType, getSalt());
				if (value != null)
					value = AESCoder.decrypt(value, getSalt());
				if (configVerify != null)
					configVerify = AESCoder.decrypt(configVerify, getSalt());

				keys = configMatchReplace.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}

				keys = configMatchSplit.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "", actionServer.modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath,
					Integer.parseInt(fileType), configVerify));

		} else if ("CollectApiJarInfo".equals(action)) {
			return buildResult(1, "", actionServer.collectLocalData());

		} else if ("copyFile".equals(action)) {
			String source = (String) jsonObject.get("source");
			String target = (String) jsonObject.get("target");
			String type = (String) jsonObject.get("type");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，source：" + source, "");
				}

				target = AESCoder.decrypt(target, getSalt());
				type = AESCoder.decrypt(type, getSalt());

				if (!"dir".equals(type) && !sourceFile.isDirectory()) {
					FileUtils.copyFile(sourceFile, new File(target));

				} else {
					FileUtils.copyDirectory(sourceFile, new File(target));
				}
				File targetFile = new File(target);
				if (targetFile.exists()) {
					return buildResult(1, "复制成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "复制失败,source:" + source + ",target:" + target, "");
				}

			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件复制失败，原因：", e);
			}

		} else if ("covertFile".equals(action)) {
			String source = (String) jsonObject.get("source");

			try {
				source = AESCoder.decrypt(source, getSalt());
				ImUtil.covertFile(source);

			} catch (Exception e) {
				LogUtil.writeErrorLog("covertFile", "文件转换失败，原因：", e);
			}
			return buildResult(1, "转换成功,source:" + source, "");

		} else if ("getDiskUsage".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "1", DiskUtil.getDiskUsage(dirPath));

		}

		else if ("getDiskFree".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "1", DiskUtil.getDiskFree(dirPath));
		}
		else if("split_test".equals(action)){
			String jarname = (String) jsonObject.get("jarname");
			String libPath = (String) jsonObject.get("libPath");
			try {
				jarname = AESCoder.decrypt(jarname,getSalt());
			} catch (Exception e){
				throw new RuntimeException(e);
			}
			try {
				libPath = AESCoder.decrypt(libPath,getSalt());
			} catch (Exception e){
				throw new RuntimeException(e);
			}
			List<String> jarnames = new ArrayList<>(Arrays.asList(jarname.split(",")));
			return buildResult(1,"", SplitCommonHelper.checkJarUpgrade(jarnames, libPath));
		}
		else if("systemProp".equals(action)){
			String key = (String) jsonObject.get("key");
			try {
				key = AESCoder.decrypt(key,getSalt());
				String value = System.getProperty(key);
				return buildResult(1,"", value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}
		else if("COPY_DIR".equals(action)){
			String srcPath = (String) jsonObject.get("srcPath");
			String zipPath = (String) jsonObject.get("zipPath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				srcPath = AESCoder.decrypt(srcPath,getSalt());
				zipPath = AESCoder.decrypt(zipPath,getSalt());
				targetPath = AESCoder.decrypt(targetPath,getSalt());
				File srcServerDir = new File(srcPath);
				File zipFile = new File(zipPath.replace("${monitor.home}", RuntimeUtil.getAppPath()));
				if(!zipFile.getParentFile().exists()){
					zipFile.getParentFile().mkdirs();
				}
				zipFile.createNewFile();
				UtilZip.toZip(srcServerDir.getAbsolutePath(),zipFile.getAbsolutePath(),true);

				boolean mv = srcServerDir.renameTo(new File(targetPath.replace("${monitor.home}", RuntimeUtil.getAppPath()),srcServerDir.getName()));
				if(!mv){
					throw new Exception("move file error");
				}
				return buildResult(1,"", mv);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else if ("checkFileAccess".equals(action)) {//检查文件读写
			String filePath = (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				logger.error("checkFileAccess 参数解密失败", e);
				return this.buildResult(0, "参数解密失败", null);
			}
			FileAccessCheckResponse response = FileAccessHelper.check(filePath);
			return this.buildResult(1, "", response);
		} else if ("exists".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				return buildResult(1, "", file.exists());
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常,原因：", e);
				return buildResult(0, "", "判断文件是否存在发送异常");
			}
		}else if ("filesExists".equals(action)) {
			String paths = (String) jsonObject.get("paths");
			try {
				paths = AESCoder.decrypt(paths, getSalt());
				List<String> pathss = JSON.parseArray(paths,String.class);
				Map<String,Boolean> rs =new HashMap<>();
				for(String path :pathss){
					rs.put(path,new File(path).exists());
				}
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常1,原因：", e);
				return buildResult(0, "", "判断文件是否存在发送异常1");
			}
		}else if ("listFileLengthGt0".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				return buildResult(1, "", file.exists() && file.listFiles().length > 0);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断路径下是否存在文件发送异常,原因：", e);
				return buildResult(0, "", "判断路径下是否存在文件发送异常");
			}
		} else if ("agentConnect".equals(action)) {
			return buildResult(1, "", "代理连通性正常！");
		}
		else if("registerServerDet".equals(action)){
			String installPathParam = (String) jsonObject.get("installPath");
			String  signClassParam= (String) jsonObject.get("signClassStr");
			try {
				String installPath = AESCoder.decrypt(installPathParam, getSalt());
				String signClassStr = AESCoder.decrypt(signClassParam, getSalt());
				return buildResult(1,"",registerServerDet(installPath,signClassStr));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if("unregisteredServerDet".equals(action)){
			String  basePathParam= (String) jsonObject.get("basePath");
			try {
				String basePath = AESCoder.decrypt(basePathParam, getSalt());
				return buildResult(1,"",unregisteredServerDet(basePath));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if ("fileList".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				return buildResult(1, "",Arrays.asList(file.list()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：", e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}
		else if ("fileDetailList".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				String finalPath = path;
				return buildResult(1, "",Arrays.stream(Objects.requireNonNull(file.list())).map(fileName -> {
					File childFile = new File(finalPath, fileName);
					Map<String,Object> detail = new HashMap<>();
					detail.put("fileName",fileName);
					detail.put("lastModifyTime",childFile.lastModified());
					detail.put("fileSize",childFile.length());
					return detail;
				}).collect(Collectors.toList()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：", e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}

		else if ("updateFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String source = (String) jsonObject.get("source");
			String target = (String) jsonObject.get("target");
			String check = (String) jsonObject.get("check");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				source = AESCoder.decrypt(source, getSalt());
				target = AESCoder.decrypt(target, getSalt());
				check = AESCoder.decrypt(check, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			String contend = FileUtil.getContend(new File(filePath), "utf-8");
			if(!contend.contains(source)){
				LogUtil.writeLog("updateFile","更新失败，文件中不包含需要更新的内容");
				return buildResult(0, "", "更新失败，文件中不包含需要更新的内容");
			}
			if(StringUtil.isNotEmpty(check) && contend.contains(check)){
				LogUtil.writeLog("updateFile","文件中已包含需要更新的内容");
				return buildResult(1, "", true);
			}
			String replace = contend.replace(source, target);
			List<String> contentList = new ArrayList<>();
			contentList.add(replace);
			try {
				FileUtil.writeToFile(filePath,contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("writeToFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String content = (String) jsonObject.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				FileUtil.writeToFile(filePath,contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("writeToFilePreservePermissions".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String content = (String) jsonObject.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				FileUtil.writeToFilePreservePermissions(filePath,"utf-8",contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("power".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			try {
				FileUtil.power(new File(filePath));
			} catch (Exception e) {
				LogUtil.writeErrorLog("文件赋权失败，原因：", e);
				return buildResult(0, "", "文件赋权失败");
			}
			return buildResult(1, "", true);
		}
		else if ("getServerTimeZone".equals(action)) {
			return buildResult(0, "", getServerTimeZone());
		} else if ("PropUtilRemoveKey".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String key = (String) jsonObject.get("key");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				key = AESCoder.decrypt(key, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "参数转换失败", false);
			}
			File file = new File(filePath);
			if (!file.exists()) {
				LogUtil.writeLog("", file.getAbsolutePath() + "文件不存在：" + file.exists());
				return buildResult(0, "文件不存在", false);
			}
			boolean flag = PropUtil.remove(filePath, key);
			return buildResult(0, "", flag);
		}else if ("backupAndDelFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				File file = new File(filePath);
				if(!file.exists()){
					logger.info("备份删除文件{},{}", file.getAbsolutePath(),"文件不存在");
					return buildResult(1, "", "-1");
				}
				FileUtils.copyFileToDirectory(file,new File(MonitroConfig.init().resinHome,
						"app/fusionTmp/"+filePath.replace(File.separator,"_")));
				boolean rs = FileUtils.deleteQuietly(file);
				logger.info("备份删除文件{},{}", file.getAbsolutePath(),rs? "成功":"失败");
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("备份删除文件异常,原因：", e);
				return buildResult(0, "", "备份删除文件异常");
			}
		}
		else if("getDiskSpace".equals(action)){
			String directory = (String) jsonObject.get("directory");
			try {
				directory = AESCoder.decrypt(directory, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(directory);
			if(file.exists() && file.isDirectory()){
				Path dir = Paths.get(directory);
				FileStore fileStore = null;
				try {
					fileStore = Files.getFileStore(dir);
					Long space = fileStore.getUsableSpace()/1024/1024;
					return buildResult(1, "",space);
				} catch (Exception e) {
					LogUtil.writeErrorLog("getDiskSpace","获取磁盘空间异常，原因：",e);
					return buildResult(0, "", "获取磁盘空间异常");
				}
			}
			LogUtil.writeLog("getDiskSpace","",directory+"目录不存在或不是一个目录");
			return null;
		}
		else if("getOneStackContent".equals(action)){
			String dir = (String) jsonObject.get("dir");
			try {
				dir = AESCoder.decrypt(dir, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String endTime = (String) jsonObject.get("endTime");
			try {
				endTime = AESCoder.decrypt(endTime, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String path = Paths.get(RuntimeUtil.getAppPath(),"collect/monitor-robot-ecology/thread/",dir).toString();
			LocalDateTime localDateTime = LocalDateTime.parse(endTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			try {
				return buildResult(1, "", JStackBatchParser.getOneStackContent(path,localDateTime));
			} catch (IOException e) {
				return buildResult(0, "", "getOneStackContent解析堆栈内容异常");
			}
		}
		else if("getFileSize".equals(action)){
			String filePath = (String) jsonObject.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				return buildResult(1, "", cn.hutool.core.io.FileUtil.size(file));
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}
		else if("isDirectory".equals(action)){
			String filePath = (String) jsonObject.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				return buildResult(1, "", file.isDirectory());
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}
		else if("deleteFile".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					LogUtil.writeLog("deleteFile","要删除的文件不存在，路径：" + path);
					return buildResult(0, "", "要删除的文件不存在");
				}
				if(file.isDirectory()){
					FileUtils.deleteDirectory(file);
				}else {
					file.delete();
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				LogUtil.writeErrorLog("deleteFile","删除文件发生异常,原因：", e);
				return buildResult(0, "", "删除文件发生异常");
			}
		}
		else if ("clearDirectoryRetain1Day".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			String test = (String) jsonObject.get("test");

			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				test = AESCoder.decrypt(test, getSalt());
				File file = new File(dirPath);
				if (!file.exists()) {
					logger.info("要清理的文件夹不存在{}", dirPath);
					return buildResult(0, "", "要清理的文件夹不存在");
				}
				if (StringUtils.isEmpty(dirPath)) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (new File(dirPath).getAbsolutePath().equals("/")) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (new File(dirPath).getAbsolutePath().contains(test)) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (!file.isDirectory()) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				for (File f : file.listFiles()) {
					try {
						if (!isToDay(new Date(f.lastModified()))) {
							if (f.isDirectory()) {
								FileUtils.deleteDirectory(f);
							} else {
								f.delete();
							}
						}
					} catch (Exception e) {
						logger.error("清理文件夹异常继续{}", e);
					}
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				logger.error("清理文件夹异常", e);
				return buildResult(0, "", "清理文件夹异常");
			}
		}
		else if("moveFile".equals(action)){
			String source = (String) jsonObject.get("path");
			String target = (String) jsonObject.get("targetPath");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，path：" + source, "");
				}

				target = AESCoder.decrypt(target, getSalt());

				FileUtils.moveDirectory(sourceFile, new File(target));

				File targetFile = new File(target);
				if (targetFile.exists()) {
					return buildResult(1, "移动成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "移动失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件移动失败，原因：", e);
			}

		}

		else if ("executeShell".equals(action)) {

			String executePath = (String) jsonObject.get("executePath");
			String executeCmd = (String) jsonObject.get("executeCmd");
			try {
				executePath = AESCoder.decrypt(executePath, getSalt());
				executeCmd = AESCoder.decrypt(executeCmd, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return buildResult(1, "", executeShell(executePath, executeCmd));
		}

		else if("zipFile".equals(action)){
			String source = (String) jsonObject.get("path");
			String target = (String) jsonObject.get("targetPath");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，path：" + source, "");
				}
				target = AESCoder.decrypt(target, getSalt());
				File parent = new File(target).getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
				UtilZip.toZip(source, target, true);
				File targetFile = new File(target);
				if (targetFile.exists()) {
					return buildResult(1, "压缩成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件移动失败，原因：", e);
				return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
			}
		}
		else if("mvLib".equals(action)){
			String libPath = (String) jsonObject.get("libPath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				libPath = AESCoder.decrypt(libPath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				File lib = new File(libPath);
				File target = new File(targetPath);
				if (!target.exists()) {
					target.mkdirs();
				}
				logger.info("Tools:mvLib:libPath:"+ libPath + ",target:" + targetPath);
				List<String> all = Arrays.stream(lib.listFiles()).map(File::getName).collect(Collectors.toList());
				List<String> high = JarUtils.removeDuplicateJars(all);
				List<String> low = new ArrayList<>(all);
				low.removeAll(high);

				low.forEach(lo->logger.info("Tools:mvLib:"+lo));
				String finalLibPath = libPath;
				String finalTargetPath = targetPath;
				low.forEach(lo->new File(finalLibPath,lo).renameTo(new File(finalTargetPath,lo)));
				return buildResult(1, "", 1);
			} catch (Exception e) {
				return buildResult(0, "Tools:mvLib失败,libPath:" + libPath + ",target:" + targetPath, "");
			}
		}
		else if ("getHttp".equals(action)) {
			String url = (String) jsonObject.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "getHttp",HttpUtil.get(url, 5000));
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "getHttp错误", false);
			}
		}else if ("getOsProcesses".equals(action)) {
			String filterNames = (String) jsonObject.get("filterNames");
			try {
				filterNames = AESCoder.decrypt(filterNames, getSalt());
			} catch (Exception e) {
				logger.error("获取所有进程异常",e);
			}
			String filterPaths = (String) jsonObject.get("filterPaths");
			try {
				filterPaths = AESCoder.decrypt(filterPaths, getSalt());
			} catch (Exception e) {
				logger.error("获取所有进程异常",e);
			}
			try {
				return buildResult(1, "获取所有进程",OshiScanHelper.getOsProcesses(filterNames,filterPaths));
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取所有进程错误", false);
			}
		}else if ("getProcessMemTop10".equals(action)) {
			try {
				return buildResult(1, "获取进程内存top10",actionServer.getProcessMemTop10());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程内存top10异常", false);
			}
		}else if ("getProcessCpuTop10".equals(action)) {
			try {
				return buildResult(1, "获取进程Cputop10",actionServer.getProcessCpuTop10());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程Cputop10异常", false);
			}
		}
		else if ("setMonitorProp".equals(action)) {
			String config = (String) jsonObject.get("config");
			String key = (String) jsonObject.get("key");
			String value = (String) jsonObject.get("value");
			File propFile;
			try {
				config = AESCoder.decrypt(config, getSalt());
				key = AESCoder.decrypt(key, getSalt());
				value = AESCoder.decrypt(value, getSalt());
				propFile = new File(RuntimeUtil.getAppConfPath(),config);
				if(!propFile.exists()){
					propFile.getParentFile().mkdirs();
					propFile.createNewFile();
				}
				PropUtil.writeProperties(propFile.getAbsolutePath(),key,value);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "保存配置错误", false);
			}
			return buildResult(1, "保存配置成功",true);
		}
		else if("unzipFile".equals(action)){
			String srcPath = (String) jsonObject.get("srcPath");
			String dest = (String) jsonObject.get("dest");
			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());
				LogUtil.writeLog("unzipFile",
						"开始解压文件，source=" + srcPath + ",target=" + dest);
				ZipUtils.unpack(new File(srcPath),new File(dest));
				chmod(dest);
				File file = new File(dest);
				if (file.exists()) {
					LogUtil.writeLog("unzipFile", "解压文件成功");
					return buildResult(1, "解压文件成功", true);
				}
				LogUtil.writeLog("unzipFile", "解压文件失败");
				return buildResult(1, "解压文件失败", true);
			} catch (Exception e) {
				LogUtil.writeErrorLog("unzipFile", "解压文件异常，原因：", e);
				return buildResult(0, "解压文件异常", false);
			}
		}
		else if ("execSystemCommand".equals(action)) {
			String path = (String) jsonObject.get("installPath");
			String command = (String) jsonObject.get("command");
			try {
				command = AESCoder.decrypt(command, getSalt());
				if(StrUtil.isBlank(path)){
					List<String> lines = CommandUtil.execSystemCommand(command, Boolean.valueOf(true));
					return buildResult(1, "执行成功", lines);
				}else{
					path = AESCoder.decrypt(path, getSalt());
					CommandUtil.execSystemCommand(command, path);
					return buildResult(1, "执行成功", true);
				}

			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败"+e, false);
			}
		} else if ("safeRenameDirectory".equals(action)) {
			String sourcePath = (String) jsonObject.get("sourcePath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				sourcePath = AESCoder.decrypt(sourcePath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				WindowsHandleUtil.safeRenameDirectory(sourcePath,targetPath, 3);
				return buildResult(1, "移动文件成功", true);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e,"移动文件失败");
				return buildResult(0, "移动文件失败"+e, false);
			}
		}
		else if("arthasCreateJavaFileEdit".equals(action)){
			String filepath = jsonObject.get("filepath").toString();
			String type = jsonObject.getString("type");
			try {
				filepath = AESCoder.decrypt(filepath, getSalt());
				type = AESCoder.decrypt(type, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.error("action"+action);
			logger.error("filepath"+filepath);
			logger.error("type"+type);
			if ("get".equals(type)) {
				BufferedReader br = null;
				StringBuffer fileContent =new StringBuffer();
				File file =new File(filepath);
				if (file!=null){
					try {
						br = new BufferedReader(new FileReader(file));
						String line = null;
						int lineNumber = 0;
						while ((line = br.readLine()) != null) {
							fileContent.append("行号:" + lineNumber++).append("|").append(line).append("\n");
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				return buildResult(0, "文件获取正常", fileContent.toString());
			} else if ("add".equals(type)) {
				String logContent = jsonObject.getString("logContent");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				writeFilecontent(new File(filepath),logContent);
				return buildResult(0, "文件修改成功", true);
			}
			else if("delete".equals(type)){
				File file = new File(filepath);
				if(file.exists()){
					try {
						file.delete();
						return buildResult(0, "删除成功", true);
					}catch (Exception e){
						logger.info("错误文件：" + filepath + ";错误信息：{}", e.getMessage(), e);
						return this.buildResult(0,"删除失败"+e,false);
					}
				}
			}
			else if ("addByLineNum".equals(type)) {
				String logContent = jsonObject.getString("logContent");
				String lineNumStr = jsonObject.getString("lineNum");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
					lineNumStr = AESCoder.decrypt(lineNumStr, getSalt());
				} catch (Exception e) {
					e.printStackTrace();
				}

				int lineNum = Integer.parseInt(lineNumStr);
				File file = new File(filepath);
				if (file.exists()) {
					// 读取文件中的内容
					List<String> lines = new ArrayList<>();
					try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
						String line;
						while ((line = reader.readLine()) != null) {
							lines.add(line);
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					// 在指定行号插入内容
					lines.add(lineNum, logContent);

					// 写回修改后的内容
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
						for (String line : lines) {
							writer.write(line);
							writer.newLine();
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}

					return buildResult(0, "修改文件成功", "修改文件成功");
				} else {
					return buildResult(0, "修改文件失败", "未找到文件");
				}
			}

		} else if ("getAllClassName".equals(action)) {
			String serverName = (String) jsonObject.get("serverName");
			String className = (String) jsonObject.get("className");
			try {
				serverName = AESCoder.decrypt(serverName, getSalt());
				className = AESCoder.decrypt(className, getSalt());
				String result = null;
				File folder = new File("/tmp/arthasfile/" + serverName);
				List<String> filePaths = new ArrayList<>();
				// 调用方法递归搜索类名
				searchClassFiles(folder, className.replace(".java", ""), filePaths);
				// 将上述filePaths中的对应内容转为String
				result = String.join(",", filePaths);
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		} else if("editNginxConfig".equals(action)){
			//   获取nginx.conf的路径和需要改变的状态
			String result = "";
			String nginxConfPath = (String) jsonObject.get("nginxConfPath");
			String editStatus = (String) jsonObject.get("editStatus");
			try {
				nginxConfPath = AESCoder.decrypt(nginxConfPath, getSalt());
				editStatus = AESCoder.decrypt(editStatus, getSalt());
				boolean status = Boolean.valueOf(editStatus);
				try {
					// 读取文件中的所有行
					List<String> lines = Files.readAllLines(Paths.get(nginxConfPath));

					// 用于存储修改后的行
					List<String> modifiedLines = lines.stream()
							.map(line -> {
								// 包含access_log的行按状态改为开启或注释掉
								if (StringUtils.isNotBlank(line) && line.contains("access_log") && status) {
									return "access_log logs/access.log main;";
								} else if (StringUtils.isNotBlank(line) && line.contains("access_log") && !status) {
									return "#access_log logs/access.log main;";
								} else {
									return line;
								}
							})
							.collect(Collectors.toList());

					// 将修改后的行写回到同一个文件中
					Files.write(Paths.get(nginxConfPath), modifiedLines);

					result = "nginx.conf has been modified successfully.";
				} catch (IOException e) {
					// 处理文件读写异常
					e.printStackTrace();
					result = "nginx.conf has been modified failure.";
				}
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		} else if ("getRobotPID".equals(action)){
			try {
				// 获取系统的信息
				SystemInfo systemInfo = new SystemInfo();
				// 获取当前进程的pid
				int pid = systemInfo.getOperatingSystem().getProcessId();
				return buildResult(1,"true",pid);
			} catch (Exception e){
				logger.error("获取pid错误",e);
				return buildResult(0,"获取pid错误"+e,false);
			}
		} else if ("getFilePermissionInfo".equals(action)){
			try {
				String fileName = jsonObject.getString("file");
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				FilePermissionInfoVO filePermissionInfoVO = new FilePermissionInfoVO();
				filePermissionInfoVO.setPath(fileName);
				filePermissionInfoVO.setUser(FilePermissionHelper.getOwnerForPath(fileName));
				filePermissionInfoVO.setRobotUser(FilePermissionHelper.getOwner());
				List<FilePermissionInfoVO> childs = new ArrayList<>();
				for (File childFile: Objects.requireNonNull(file.listFiles())){
					FilePermissionInfoVO child = new FilePermissionInfoVO();
					child.setPath(childFile.getAbsolutePath());
					child.setUser(FilePermissionHelper.getOwnerForPath(childFile.getAbsolutePath()));
					childs.add(child);
				}
				filePermissionInfoVO.setChildUser(childs);
				return buildResult(1,"true",filePermissionInfoVO);
			} catch (Exception e){
				logger.error("获取目录权限异常",e);
				return buildResult(0,"获取目录权限异常"+e,false);
			}
		} else if ("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			// 获取系统的 Java 安装路径
			String javaHome = System.getProperty("java.home");
			javaHome = javaHome.replace("/jre","");
			// 获取shellpath中 /bin/javac 及其之后的内容
			String binPart = shellPath.substring(shellPath.indexOf("/bin/javac"));

			// 将系统路径和 /bin/javac 及其之后的内容拼接起来
			shellPath = javaHome + binPart;

			return buildResult(1, "",
					UtilShell.getInstance().executeScriptNormal(shellPath, director, "\n", overTime, mark, targetPage, dataType));
		} else if ("queryConfigList".equals(action)){
			String configPath = (String) jsonObject.get("configPath");
			try {
				configPath = AESCoder.decrypt(configPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			File file = new File(configPath);
			if(!file.exists()){
				return this.buildResult(0,"获取配置失败", "未找到配置文件");
			}
			String[] list = file.list();

			return this.buildResult(1,"获取配置成功", CollUtil.toList(list));
		} else if ("serviceCompression".equals(action)){
			// 源目录
			String serverDir = (String) jsonObject.get("serverDir");
			String serverName = (String) jsonObject.get("serverName");
			// 备份目录
			String realBakPath = (String) jsonObject.get("realBakPath");
			//是否有附加skipPaths
			boolean hasLinuxZipExtraSkipCodes = jsonObject.containsKey("linuxZipExtraSkipCodes");
			String linuxZipExtraSkipCodes = (String) jsonObject.get("linuxZipExtraSkipCodes");

			try {
				serverDir = AESCoder.decrypt(serverDir, getSalt());
				serverName = AESCoder.decrypt(serverName, getSalt());
				realBakPath = AESCoder.decrypt(realBakPath, getSalt());
				if(hasLinuxZipExtraSkipCodes){
					linuxZipExtraSkipCodes = AESCoder.decrypt(linuxZipExtraSkipCodes, getSalt());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// 验证源服务是否存在
			if (!cn.hutool.core.io.FileUtil.exist(serverDir)) {
				LoggerUtil.writeInfoLog("Ecology Backup: 服务文件 " + serverDir + " 不存在");
				return this.buildResult(0,"文件不存在", "fileNotExists");
			}
			Map<String, Object> dirResult = createDirectorySecurely(realBakPath,"Ecology Backup");
			if (dirResult != null) return dirResult;

			try {
					List<String> excludeFolders = new ArrayList<>(Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack"));

					// classes下的可选目录，仅当目录存在时才加入排除
					List<String> classpathExcludes = Arrays.asList(
							"webapps/ROOT/WEB-INF/classes/commondb",
							"webapps/ROOT/WEB-INF/classes/sqlupgrade",
							"webapps/ROOT/WEB-INF/classes/data",
							"webapps/ROOT/WEB-INF/classes/languagepack"
					);
					for (String rel : classpathExcludes) {
						if (StringUtils.isBlank(rel)) {
							continue;
						}
						if (new File(serverDir, rel).exists() && !excludeFolders.contains(rel)) {
							excludeFolders.add(rel);
						}
					}

					// E10业务服务备份排除runtime目录
					boolean excludeE10Runtime = isE10BusinessServiceRoot(serverDir, serverName)
							&& StringUtils.isNotBlank(serverDir)
							&& new File(serverDir, "runtime").exists();
					if (excludeE10Runtime && !excludeFolders.contains("runtime")) {
						excludeFolders.add("runtime");
						LoggerUtil.writeInfoLog("Ecology Backup: E10业务服务备份排除runtime目录");
					}

					// 集成部署weaver-im服务（名称不含leveldb）时，排除db目录
					if (serverName != null && serverName.contains("weaver-im") && !serverName.contains("leveldb")) {
					List<String> weaverImExcludes = Arrays.asList(
							"db",
							"weaver-im/db"
					);
					for (String rel : weaverImExcludes) {
						if (StringUtils.isBlank(rel)) {
							continue;
						}
						if (new File(serverDir, rel).exists() && !excludeFolders.contains(rel)) {
							excludeFolders.add(rel);
						}
					}
					LoggerUtil.writeInfoLog("Ecology Backup: 集成部署weaver-im服务，排除leveldb相关目录");
				}


					compressFolder(serverDir, realBakPath + File.separator + serverName, excludeFolders, StrUtil.emptyToDefault(linuxZipExtraSkipCodes,""));
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩备份文件 " + serverName + " 失败");
				return this.buildResult(0,"压缩备份文件" + serverName + " 失败", "backupFailed");
			}

			return this.buildResult(1,"备份成功", realBakPath + File.separator + serverName);
		} else if ("getTomcatWindowsUpgradeCapabilities".equals(action)){
			boolean windowsPlatform = SystemUtil.getOsInfo().isWindows();
			Map<String, Object> capabilities = new HashMap<String, Object>();
			capabilities.put("windowsUpgradeProtocolVersion", 2);
			capabilities.put("windowsPlatform", windowsPlatform);
			capabilities.put("transactionalServiceLifecycle", windowsPlatform);
			capabilities.put("scmRunningVerification", windowsPlatform);
			return buildResult(1, "success", capabilities);
		} else if ("upgradeMiddleware".equals(action) || isTransactionalWindowsUpgradeAction(action)){
			// 中间件升级
			boolean transactionalWindowsUpgrade = shouldStartWindowsServiceAfterUpgrade(action);
			if (transactionalWindowsUpgrade && !SystemUtil.getOsInfo().isWindows()){
				return buildResult(0, "Windows Tomcat事务升级仅支持Windows代理", null);
			}
			String installPath = (String) jsonObject.get("installPath");
			String tomcatFile = (String) jsonObject.get("tomcatFile");
			String targetId = (String) jsonObject.get("targetId");
			String ip = (String) jsonObject.get("ip");
			String backupTimestamp = (String) jsonObject.get("backupTimestamp");
			String serverName = (String) jsonObject.get("serverName");
			String serverPort = (String) jsonObject.get("serverPort");
			try {
				LoggerUtil.writeInfoLog("开始解密升级参数");
				installPath = AESCoder.decrypt(installPath, getSalt());
				tomcatFile = AESCoder.decrypt(tomcatFile, getSalt());
				targetId = AESCoder.decrypt(targetId, getSalt());
				ip = AESCoder.decrypt(ip, getSalt());
				backupTimestamp = AESCoder.decrypt(backupTimestamp, getSalt());
				// serverName/serverPort 为可选参数，仅在非空时解密
				serverName = StrUtil.isNotBlank(serverName) ? AESCoder.decrypt(serverName, getSalt()) : serverName;
				serverPort = StrUtil.isNotBlank(serverPort) ? AESCoder.decrypt(serverPort, getSalt()) : serverPort;
				LoggerUtil.writeInfoLog("解密参数成功: installPath=" + installPath + ", tomcatFile=" + tomcatFile);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "解密参数失败");
				return buildResult(0, "参数解密失败", e.getMessage());
			}
			
			// 安装路径不能为空
			if (StrUtil.isBlank(installPath)) {
				return buildResult(0, "Tomcat安装路径不能为空", null);
			}
			// 同一安装路径同时只允许一个升级在执行
			String upgradePathKey = normalizeTomcatUpgradePathKey(installPath);
			if (!TOMCAT_UPGRADING_PATHS.add(upgradePathKey)) {
				String errorMsg = "Tomcat安装路径正在执行升级，本次请求已阻断: " + installPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, errorMsg, null);
			}

			try {
				if (SystemUtil.getOsInfo().isWindows()) {
					// Windows版本升级
					return upgradeMiddlewareWindows(installPath, tomcatFile, targetId, ip, backupTimestamp, serverName, serverPort, transactionalWindowsUpgrade);
				} else {
					// Linux版本升级
					return upgradeMiddlewareLinux(installPath, tomcatFile, targetId, ip, backupTimestamp);
				}
			} finally {
				TOMCAT_UPGRADING_PATHS.remove(upgradePathKey);
			}
		}
		else if("createDir".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			cn.hutool.core.io.FileUtil.mkdir(path);
			return this.buildResult(1, "创建文件夹成功", "file creation complete");
		}
		else if("cleanTempFiles".equals(action)){
			// 兼容两个参数：
			// 1) 清理备份功能传来的 tempFolderPath（指向具体备份目录）
			// 2) 清理备份临时目录传来的 bakupPath（备份根目录）
			String path = (String) jsonObject.get("tempFolderPath");
			String bakupPath = (String) jsonObject.get("bakupPath");
			String tempDirPrefix = (String) jsonObject.get("tempDirPrefix");

			try {
				if (StringUtils.isNotBlank(path)) {
					path = AESCoder.decrypt(path, getSalt());
				}
				if (StringUtils.isNotBlank(bakupPath)) {
					bakupPath = AESCoder.decrypt(bakupPath, getSalt());
				}
				if (StringUtils.isNotBlank(tempDirPrefix)) {
					tempDirPrefix = AESCoder.decrypt(tempDirPrefix, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (StringUtils.isNotBlank(bakupPath)) {
				if (StringUtils.isNotBlank(tempDirPrefix)
						&& !"ecology_backup_temp_".equals(tempDirPrefix)) {
					LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 收到不安全的临时目录前缀，已忽略 -> " + tempDirPrefix);
				}
				LoggerUtil.writeInfoLog("Ecology Backup: 待清理备份临时目录(按前缀扫描)，备份目录 " + bakupPath);
				int deletedCount = cleanBackupTempDirectories(Paths.get(bakupPath));
				LoggerUtil.writeInfoLog("Ecology Backup: 备份临时目录清理完成，删除数量 " + deletedCount + "，备份目录 " + bakupPath);
				return this.buildResult(1, "备份临时目录清理完成", deletedCount);
			}

			if (StringUtils.isBlank(path)) {
				LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 参数为空，跳过清理");
				return this.buildResult(0, "清理失败：参数为空", "tempFolderPath/bakupPath is blank");
			}

			LoggerUtil.writeInfoLog("Ecology Backup: 待清理临时文件目录 " + path);
			boolean success = cleanTempFile(Paths.get(path));
			if(success) {
				LoggerUtil.writeInfoLog("Ecology Backup: 文件清理成功 " + path);
				return this.buildResult(1, "文件清理成功", path);
			}
			LoggerUtil.writeInfoLog("Ecology Backup: 文件清理失败，请检查日志 " + path);
			return this.buildResult(0, "文件清理失败", path);
		}
		else if("getFileContent".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String string = "";
			if(cn.hutool.core.io.FileUtil.exist(path)) {
				string = cn.hutool.core.io.FileUtil.readUtf8String(path);
			}
			return this.buildResult(1, "获取内容成功", string);
		}
		else if("getAllCommands".equals(action)){
			return this.buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getAllCommands());
		}
		else if("getRealTimeCmdLogs".equals(action)){
			String pageCode = (String) jsonObject.get("page");
			String pageSizeCode = (String) jsonObject.get("pageSize");
			Integer page = null;
			Integer pageSize = null;
			try {
				page = Integer.parseInt(AESCoder.decrypt(pageCode, getSalt()));
				pageSize = Integer.parseInt(AESCoder.decrypt(pageSizeCode, getSalt()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return this.buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getRealTimeCmdLogs(page,pageSize));
		}
		else if ("getFileSizeBatch".equals(action)){
			String filePaths = (String) jsonObject.get("files");
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			Map<String,Long> fileSizeMap = new HashMap<>();
			String finalDirPath = dirPath;
			Arrays.stream(filePaths.split(",")).forEach(n -> {
				try {
					Path filePath = Paths.get(finalDirPath).resolve(n);
					fileSizeMap.put(n, cn.hutool.core.io.FileUtil.size(filePath.toFile()));
				} catch (Exception e) {
					LogUtil.writeErrorLog("文件读取异常：", e);
				}
			});
			return this.buildResult(1, "", fileSizeMap);
		}
		else if ("getLargeDirectory".equals(action)){
			String path = (String) jsonObject.get("path");
			String threshold = (String) jsonObject.get("threshold");
			String currentPartitionOnly = (String) jsonObject.get("currentPartitionOnly");
			try {
				path = AESCoder.decrypt(path, getSalt());
				threshold = AESCoder.decrypt(threshold, getSalt());
				currentPartitionOnly = AESCoder.decrypt(currentPartitionOnly, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return this.buildResult(1, "", LargeDirectoryFinder.find(path, Long.parseLong(threshold), Boolean.parseBoolean(currentPartitionOnly)));
		}
		else if ("getLargeSize".equals(action)){
			String path = (String) jsonObject.get("path");
			String topN = (String) jsonObject.get("topN");
			String skipPaths = (String) jsonObject.get("skipPaths");
			try {
				path = AESCoder.decrypt(path, getSalt());
				topN = AESCoder.decrypt(topN, getSalt());
				skipPaths = AESCoder.decrypt(skipPaths, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			return this.buildResult(1, "", LargeSizeFinder.find(path, Integer.parseInt(topN), JSON.parseArray(skipPaths, LargeDirectoryFinder.DirectoryInfo.class)));
		}
		else if ("messageLogReader".equals(action)){
			String start = (String) jsonObject.get("start");
			String end = (String) jsonObject.get("end");
			try {
				start = AESCoder.decrypt(start, getSalt());
				end = AESCoder.decrypt(end, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String rs;
			try {
				rs = MessageLogReader.read(DateUtil.parseDateTime(start), DateUtil.parseDateTime(end));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return this.buildResult(1, "", rs);
		}
		else if("compressFrontResource".equals(action)){
			String dirPath = (String) jsonObject.get("dirPath");
			String filePaths = (String) jsonObject.get("files");
			String fileType = (String) jsonObject.get("fileType");
			String packName = (String) jsonObject.get("packName");
			String pageHash = (String) jsonObject.get("pageHash");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				fileType = AESCoder.decrypt(fileType, getSalt());
				packName = AESCoder.decrypt(packName, getSalt());
				pageHash = AESCoder.decrypt(pageHash, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			try {
				File packFile = createFileWithDirs(dirPath, "build", ".merge-dist", pageHash, fileType, packName);
				logger.info(packFile.getAbsolutePath());
				try (PrintWriter printWriter = new PrintWriter(new FileWriter(packFile))) {
					for (String filePathStr : filePaths.split(",")) {
						Path filePath = Paths.get(dirPath).resolve(filePathStr.replaceAll("\\?v=([0-9a-z]{8})",""));
						File file = filePath.toFile();
						if (!file.exists()) {
							logger.error("Front-end resource does not exist, path: {}", file.getAbsolutePath());
							continue;
						}
						printWriter.println("/*" + filePathStr + "*/");
						try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
							String line;
							while ((line = reader.readLine()) != null) {
								printWriter.println(line);
							}
						} catch (IOException e) {
							LogUtil.writeErrorLog("Error reading file: " + file.getAbsolutePath(), e);
						}
					}
					if ("js".equals(fileType)){
						String append = generateJsAppend(filePaths, pageHash, fileType, packName);
						printWriter.println(append);
					}
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("Error compressing front resource", e);
				jsonObject.put("status", 0);
				jsonObject.put("message", "Error compressing front resource: " + e.getMessage());
			}
			return this.buildResult(1, "", "");
		}
		else if ("writeFile".equals(action)){
			String filePath = (String) jsonObject.get("filePath");
			String fileContent = (String) jsonObject.get("fileContent");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				fileContent = AESCoder.decrypt(fileContent, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File targetFile = new File(filePath);
			if (!targetFile.getParentFile().exists()){
				targetFile.getParentFile().mkdirs();
			}
			if (!targetFile.exists()){
				try {
					targetFile.createNewFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			try (PrintWriter write = new PrintWriter(targetFile)) {
				write.println(fileContent);
			} catch (Exception e){
				e.printStackTrace();
			}
			return this.buildResult(1,"","");
		}

		else if ("nginxAccessRequestMonitor".equals(action)){
			String logFilePath = (String) jsonObject.get("logFilePath");
			String startTimeStr = (String) jsonObject.get("startTimeStr");
			String endTimeStr = (String) jsonObject.get("endTimeStr");
			try {
				logFilePath = AESCoder.decrypt(logFilePath,getSalt());
				startTimeStr = AESCoder.decrypt(startTimeStr,getSalt());
				endTimeStr = AESCoder.decrypt(endTimeStr,getSalt());
				List<Map<String,Object>> results = getURICountMap(logFilePath, startTimeStr, endTimeStr);
				return buildResult(1,"true",results);
			}catch (Exception e){
				logger.error("读取nginx access异常",e);
				return buildResult(0,"读取nginx access异常"+e,false);
			}
		}
		else if ("clearDirtyNginxDir".equals(action)){
			new NginxLogArchiver().clearDirtyDir();
			logger.info("脏目录清理完成");
			return buildResult(0, "脏目录清理完成", true);
		}

		else if ("getTomcatXmlTag".equals(action)) {
			String contextXmlPath = (String) jsonObject.get("contextXmlPath");
			String attributeName = (String) jsonObject.get("attributeName");
			String tagName = (String) jsonObject.get("tagName");
			String attributeValue = (String) jsonObject.get("attributeValue");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath,getSalt());
				attributeName = AESCoder.decrypt(attributeName,getSalt());
				tagName = AESCoder.decrypt(tagName,getSalt());
				attributeValue = AESCoder.decrypt(attributeValue,getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				Element shutdownTag = XmlUtil.getTag(contextXmlPath,
						tagName,attributeName,attributeValue);
				if(shutdownTag!=null){
					value = shutdownTag.getAttribute("port");
				}
			}
			if("获取失败".equals(value)){
				return this.buildResult(0,"获取失败",value);
			}
			return this.buildResult(0,"获取成功",value);
		} else if ("getTomcatXmlAttribute".equals(action)) {
			String contextXmlPath = (String) jsonObject.get("contextXmlPath");
			String attributeName = (String) jsonObject.get("attributeName");
			String tagName = (String) jsonObject.get("tagName");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath,getSalt());
				attributeName = AESCoder.decrypt(attributeName,getSalt());
				tagName = AESCoder.decrypt(tagName,getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				value = XmlUtil.getAttribute(contextXmlPath,tagName,attributeName);
			}
			if("获取失败".equals(value)){
				return this.buildResult(0,"获取失败",value);
			}
			return this.buildResult(0,"获取成功",value);
		}else if ("diskPerformanceCheck".equals(action)){
			String ip = jsonObject.getString("ip");
			String esInstallPath = jsonObject.getString("esInstallPath");
			return actionServer.diskPerformanceCheck(ip, esInstallPath);
		}else if ("getDiskHardwareId".equals(action)) {
			String esInstallPath = jsonObject.getString("esInstallPath");
			return actionServer.queryDiskHardwareId(esInstallPath);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", 0);
		logger.error("$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&&$$$$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&$:" + action);
		result.put("msg", "The Action : " + action + " is not supported");

		return result;

	}

}
