/*
 * Turns a namespace and a PVC name into container deployment files. containerGenerate checks both
 * names, writes them into docker.config under DockerUtils.XC_DOCKER, clears the outputs folder and
 * runs values_change.sh there. It then checks that the expected yaml and tgz files appeared and
 * copies them to the application download path. containerGeneratedFiles and containerDownload only
 * read that same outputs folder, so what they report depends on the last generation run. Every
 * failure returns code "-2" with a message, and each success wraps an insertion-ordered map in
 * HttpResponse.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.ResponseUtil;

/**
 * @description: 容器化配置服务
 */
public class XcContainerService {

    /**
     * Kubernetes DNS-1123 label（namespace命名规则）
     */
    private static final Pattern DNS1123_LABEL = Pattern.compile("^[a-z0-9]([-a-z0-9]*[a-z0-9])?$");
    /**
     * The pattern sets no length limit, so this cap is checked on its own; for example "prod-1"
     * passes, while "Prod" and "-prod" fail the pattern.
     */
    private static final int DNS1123_LABEL_MAX_LENGTH = 63;

    /**
     * Kubernetes DNS-1123 subdomain（pvc命名规则）
     */
    private static final Pattern DNS1123_SUBDOMAIN =
            Pattern.compile("^[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*$");
    /**
     * The subdomain pattern is a dot-separated series of labels, each following the label rule:
     * "data.pvc-1" passes, "data..pvc" fails because of the empty label between the dots, and the
     * whole name is capped at 253 characters.
     */
    private static final int DNS1123_SUBDOMAIN_MAX_LENGTH = 253;

    /**
     * 生成容器化配置文件
     * @param requestBody 请求参数，包含namespace和pvc
     * @return HttpResponse 执行结果
     */
    public HttpResponse containerGenerate(Map<String, Object> requestBody) {
        // A value that is not a String makes these casts throw ClassCastException instead of
        // returning a failure response; an absent key gives null.
        String namespace = (String) requestBody.get("namespace");
        String pvc = (String) requestBody.get("pvc");

        if (StringUtils.isEmpty(namespace) || StringUtils.isEmpty(pvc)) {
            return ResponseUtil.fail("-2", "namespace和pvc不能为空");
        }

        // Both names are validated before any file is touched or any shell command is built, so a
        // rejected request changes nothing on disk.
        if (namespace.length() > DNS1123_LABEL_MAX_LENGTH || !DNS1123_LABEL.matcher(namespace).matches()) {
            return ResponseUtil.fail("-2", "namespace格式不合法");
        }
        if (pvc.length() > DNS1123_SUBDOMAIN_MAX_LENGTH || !DNS1123_SUBDOMAIN.matcher(pvc).matches()) {
            return ResponseUtil.fail("-2", "pvc格式不合法");
        }

        LogUtil.writeLog("containerGenerate", "", "开始容器化配置生成, namespace=" + namespace + ", pvc=" + pvc);

        // The path is built by plain concatenation here and in the cd command below, so XC_DOCKER
        // must end with a path separator.
        String dockerConfigPath = DockerUtils.XC_DOCKER + "docker.config";
        File dockerConfigFile = new File(dockerConfigPath);
        // The config file must already exist; this method writes the namespace and pvc keys into
        // it and never creates it.
        if (!dockerConfigFile.exists()) {
            return ResponseUtil.fail("-2", dockerConfigPath + "文件不存在");
        }

        try {
            // The two keys are written by separate calls, so if the second write fails, the new
            // namespace is already stored.
            PropUtil.writeProperties(dockerConfigPath, "namespace", namespace);
            PropUtil.writeProperties(dockerConfigPath, "pvc", pvc);
            LogUtil.writeLog("containerGenerate", "", "参数写入docker.config成功");
        } catch (Exception e) {
            LogUtil.writeLog("containerGenerate", "", "写入docker.config失败" + XcUtils.getExceptionString(e));
            return ResponseUtil.fail("-2", "写入docker.config失败");
        }

        String shellPath = DockerUtils.XC_DOCKER + "values_change.sh";
        if (!new File(shellPath).exists()) {
            LogUtil.writeLog("containerGenerate", "", "脚本文件不存在: " + shellPath);
            return ResponseUtil.fail("-2", "脚本文件不存在: " + shellPath);
        }

        String outputsDir = DockerUtils.XC_DOCKER + "outputs";
        // Outputs is cleared before the script runs, so the existence checks below refer to this
        // run and not to files left by an earlier namespace.
        XcUtils.deleteFile(outputsDir);

        try {
            XcShellUtils.doLinuxShellLocal("chmod +x " + shellPath);
            // The script runs after a cd into XC_DOCKER, so its relative paths resolve there; its
            // output is only logged, and success is judged by the files checked below.
            String result = XcShellUtils.doLinuxShellLocal("cd " + DockerUtils.XC_DOCKER + " && bash " + shellPath);
            LogUtil.writeLog("containerGenerate", "", "values_change.sh执行结果: " + result);
        } catch (Exception e) {
            LogUtil.writeLog("containerGenerate", "", "执行values_change.sh失败" + XcUtils.getExceptionString(e));
            return ResponseUtil.fail("-2", "执行values_change.sh失败: " + e.getMessage());
        }

        // For namespace "prod" the expected yaml is weaver-e10-prod.yaml, while the tgz name is
        // fixed whatever the namespace.
        String yamlFileName = "weaver-e10-" + namespace + ".yaml";
        String tgzFileName = "weaver-e10-10.0.0.tgz";
        File yamlFile = new File(outputsDir + File.separator + yamlFileName);
        File tgzFile = new File(outputsDir + File.separator + tgzFileName);

        if (!yamlFile.exists()) {
            LogUtil.writeLog("containerGenerate", "", "yaml文件未生成: " + yamlFile.getAbsolutePath());
            return ResponseUtil.fail("-2", "yaml文件未生成: " + yamlFileName);
        }
        if (!tgzFile.exists()) {
            LogUtil.writeLog("containerGenerate", "", "tgz文件未生成: " + tgzFile.getAbsolutePath());
            return ResponseUtil.fail("-2", "tgz文件未生成: " + tgzFileName);
        }

        // The result of mkdirs is not checked; if the directory cannot be made, the copy below
        // throws and the request fails there.
        String downloadDir = RuntimeUtil.getAppDownLoadPath();
        File downloadDirFile = new File(downloadDir);
        if (!downloadDirFile.exists()) {
            downloadDirFile.mkdirs();
        }

        try {
            // The third argument true lets Hutool overwrite a file of the same name already in the
            // download directory.
            FileUtil.copy(yamlFile, new File(downloadDir + File.separator + yamlFileName), true);
            FileUtil.copy(tgzFile, new File(downloadDir + File.separator + tgzFileName), true);
            LogUtil.writeLog("containerGenerate", "", "文件已拷贝到download目录: " + downloadDir);
        } catch (Exception e) {
            LogUtil.writeLog("containerGenerate", "", "拷贝文件到download目录失败" + XcUtils.getExceptionString(e));
            return ResponseUtil.fail("-2", "拷贝文件到download目录失败: " + e.getMessage());
        }

        // Only bare file names are returned; callers find the copies in the download directory.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("yamlFile", yamlFileName);
        data.put("tgzFile", tgzFileName);
        data.put("msg", "容器化配置文件生成成功");
        LogUtil.writeLog("containerGenerate", "", "容器化配置生成完成");
        return HttpResponse.createInstance(data);
    }

