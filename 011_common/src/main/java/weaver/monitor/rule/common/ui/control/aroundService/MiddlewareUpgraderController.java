/*
 * Handles the POST operations of the middleware upgrade page: environment check, package upload,
 * upgrade start, task lookup and release of a Docker package. Upload checks the file name, picks a
 * middleware type and saves the file under ConfigPath.TEMP_DIR_PATH. A Docker package goes into
 * its own UUID subdirectory and is registered with the docker upgrader, whose returned map is
 * merged into the reply. A non-Docker upgrade needs an earlier upload, which validateFileExists
 * looks for. All per-type work goes through MiddlewareUpgraderFactory. A BaseException reaches the
 * caller unchanged, and any other exception becomes a "500" BaseException.
 */
package weaver.monitor.rule.common.ui.control.aroundService;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.constant.MiddlewareType;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;

public class MiddlewareUpgraderController extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        try {
            // Operation names must match exactly; an unknown operation gets null back rather than
            // an error.
            if ("checkEnvironment.json".equals(operation)) {
                return checkEnvironment(requestBody);
            }
            if ("handleFileUpload.json".equals(operation)) {
                return handleFileUpload(request);
            }
            if ("upgradeMiddleware.json".equals(operation)) {
                return upgradeMiddleware(requestBody);
            }
            if ("getMiddlewareUpgradeTask.json".equals(operation)) {
                return getMiddlewareUpgradeTask(requestBody);
            }
            if ("releaseMiddlewareUpgradePackage.json".equals(operation)) {
                return releaseMiddlewareUpgradePackage(requestBody);
            }
            return null;
        } catch (BaseException e) {
            LoggerUtil.writeErrorLog(e, "业务异常: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "系统异常: {}", e.getMessage());
            throw new BaseException("500", "系统内部错误: " + e.getMessage());
        }
    }

    /**
     * 检查中间件升级环境
     */
    private Object checkEnvironment(Map<String, Object> requestBody) {
        // A non-string value fails this cast and is reported through the generic catch in doPost;
        // a type that is not registered makes getUpgrader throw.
        String middlewareType = (String) requestBody.get("middlewareType");
        if (StrUtil.isBlank(middlewareType)) {
            throw new BaseException("500", "中间件类型不能为空，请指定 middlewareType 参数");
        }

        MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader(middlewareType);
        return HttpResponse.createInstance(upgrader.checkEnvironment(requestBody));
    }

    /**
     * 处理文件上传 - 支持类型识别
     */
    private Object handleFileUpload(HttpServletRequest request) {
        // The upload is read from a request attribute named "file", so it must be set there before
        // this controller runs.
        MultipartFile multipartFile = (MultipartFile) request.getAttribute("file");
        if (multipartFile == null || multipartFile.isEmpty()) {
            throw new BaseException("500", "文件上传失败：未找到有效文件");
        }

        // nullToEmpty turns a missing original name into "", so the blank check below also rejects
        // null.
        String filename = StrUtil.nullToEmpty(multipartFile.getOriginalFilename());

        // 校验文件名（防路径穿越）
        if (StrUtil.isBlank(filename)) {
            throw new BaseException("500", "文件名不能为空");
        }
        // The checks run in order (path fragments, allowed characters, extension), and each one
        // rejects with its own message.
        if (!FileTypeDetector.isSafeFileName(filename)) {
            throw new BaseException("500", "文件名不能包含路径或上级目录片段");
        }
        if (!FileTypeDetector.isSafePackageFileName(filename)) {
            throw new BaseException("500", "文件名只能包含英文字母、数字、点、下划线、中划线和加号，不能包含空格或其他特殊字符");
        }

        // 校验文件类型
        if (!FileTypeDetector.isAllowedFileType(filename)) {
            throw new BaseException("500", "不允许上传的文件类型");
        }

        // 检测中间件类型
        String detectedType = FileTypeDetector.detectMiddlewareType(filename);
        String requestedType = StrUtil.nullToEmpty(request.getParameter("middlewareType"));
        // An explicit middlewareType=docker (any case) overrides the detected type, so the Docker
        // naming, size and directory rules below then apply.
        if ("docker".equalsIgnoreCase(requestedType)) {
            detectedType = "docker";
        }
        String uploadType = FileTypeDetector.getRecommendedUploadDir(filename);
        boolean isDockerPackage = "docker".equals(detectedType);

        // The name is lowercased first, so "Update_Docker_1.2.tar.gz" passes;
        // "update_docker_.tar.gz" fails because ".+" needs at least one character.
        if (isDockerPackage && !filename.toLowerCase().matches("update_docker_.+\\.tar\\.gz")) {
            throw new BaseException("500", "Docker升级包仅支持update_docker_<版本>.tar.gz格式");
        }
        if (isDockerPackage) {
            uploadType = "docker-update";
        }
        // The limit is 500 × 1024 × 1024 = 524,288,000 bytes, checked before anything is written.
        if (isDockerPackage && multipartFile.getSize() > 500L * 1024L * 1024L) {
            throw new BaseException("500", "Docker升级包不能超过500MB");
        }

        // A fresh UUID gives each Docker upload its own directory, so saveFile does not clean the
        // shared docker-update directory.
        String dockerPackageId = isDockerPackage ? UUID.randomUUID().toString() : null;
        String savedPath = saveFile(multipartFile, filename, uploadType, dockerPackageId);

        Map<String, Object> result = new HashMap<>();
        result.put("message", "文件上传成功");
        result.put("fileName", filename);
        // Docker replies leave out the server path and carry the fields returned by
        // registerPackage instead.
        if (!isDockerPackage) {
            result.put("savedPath", savedPath);
        }
        result.put("detectedType", detectedType);
        // This list is fixed here and does not come from the factory registry.
        result.put("supportedTypes", new String[]{"tomcat", "jdk", "nacos", "redis", "nginx", "docker"});
        if (isDockerPackage) {
            try {
                MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader("docker");
                result.putAll(upgrader.registerPackage(dockerPackageId, new File(savedPath), filename));
            } catch (RuntimeException e) {
                // This rebuilds the same directory path saveFile created, TEMP_DIR_PATH +
                // "docker-update" + separator + packageId, so a failed registration leaves no
                // files behind.
                FileUtil.del(new File(ConfigPath.TEMP_DIR_PATH + uploadType + File.separator + dockerPackageId));
                throw e;
            }
        }

        LoggerUtil.writeInfoLog("文件上传成功: {}, 检测类型: {}, 保存路径: {}", filename, detectedType, savedPath);
        return HttpResponse.createInstance(result);
    }

    /**
     * 升级中间件 - 根据类型路由到对应的升级器
     */
    private Object upgradeMiddleware(Map<String, Object> requestBody) {
        String fileName = (String) requestBody.get("fileName");
        String targetId = (String) requestBody.get("targetId");
        String middlewareType = (String) requestBody.get("middlewareType");
        // The comparison is case-sensitive here, unlike the upload path; only a Docker upgrade may
        // omit fileName.
        boolean dockerUpgrade = "docker".equals(middlewareType);

        if (!dockerUpgrade && StrUtil.isBlank(fileName)) {
            throw new BaseException("500", "文件名不能为空");
        }
        // The file name rules apply only when a name is given, which lets a Docker request send
        // none.
        if (StrUtil.isNotBlank(fileName) && !FileTypeDetector.isSafeFileName(fileName)) {
            throw new BaseException("500", "文件名不能包含路径或上级目录片段");
        }
        if (StrUtil.isNotBlank(fileName) && !FileTypeDetector.isSafePackageFileName(fileName)) {
            throw new BaseException("500", "文件名只能包含英文字母、数字、点、下划线和中划线，不能包含空格或特殊字符");
        }
        if (StrUtil.isBlank(targetId)) {
            throw new BaseException("500", "目标ID不能为空");
        }
        if (StrUtil.isBlank(middlewareType)) {
            throw new BaseException("500", "中间件类型不能为空，请指定 middlewareType 参数");
        }

        // 验证是否有对应的升级器
        if (!MiddlewareUpgraderFactory.isSupported(middlewareType)) {
            throw new BaseException("500", "不支持的中间件类型: " + middlewareType);
        }

        // 验证文件是否存在
        if (!dockerUpgrade) {
            validateFileExists(fileName, middlewareType);
        }

        // 获取对应的升级器并执行升级
        MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader(middlewareType);
        // This check sits outside the try below, so its exceptions reach doPost unwrapped.
        if (!dockerUpgrade) {
            upgrader.checkEnvironment();
        }
        try {
            LoggerUtil.writeInfoLog("开始升级中间件: {}, 文件: {}, 目标: {}", middlewareType, fileName, targetId);
            Object upgradeResult = upgrader.upgradeMiddleware(requestBody);
            LoggerUtil.writeInfoLog("中间件升级完成: {}", middlewareType);
            // A null result falls through to the success message defined for the type in
            // MiddlewareType.
            if (upgradeResult != null) {
                return HttpResponse.createInstance(upgradeResult);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "中间件升级失败: {}", e.getMessage());
            throw new BaseException("500", "升级失败: " + e.getMessage());
        }

        MiddlewareType type = MiddlewareType.fromType(middlewareType);
        return HttpResponse.createInstance(type.getSuccessMessage());
    }

    /**
     * 查询中间件升级任务状态
     */
    private Object getMiddlewareUpgradeTask(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String targetId = (String) requestBody.get("targetId");
        // taskId is preferred and targetId is the fallback; the lookup always goes to the docker
        // upgrader.
        String taskIdOrTargetId = StrUtil.isNotBlank(taskId) ? taskId : targetId;
        MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader("docker");
        return HttpResponse.createInstance(upgrader.getUpgradeTask(taskIdOrTargetId));
    }

    /**
     * 释放Docker升级包资源
     */
    private Object releaseMiddlewareUpgradePackage(Map<String, Object> requestBody) {
        String middlewareType = (String) requestBody.get("middlewareType");
        String packageId = (String) requestBody.get("packageId");
        // Any type other than "docker" gets the same missing-ID message.
        if (!"docker".equals(middlewareType) || StrUtil.isBlank(packageId)) {
            throw new BaseException("500", "Docker升级包ID不能为空");
        }
        MiddlewareUpgraderFactory.getUpgrader(middlewareType).releasePackage(packageId);
        return HttpResponse.createInstance("ok");
    }

    /**
     * 验证文件是否存在
     */
    private void validateFileExists(String fileName, String middlewareType) {
        // 检查可能的上传目录
        String[] possibleDirs = {
            middlewareType + "-update",
            FileTypeDetector.getRecommendedUploadDir(fileName),
            "general-update"
        };

        // For fileName "a.zip" and type "tomcat", the paths tried are tomcat-update, the
        // recommended directory for "a.zip", then general-update; the first one that exists ends
        // the search.
        boolean fileFound = false;
        for (String dir : possibleDirs) {
            File file = new File(ConfigPath.TEMP_DIR_PATH + dir + File.separator + fileName);
            if (file.exists()) {
                fileFound = true;
                LoggerUtil.writeInfoLog("找到文件: {}", file.getAbsolutePath());
                break;
            }
        }

        if (!fileFound) {
            throw new BaseException("500", "未找到上传的文件: " + fileName + "，请先上传文件");
        }
    }

    /**
     * 保存文件 - 保存到TEMP_DIR_PATH
     */
    private String saveFile(MultipartFile multipartFile, String filename, String uploadType, String packageId) {
        try {
            // 创建临时目录
            File fileUploadPath = new File(ConfigPath.TEMP_DIR_PATH + uploadType);
            // The symlink check on the root directory applies only to Docker uploads, which carry
            // a packageId.
            if (StrUtil.isNotBlank(packageId) && Files.isSymbolicLink(fileUploadPath.toPath())) {
                throw new BaseException("500", "Docker升级包根目录不能是符号链接");
            }
            FileUtil.mkdir(fileUploadPath);

            // Clearing the directory means only the latest upload of a non-Docker type is kept in
            // its directory.
            if (StrUtil.isBlank(packageId)) {
                // 清理目录下的历史文件
                FileUtil.clean(fileUploadPath);
            } else {
                // Docker升级包使用独立子目录
                fileUploadPath = new File(fileUploadPath, packageId);
                // An existing directory counts as a collision; mkdir does not create parents, and
                // a symlink found after creation is also rejected.
                if (fileUploadPath.exists() || !fileUploadPath.mkdir()
                        || Files.isSymbolicLink(fileUploadPath.toPath())) {
                    throw new BaseException("500", "无法创建独立的Docker升级包目录");
                }
            }

            File uploadFile = new File(fileUploadPath, filename);

            // 如果文件已存在，先删除
            if (uploadFile.exists()) {
                // Only a non-Docker upload can reach this delete, since a Docker directory has
                // just been created empty.
                FileUtil.del(uploadFile);
                LoggerUtil.writeInfoLog("文件已存在，将被删除: {}", uploadFile.getAbsolutePath());
            }

            // 保存文件
            multipartFile.transferTo(uploadFile);
            String savedPath = uploadFile.getAbsolutePath();
            LoggerUtil.writeInfoLog("文件保存成功: {}", savedPath);
            return savedPath;

        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "文件保存失败: {}", e.getMessage());
            throw new BaseException("500", "文件保存失败: " + e.getMessage());
        }
    }

}
