package weaver.monitor.upgrade.microup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import cn.hutool.core.io.FileUtil;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.util.Util;

/**
 * 运行中的升级任务
 */
public class TaskManager {

    /**
     * 升级提示的公共结尾
     */
    public static String commonTip = "如有疑问，请联系技术支持人员处理。";

    private static final TaskManager INSTANCE = new TaskManager();

    private static final Map<String, UpTask> TASKS = new ConcurrentHashMap<>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * 系统中进行中的升级任务号
     */
    public static List<String> getAllTaskId() {
        return new ArrayList<>(TASKS.keySet());
    }

    public UpTask getUpTaskByTaskId(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    void putUpTask(UpTask upTask) {
        TASKS.put(upTask.getTaskId(), upTask);
    }

    /**
     * 下载进行中任务的接回码：写入下载目录的 reconnect_&lt;taskId&gt;.txt，内容为任务号
     */
    public JSONObject downloadReconnectUpgradeCode(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        if (getUpTaskByTaskId(taskId) == null) {
            return UpHelper.failed("升级任务不存在或已结束，无法下载接回码！");
        }
        String fileName = "reconnect_" + taskId + ".txt";
        FileUtil.writeString(taskId, new File(GCONSTUClient.downloadPath + fileName), StandardCharsets.UTF_8);
        JSONObject resJson = UpHelper.successed("下载接回码成功！");
        resJson.put("filename", "/cd/downloadFile?fileName=" + fileName + "&token=" + request.getHeader("token"));
        return resJson;
    }
}
