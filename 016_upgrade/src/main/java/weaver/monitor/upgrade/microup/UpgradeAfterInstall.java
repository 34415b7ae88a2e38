package weaver.monitor.upgrade.microup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.util.Util;

/**
 * 安装后升级：升级包要求先安装再升级时（upgradeAfterInstall = 1），记录每个任务的处理状态
 */
public class UpgradeAfterInstall {

    private static final UpgradeAfterInstall INSTANCE = new UpgradeAfterInstall();

    /**
     * taskId -> 状态：waiting 待处理，running 进行中，later 稍后处理，canceled 已取消
     */
    private final Map<String, String> states = new ConcurrentHashMap<>();

    private UpgradeAfterInstall() {
    }

    public static UpgradeAfterInstall getInstance() {
        return INSTANCE;
    }

    /**
     * 任务的升级包中是否有要求安装后升级的包：{status, need}
     */
    public JSONObject checkNeedUpgradeAfterInstallSilent(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return UpHelper.failed("任务不存在");
        }
        boolean need = false;
        for (UpPackageFile pg : upTask.getUpgradePackages()) {
            if (pg.getUpgradeAfterInstall() == 1) {
                need = true;
                break;
            }
        }
        if (need) {
            states.putIfAbsent(taskId, "waiting");
        }
        JSONObject json = UpHelper.successed(need ? "需要安装后升级" : "不需要安装后升级");
        json.put("need", need);
        return json;
    }

    public JSONObject runUpgradeAfterInstallProcess(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return UpHelper.failed("任务不存在");
        }
        states.put(taskId, "running");
        upTask.setAddInstallStatu(1);
        return UpHelper.successed("安装后升级已开始");
    }

    public JSONObject getUpgradeAfterInstallStatus(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        JSONObject json = UpHelper.successed("获取成功");
        json.put("state", Util.null2String(states.get(taskId), "none"));
        return json;
    }

    public JSONObject cancelUpgradeAfterInstall(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        states.put(taskId, "canceled");
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        if (upTask != null) {
            upTask.setAddInstallStatu(2);
        }
        return UpHelper.successed("已取消安装后升级");
    }

    public JSONObject upgradeAfterInstallLater(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        states.put(taskId, "later");
        return UpHelper.successed("已设置稍后进行安装后升级");
    }
}