    /**
     * 获取已生成的容器化配置文件列表
     * @return HttpResponse 文件列表
     */
    public HttpResponse containerGeneratedFiles() {
        // Lists only regular files in outputs whose names start with weaver-e10- and end in .yaml
        // or .tgz. A missing outputs folder gives an empty list with total 0, not an error.
        String outputsDir = DockerUtils.XC_DOCKER + "outputs";
        File outputsDirFile = new File(outputsDir);

        List<Map<String, Object>> fileList = new ArrayList<>();
        if (outputsDirFile.exists() && outputsDirFile.isDirectory()) {
            File[] files = outputsDirFile.listFiles();
            // File.listFiles returns null on an I/O error, so this guard keeps the result an empty
            // list.
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().startsWith("weaver-e10-") &&
                            (f.getName().endsWith(".yaml") || f.getName().endsWith(".tgz"))) {
                        Map<String, Object> fileInfo = new LinkedHashMap<>();
                        fileInfo.put("fileName", f.getName());
                        fileInfo.put("filePath", f.getAbsolutePath());
                        fileInfo.put("fileSize", formatFileSize(f.length()));
                        // A new formatter is made for each file, and the time is rendered in the
                        // JVM default time zone.
                        fileInfo.put("lastModified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
                        fileList.add(fileInfo);
                    }
                }
            }
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("files", fileList);
        data.put("total", fileList.size());
        return HttpResponse.createInstance(data);
    }

    /**
     * 下载容器化配置文件
     * @param requestBody 请求参数，包含fileName
     * @return HttpResponse 文件信息及下载地址
     */
    public HttpResponse containerDownload(Map<String, Object> requestBody) {
        String fileName = (String) requestBody.get("fileName");

        if (StringUtils.isEmpty(fileName)) {
            return ResponseUtil.fail("-2", "文件名不能为空");
        }

        // Names containing "..", "/" or "\" are refused, so the name can only point to an entry
        // directly inside outputs; for example, "../docker.config" stops here. Unlike the listing,
        // there is no prefix or extension check.
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            return ResponseUtil.fail("-2", "非法文件名");
        }

        String outputsDir = DockerUtils.XC_DOCKER + "outputs";
        File file = new File(outputsDir + File.separator + fileName);
        if (!file.exists() || !file.isFile()) {
            return ResponseUtil.fail("-2", "文件不存在: " + fileName);
        }

        // Only metadata and a relative URL are returned, and the file itself is not read here;
        // fileName is appended to the URL exactly as it was given.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fileName", fileName);
        data.put("fileSize", formatFileSize(file.length()));
        data.put("downloadUrl", "/cd/downloadFile?fileName=" + fileName);
        return HttpResponse.createInstance(data);
    }

    /**
     * 格式化文件大小
     * @param bytes 字节数
     * @return 格式化后的大小字符串
     */
    private String formatFileSize(long bytes) {
        // Thresholds are powers of 1024: 1023 gives "1023 B", and 1536 gives 1536 / 1024.0 = 1.5,
        // shown as "1.50 KB". String.format uses the default locale, so the decimal mark can
        // differ.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
