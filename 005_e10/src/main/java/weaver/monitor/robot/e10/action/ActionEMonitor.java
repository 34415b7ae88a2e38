package weaver.monitor.robot.e10.action;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.e10.util.ZipUtils;

/**
 * 代理节点自身（e-monitor-robot）的日志收集
 */
public class ActionEMonitor {
    private static final Logger logger = LogManager.getLogger(ActionEMonitor.class.getName());

    private static final ActionEMonitor INSTANCE = new ActionEMonitor();

    private ActionEMonitor() {
    }

    public static ActionEMonitor getInstance() {
        return INSTANCE;
    }

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private static File collectDir() {
        File dir = new File(RuntimeUtil.getAppPath(), "collect");
        dir.mkdirs();
        return dir;
    }

    /** 把代理节点 app/logs 下时间段内的日志打成 zip */
    public Map<String, Object> collect(JSONObject json) {
        String start = ActionECology.param(json, "start");
        String end = ActionECology.param(json, "end");
        if (StringUtils.isEmpty(start) || StringUtils.isEmpty(end)) {
            return result(0, "收集日志入参不对", null);
        }
        File logs = new File(RuntimeUtil.getAppPath(), "logs");
        if (!logs.isDirectory()) {
            return result(0, "日志目录不存在:" + logs, null);
        }
        File zip = new File(collectDir(), "robot_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
        ZipUtils.logString.clear();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipUtils.compressbyType(true, logs.getAbsolutePath(), zos, "", start, end, "Resin");
        } catch (Exception e) {
            logger.error("收集代理日志失败", e);
            return result(0, "收集代理日志失败:" + e.getMessage(), null);
        }
        return result(1, "", zip.getAbsolutePath());
    }

    public Map<String, Object> collectLoad(String fileName) {
        File file = new File(collectDir(), new File(fileName).getName());
        return file.isFile() ? result(1, "", file.getAbsolutePath()) : result(0, "文件不存在", null);
    }

    /** 拷贝一份到 download 目录供传输，原文件留着 */
    public Map<String, Object> collectLoadForCopy(String fileName) {
        File file = new File(collectDir(), new File(fileName).getName());
        if (!file.isFile()) {
            return result(0, "文件不存在", null);
        }
        File target = new File(RuntimeUtil.getAppPath() + File.separator + "download", file.getName());
        cn.hutool.core.io.FileUtil.copy(file, target, true);
        return result(1, "", target.getAbsolutePath());
    }
}
