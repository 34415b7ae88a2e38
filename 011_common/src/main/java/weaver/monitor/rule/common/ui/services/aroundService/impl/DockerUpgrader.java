package weaver.monitor.rule.common.ui.services.aroundService.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.docker.DockerUpgradePackageValidator;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Docker 引擎升级器。
 * 上传的 update_docker_&lt;版本&gt;.tar.gz 经 DockerUpgradePackageValidator 校验后登记；升级时按机器异步执行：
 * 代理探测(detectWeaverDockerEngine) → 上传对应架构的 docker-&lt;版本&gt;-&lt;架构&gt;.tgz 到代理 stagingRoot/taskId →
 * 代理复验(verifyDockerUpgradePackage) → 代理升级(upgradeWeaverDockerEngine)。任务状态按 taskId 或 targetId 查询。
 */
public class DockerUpgrader implements MiddlewareUpgrader {
    private static final String APP = "e-monitor-robot-server";
    private static final int DETECT_TIMEOUT = 60 * 1000;
    private static final int UPGRADE_TIMEOUT = 60 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 60 * 1000;

    /** packageId -> 校验结果 */
    private static final Map<String, RegisteredPackage> PACKAGES = new ConcurrentHashMap<>();
    /** taskId -> 任务 */
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();
    /** targetId -> 最近一次 taskId */
    private static final Map<String, String> TARGET_TASKS = new ConcurrentHashMap<>();

    private static final class RegisteredPackage {
        private final File directory;
        private final DockerUpgradePackageValidator.BundleValidationResult bundle;

