package weaver.monitor.robot.server.controller;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.ShellUtil;
import weaver.monitor.robot.core.util.StringUtil;

public class ControllerServer implements PluginController {

	/**
	 * 判断日期是否为今天
	 */
	private boolean isToDay(Date date) {
		// Compares calendar days as strings in the JVM default time zone. A new formatter is made
		// on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateFormat = sdf.format(date);
		String toDay = sdf.format(new Date());
		return dateFormat.equals(toDay);
	}

	/**
	 * 在指定目录下执行脚本
	 */
	private Boolean executeShell(String executePath, String executeCmd) {
		try {
			ShellUtil.execute(new File(executePath), new String[]{executeCmd});
		} catch (InterruptedException e) {
			LogUtil.writeErrorLog("脚本执行中断,原因：", e);
			return false;
		} catch (RuntimeException e) {
			LogUtil.writeErrorLog("脚本执行失败,原因：", e);
			return false;
		}
		return true;
	}

	/**
	 * 收集基础目录下各服务目录中的子目录名称
	 */
	private List<String> unregisteredServerDet(String basePath) {
		List<String> list = new ArrayList<>();
		File file = new File(basePath);
		// Keeps every entry whose name lacks "weaver-im", and also any whose name contains
		// "e10-server" even if it has "weaver-im".
		File[] files = file.listFiles(path -> path.getName().contains("e10-server")
				|| !path.getName().contains("weaver-im"));
		// listFiles gives null when basePath is missing or is not a directory. ArrayUtils.isEmpty
		// covers both null and empty.
		if (ArrayUtils.isEmpty(files)) {
			return list;
		}
		for (File e10File : files) {
			File[] serverFile = e10File.listFiles(File::isDirectory);
			if (ArrayUtils.isEmpty(serverFile)) {
				return list;
			}
			Arrays.stream(serverFile).forEach(subFile -> list.add(subFile.getName()));
		}
		return list;
	}

	/**
	 * 检查安装目录的 classes 下是否存在任一标识类文件
	 */
	private boolean registerServerDet(String installPath, String signClassStr) {
		// Turns comma-separated dotted class names into relative paths. For example, on Linux
		// "a.b.Foo.class" becomes "a/b/Foo.class": every dot becomes a separator, then the
		// separator before "class" is turned back into ".class". Entries are not trimmed.
		List<String> signClassList = Arrays.stream(signClassStr.replace(".", File.separator)
				.replace(File.separator + "class", ".class").split(",")).collect(Collectors.toList());
		String basePath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator
				+ "WEB-INF" + File.separator + "classes";
		for (String signClass : signClassList) {
			String signClassPath = basePath + File.separator + signClass;
			// Each entry is also looked for under a "com" folder.
			String compatiblePath = basePath + File.separator + "com" + File.separator + signClass;
			if (!new File(signClassPath).exists() && !new File(compatiblePath).exists()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * 校验响应中的 status 是否为 true
	 */
	private boolean checkResp(String response, String targetPage, String dataType) {
		boolean success = false;
		String message = "";
		if (StringUtil.hasText(response)) {
			JSONObject jsonObject = JSON.parseObject(response);
			if (jsonObject != null) {
				String status = jsonObject.getString("status");
				message = (String) jsonObject.get("reason");
				// Only the exact string "true" counts. An empty response or a missing status gives
				// false.
				if (StringUtil.hasText(status) && "true".equals(status)) {
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * 创建目录 所有相关操作安全化
	 */
	private Map<String, Object> createDirectorySecurely(String dirPath, String purpose) {
		// 1. 检查路径是否为空
		if (StringUtil.isEmpty(dirPath)) {
			String errorMsg = purpose + ":" + dirPath + " 目录路径为空，无法创建目录";
			LoggerUtil.writeInfoLog(errorMsg);
			return buildResult(0, "目录路径为空", "invalidPath");
		}

		// 2. 安全路径验证
		File targetDir = new File(dirPath);
		try {
			// 获取规范路径进行比对
			String canonicalPath = targetDir.getCanonicalPath();
			String normalizedInput = new File(dirPath).getCanonicalPath();

			if (!canonicalPath.equals(normalizedInput)) {
				String errorMsg = purpose + ": 检测到不安全路径 " + dirPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, "路径不安全", "unsafePath");
			}
		} catch (IOException e) {
			String errorMsg = purpose + ": 路径验证失败 " + dirPath;
			LoggerUtil.writeErrorLog(e, errorMsg);
			return buildResult(0, "路径验证失败", "pathValidationFailed");
		}

		// 3. 检查目录是否已存在且有写权限
		if (targetDir.exists()) {
			if (targetDir.isDirectory()) {
				if (targetDir.canWrite()) {
					LoggerUtil.writeInfoLog(purpose + ": 目录已存在且可写 " + dirPath);
					// Null means success. A non-null map from buildResult carries the failure
					// reason.
					return null; // 目录已存在且可写，无需创建
				} else {
					String errorMsg = purpose + ": 目录已存在但没有写权限 " + dirPath;
					LoggerUtil.writeInfoLog(errorMsg);
					return buildResult(0, "目录没有写权限", "noWritePermission");
				}
			} else {
				String errorMsg = purpose + ": 路径已存在但不是目录 " + dirPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, "路径不是目录", "notDirectory");
			}
		}

		// 4. 多层目录创建，依次尝试
		boolean dirCreated = false;
		Exception lastException = null;

		// 方法1: hutool
		if (!dirCreated) {
			try {
				// Each fallback runs only if the previous method did not leave the directory in
				// place. Success is judged by checking the path afterwards.
				cn.hutool.core.io.FileUtil.mkdir(dirPath);
				if (cn.hutool.core.io.FileUtil.exist(dirPath)) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用hutool成功创建目录 " + dirPath);
				}
			} catch (Exception e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": hutool创建目录失败 " + dirPath);
			}
		}

		// 方法2: Apache Commons IO（备选方案1）
		if (!dirCreated) {
			try {
				FileUtils.forceMkdir(targetDir);
				if (targetDir.exists() && targetDir.isDirectory()) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用Apache Commons IO成功创建目录 " + dirPath);
				}
			} catch (IOException e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": Apache Commons IO创建目录失败 " + dirPath);
			}
		}

		// 方法3: Java原生API（备选方案2）
		if (!dirCreated) {
			try {
				// mkdirs returns false when the directory already exists, so one created meanwhile
				// by another process still counts as a failure here.
				boolean result = targetDir.mkdirs();
				if (result && targetDir.exists() && targetDir.isDirectory()) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用Java原生API成功创建目录 " + dirPath);
				}
			} catch (Exception e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": Java原生API创建目录失败 " + dirPath);
			}
		}