        private RegisteredPackage(File directory, DockerUpgradePackageValidator.BundleValidationResult bundle) {
            this.directory = directory;
            this.bundle = bundle;
        }
    }

    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("Docker升级环境检查：由各节点代理在升级时探测");
    }

    @Override
    public Map<String, Object> registerPackage(String packageId, File uploadedFile, String originalFileName) {
        DockerUpgradePackageValidator.BundleValidationResult bundle =
                DockerUpgradePackageValidator.validateBundle(uploadedFile, uploadedFile.getParentFile());
        PACKAGES.put(packageId, new RegisteredPackage(uploadedFile.getParentFile(), bundle));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("packageId", packageId);
        result.put("targetVersion", bundle.getTargetVersion());
        result.put("sha256", bundle.getUploadedSha256());
        result.put("architectures", new ArrayList<>(bundle.getArchives().keySet()));
        LoggerUtil.writeInfoLog("Docker升级包已登记: {} {} {}", packageId, originalFileName, bundle.getTargetVersion());
        return result;
    }

    @Override
    public void releasePackage(String packageId) {
        RegisteredPackage registered = PACKAGES.remove(packageId);
        if (registered != null) {
            FileUtil.del(registered.directory);
        }
    }

    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        Map<String, Object> request = new HashMap<>();
        request.put("fileName", fileName);
        request.put("packageId", fileName);
        request.put("targetId", targetId);
        upgradeMiddleware(request);
    }

    /**
     * 创建升级任务并在后台执行，立即返回任务
     */
    @Override
    public Object upgradeMiddleware(Map<String, Object> request) {
        String packageId = StrUtil.toStringOrNull(request.get("packageId"));
        String targetId = StrUtil.toStringOrNull(request.get("targetId"));
        RegisteredPackage registered = packageId == null ? null : PACKAGES.get(packageId);
        if (registered == null) {
            throw new BaseException("500", "Docker升级包未登记或已释放，请重新上传");
        }
        List<MachineInfo> machines = selectMachines(request.get("machineIds"));
        if (machines.isEmpty()) {
            throw new BaseException("500", "未找到需要升级Docker的节点");
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> task = new ConcurrentHashMap<>();
        task.put("taskId", taskId);
        task.put("targetId", StrUtil.nullToEmpty(targetId));
        task.put("packageId", packageId);
        task.put("targetVersion", registered.bundle.getTargetVersion());
        task.put("status", "RUNNING");
        task.put("createTime", DateUtil.now());
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (MachineInfo machine : machines) {
            Map<String, Object> node = new ConcurrentHashMap<>();
            node.put("machineId", machine.getId());
            node.put("ip", machine.getIp());
            node.put("status", "PENDING");
            node.put("reason", "");
            nodes.add(node);
        }
        task.put("machines", nodes);
        TASKS.put(taskId, task);
        if (targetId != null) {
            TARGET_TASKS.put(targetId, taskId);
        }
        ExecutorFactory.getSingleThreadExecutor("docker-upgrade").execute(() -> runTask(task, registered));
        return task;
    }

    @Override
    public Object getUpgradeTask(String taskIdOrTargetId) {
        if (StrUtil.isBlank(taskIdOrTargetId)) {
            throw new BaseException("500", "任务ID不能为空");
        }
        Map<String, Object> task = TASKS.get(taskIdOrTargetId);
        if (task == null && TARGET_TASKS.containsKey(taskIdOrTargetId)) {
            task = TASKS.get(TARGET_TASKS.get(taskIdOrTargetId));
        }
        if (task == null) {
            throw new BaseException("500", "未找到Docker升级任务: " + taskIdOrTargetId);
        }
        return task;
    }

    @Override
    public String getType() {
        return "docker";
    }

    private List<MachineInfo> selectMachines(Object machineIds) {
        List<MachineInfo> all = MachineInfoManager.getInstance().getAllMachinInfo();
        if (machineIds == null || StrUtil.isBlank(String.valueOf(machineIds))) {
            return all;
        }
        Collection<?> ids = machineIds instanceof Collection ? (Collection<?>) machineIds
                : StrUtil.split(String.valueOf(machineIds), ',', true, true);
        List<MachineInfo> selected = new ArrayList<>();
        for (MachineInfo machine : all) {
            for (Object id : ids) {
                if (String.valueOf(id).equals(machine.getId())) {
                    selected.add(machine);
                }
            }
        }
        return selected;
    }

    @SuppressWarnings("unchecked")
    private void runTask(Map<String, Object> task, RegisteredPackage registered) {
        String taskId = (String) task.get("taskId");
        String targetId = (String) task.get("targetId");
        int failed = 0;
        int upgraded = 0;
        for (Map<String, Object> node : (List<Map<String, Object>>) task.get("machines")) {
            try {
                if (upgradeNode(taskId, targetId, node, registered)) {
                    upgraded++;
                }
            } catch (Exception e) {
                node.put("status", "FAILED");
                node.put("reason", StrUtil.nullToEmpty(e.getMessage()));
            }
            if ("FAILED".equals(node.get("status"))) {
                failed++;
            }
            notify(targetId, node.get("ip") + " " + node.get("status") + " " + node.get("reason"));
        }
        task.put("status", failed == 0 ? "SUCCESS" : (upgraded > 0 ? "PARTIAL_FAILED" : "FAILED"));
        task.put("finishTime", DateUtil.now());
        LoggerUtil.writeInfoLog("Docker升级任务{}结束: {}", taskId, task.get("status"));
        notify(targetId, "Docker升级任务结束: " + task.get("status"));
    }

    /**
     * 单节点升级；返回是否执行了升级。版本已一致时为 SKIPPED。
     */
    private boolean upgradeNode(String taskId, String targetId, Map<String, Object> node, RegisteredPackage registered) {
        String ip = (String) node.get("ip");
        String machineId = (String) node.get("machineId");
        String targetVersion = registered.bundle.getTargetVersion();
        node.put("status", "DETECTING");
        Map<String, Object> detectParams = new HashMap<>();
        detectParams.put("targetId", machineId);
        JSONObject probe = data(call("detectWeaverDockerEngine", ip, detectParams, DETECT_TIMEOUT));
        String probeStatus = probe.getString("status");
        String currentVersion = probe.getString("version");
        node.put("currentVersion", StrUtil.nullToEmpty(currentVersion));
        if (!DockerUpgradePackageValidator.shouldScheduleUpgrade(probeStatus, currentVersion, targetVersion)) {
            boolean ready = "READY".equals(probeStatus);
            node.put("status", ready ? "SKIPPED" : "FAILED");
            node.put("reason", ready ? "当前版本已是" + targetVersion : StrUtil.nullToEmpty(probe.getString("reason")));
            return false;
        }
        String arch = probe.getString("arch");
        File archive = registered.bundle.getArchives().get(arch);
        if (archive == null) {
            node.put("status", "FAILED");
            node.put("reason", "升级包中没有" + arch + "架构的Docker");
            return false;
        }
        String remoteDir = probe.getString("stagingRoot") + "/" + taskId;
        node.put("status", "UPLOADING");
        List<String> files = new ArrayList<>();
        files.add(archive.getAbsolutePath());
        String upload = HttpClient.postUpdateSecurity(ip, false, remoteDir, files);
        if (upload == null || !"1".equals(JSON.parseObject(upload).getString("status"))) {
            node.put("status", "FAILED");
            node.put("reason", "升级包上传失败");
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("targetId", machineId);
        params.put("targetVersion", targetVersion);
        params.put("targetArch", arch);
        params.put("machineLabel", ip);
        params.put("packageFileName", archive.getName());
        params.put("packageSha256", registered.bundle.getValidations().get(arch).getUploadedSha256());
        node.put("status", "VERIFYING");
        data(call("verifyDockerUpgradePackage", ip, params, DETECT_TIMEOUT));
        node.put("status", "UPGRADING");
        notify(targetId, ip + " 开始升级Docker到" + targetVersion);
        JSONObject result = data(call("upgradeWeaverDockerEngine", ip, params, UPGRADE_TIMEOUT));
        node.put("status", "SUCCESS");
        node.put("reason", StrUtil.nullToEmpty(result.getString("reason")));
        return true;
    }

    /** 调用代理，status 不为 1 时抛出异常(消息取代理返回) */
    private JSONObject call(String action, String ip, Map<String, Object> params, int timeout) {
        String response = HttpClient.doPostSecurity(action, APP, ip, params, timeout, CONNECT_TIMEOUT);
        if (StrUtil.isBlank(response)) {
            throw new IllegalStateException("代理无响应: " + ip);
        }
        JSONObject json = JSON.parseObject(response);
        if (!"1".equals(json.getString("status"))) {
            JSONObject data = json.getJSONObject("data");
            String reason = data == null ? null : data.getString("reason");
            throw new IllegalStateException(json.getString("msg") + (reason == null ? "" : ": " + reason));
        }
        return json;
    }

    private JSONObject data(JSONObject response) {
        JSONObject data = response.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private void notify(String targetId, String msg) {
        if (StrUtil.isNotBlank(targetId)) {
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + msg);
        }
    }
}