		// 5. 所有创建方法都失败
		if (!dirCreated) {
			String errorMsg = "所有目录创建方法均失败";
			if (lastException != null) {
				errorMsg += "，最后错误: " + lastException.getMessage();
			}
			LoggerUtil.writeInfoLog(purpose + ": " + errorMsg + " 路径: " + dirPath);
			return buildResult(0, "目录创建失败", "dirCreationFailed");
		}

		// 6. 验证目录创建成功且有写权限
		if (!targetDir.canWrite()) {
			String errorMsg = purpose + ": 目录 " + dirPath + " 没有写权限";
			LoggerUtil.writeInfoLog(errorMsg);
			return buildResult(0, "目录没有写权限", "noWritePermission");
		}

		// 创建成功，返回null表示无错误
		return null;
	}

	/**
	 * 构建标准化返回结果 统一响应格式
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		// Callers get status 0 for failure, and data holds a short code such as "invalidPath".
		Map<String, Object> result = new HashMap<>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	/**
	 * 判断当前服务目录是否为E10业务主目录
	 *
	 * @param serverDir 备份源路径
	 * @param serverName 服务名称
	 * @return 是否为E10业务主目录
	 */
	private boolean isE10BusinessServiceRoot(String serverDir, String serverName) {
	 	// Matches "E10" or any "E10_" prefix, ignoring case. Otherwise the last segment of
	 	// serverDir must be "E10": "/opt/E10" matches, "/opt/E10/bin" does not.
	 	if (StringUtils.equalsIgnoreCase("E10", serverName)) {
	 		return true;
	 	}
	 	if (StringUtils.startsWithIgnoreCase(serverName, "E10_")) {
	 		return true;
	 	}
	 	return StringUtils.isNotBlank(serverDir)
	 			&& StringUtils.equalsIgnoreCase("E10", new File(serverDir).getName());
	 }

	/**
	 * 压缩文件夹
	 */
	private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) throws IOException {
		// 最多尝试2次
		int maxRetries = 2;
		IOException lastException = null;

		// Two attempts in total with a 2-second pause between them. After the last failure the
		// last IOException is rethrown wrapped.
		for (int attempt = 1; attempt <= maxRetries; attempt++) {
			try {
				if (SystemUtil.getOsInfo().isWindows()) {
					zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
				} else {
					zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders, linuxZipExtraSkipCodes);
				}

				// 验证压缩文件完整性
				File zipFile = new File(targetPath);
				// A missing or zero-length archive counts as a failure even when the zip step
				// returned normally.
				if (zipFile.exists() && zipFile.length() > 0) {
					LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " + FileUtils.byteCountToDisplaySize(zipFile.length()));
					return; // 压缩成功，退出重试循环
				} else {
					throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
				}
			} catch (IOException e) {
				lastException = e;
				LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s", attempt, maxRetries, e.getMessage()));

				if (attempt < maxRetries) {
					// 清理可能已创建的不完整文件
					File incompleteFile = new File(targetPath);
					if (incompleteFile.exists()) {
						try {
							Files.delete(incompleteFile.toPath());
							LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
						} catch (IOException cleanupException) {
							LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
						}
					}

					try {
						Thread.sleep(2000); // 等待2秒后重试
					} catch (InterruptedException ie) {
						// The interrupt flag is restored so callers can still see the
						// interruption.
						Thread.currentThread().interrupt();
						throw new IOException("压缩过程被中断", ie);
					}
				}
			}
		}

		// 所有重试都失败
		LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
		throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
	}

	private void zipFolderWithZip4j(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
		if (isWindowsFastModeEnabled()) {
			try {
				zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
				return;
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: Windows 快速压缩失败，回退普通压缩");
				try {
					// Removes the fast path's partial output before the normal compression writes
					// the same target.
					Files.deleteIfExists(Paths.get(targetPath));
				} catch (Exception ignore) {
					LoggerUtil.writeInfoLog("Ecology Backup: 清理失败的压缩文件 " + targetPath);
				}
			}
		}
		zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
	}

	private void zipFolderWithZip4jFast(String sourcePath, String targetPath, List<String> excludeFolders)
			throws IOException {
		long startTime = System.currentTimeMillis();
		// If staging fails or returns a blank path, the original source is zipped directly.
		String actualSourcePath = sourcePath;
		String stagingPath = null;
		if (isWindowsStagingCopyEnabled()) {
			try {
				stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
				if (StringUtils.isNotBlank(stagingPath)) {
					actualSourcePath = stagingPath;
				}
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
			}
		}
		File sourceFile = new File(actualSourcePath);
		if (!sourceFile.exists()) {
			throw new IOException("源路径不存在: " + actualSourcePath);
		}
		String finalSourcePath = actualSourcePath;
		Path rootPath = sourceFile.toPath();
		List<String> skippedSamples = new ArrayList<>();
		AtomicInteger skippedCount = new AtomicInteger(0);
		AtomicInteger totalCount = new AtomicInteger(0);
		AtomicLong totalSize = new AtomicLong(0L);
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.FAST);
		// Only regular files are added, so empty directories are left out of the archive. The walk
		// stream is closed by try-with-resources.
		try (ZipFile zipFile = new ZipFile(targetPath); Stream<Path> stream = Files.walk(rootPath)) {
			stream.filter(Files::isRegularFile)
					.filter(path -> !isExcluded(path, rootPath, excludeFolders))
					.forEach(path -> {
						totalCount.incrementAndGet();
						try {
							totalSize.addAndGet(Files.size(path));
						} catch (IOException ignore) {
							// ignore size collection error
						}
						String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
						// Each file gets its own copy of the settings, so setting the entry name
						// leaves the shared parameters unchanged.
						ZipParameters fileParams = new ZipParameters(zipParameters);
						if (StringUtils.isNotBlank(relativePath)) {
							fileParams.setFileNameInZip(relativePath);
						}
						int maxRetry = getWindowsLockRetryCount();
						long retryInterval = getWindowsLockRetryIntervalMs();
						// maxRetry counts retries, so each file gets maxRetry+1 attempts. For
						// example, 3 retries at 500 ms wait at most 1.5 s before the file is
						// skipped. Other errors are wrapped in RuntimeException to leave the
						// lambda.
						for (int i = 0; i <= maxRetry; i++) {
							try {
								zipFile.addFile(path.toFile(), fileParams);
								return;
							} catch (Exception e) {
								if (isLockOrAccessError(e)) {
									if (i < maxRetry) {
										sleepQuietly(retryInterval);
										continue;
									}
									skippedCount.incrementAndGet();
									// Only the first five skipped files are kept for the log.
									// skippedCount covers all of them.
									if (skippedSamples.size() < 5) {
										skippedSamples.add(relativePath + " (" + e.getMessage() + ")");
									}
									LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
									return;
								}
								throw new RuntimeException(e);
							}
						}
					});
		} catch (RuntimeException e) {
			// Unwraps the IOException that was wrapped to pass through forEach, so callers see the
			// checked type.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		} finally {
			// The staging copy is deleted whether zipping succeeded or failed.
			if (StringUtils.isNotBlank(stagingPath)) {
				try {
					FileUtils.deleteDirectory(new File(stagingPath));
					LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
				} catch (Exception e) {
					LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
				}
			}
		}
		long cost = System.currentTimeMillis() - startTime;
		// For example, 200 MB in 4000 ms gives 50.00 MB/s. Zero elapsed time reports 0. Files
		// whose size could not be read are left out of the total.
		double speed = cost > 0 ? (totalSize.get() / 1024.0 / 1024.0) / (cost / 1000.0) : 0.0;
		LoggerUtil.writeInfoLog(String.format(
				"Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
				cost, totalCount.get(), skippedCount.get(), speed));
		if (!skippedSamples.isEmpty()) {
			LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
		}
	}

}
