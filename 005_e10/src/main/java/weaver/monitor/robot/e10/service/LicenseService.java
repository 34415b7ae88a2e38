package weaver.monitor.robot.e10.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

/**
 * E10 的 License 管理：代理节点只把请求转给 E10 服务的 License 接口并带回其答复，
 * 授权是否有效只由 E10 判定；本地只做 License 文件的备份与回滚。
 */
public class LicenseService {
    private static final Logger logger = LogManager.getLogger(LicenseService.class.getName());

    static final String LICENSE_PATH = "/remote/emonitor/license/";

    /** 调用 E10 License 接口，返回其 JSON（不是 JSON 时原文），失败返回 null */
    private Object call(String url, String op, Map<String, Object> params) {
        try {
            HttpResponse resp = HttpRequest.post(url + LICENSE_PATH + op)
                    .body(JSON.toJSONString(params == null ? new HashMap<>() : params))
                    .timeout(30000).execute();
            String body = resp.body();
            if (body != null && body.trim().startsWith("{")) {
                return JSON.parseObject(body);
            }
            return body;
        } catch (Exception e) {
            logger.error("调用License接口" + op + "失败:" + url, e);
            return null;
        }
    }

    public Object getLicenseCodeByService(String url) {
        return call(url, "code", null);
    }

    public Object reloadLicense(String url) {
        return call(url, "reload", null);
    }

    public Object getLicenseCheck(String url) {
        return call(url, "check", null);
    }

    public Object getZxbsMsg(String url) {
        return call(url, "zxbs", null);
    }

    public Object getLicenseInfoMsg(String url) {
        return call(url, "info", null);
    }

    public Object getLicenseInfoMsgForWarring(String url) {
        return call(url, "warning", null);
    }

    public Object getAvailableModuleList(String port) {
        if (!port.trim().matches("\\d{1,5}")) {
            logger.info("端口不对:" + port);
            return null;
        }
        return call("http://127.0.0.1:" + port.trim(), "modules", null);
    }

    public Object updateVersion(String url, String version) {
        Map<String, Object> params = new HashMap<>();
        params.put("version", version);
        return call(url, "updateVersion", params);
    }

    public Object updateDevOpsUrl(String url, String devOpsUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("devOpsUrl", devOpsUrl);
        return call(url, "updateDevOpsUrl", params);
    }

    /** 重新加载变更后的 License：E10 答复 code 200 才算成功 */
    public Map<String, Object> reloadLicenseChange(String url) {
        Object resp = call(url, "reloadChange", null);
        Map<String, Object> result = new HashMap<>();
        boolean ok = resp instanceof JSONObject && "200".equals(String.valueOf(((JSONObject) resp).get("code")));
        result.put("status", ok ? 1 : 0);
        result.put("msg", ok ? "License重新加载成功" : "License重新加载失败");
        result.put("data", resp);
        return result;
    }

    private static File bakFile(String absLicensePath) {
        return new File(absLicensePath + ".monitorbak");
    }

    /** 替换 License 文件前备份一份 */
    public boolean bakupLicenseFile(String absLicensePath) {
        File file = new File(absLicensePath);
        if (!file.isFile()) {
            logger.info("License文件不存在:" + absLicensePath);
            return false;
        }
        try {
            cn.hutool.core.io.FileUtil.copy(file, bakFile(absLicensePath), true);
            return true;
        } catch (Exception e) {
            logger.error("备份License文件失败", e);
            return false;
        }
    }

    /** 回滚：用备份还原 License 文件 */
    public boolean cancleReloadLicense(String absLicensePath) {
        File bak = bakFile(absLicensePath);
        if (!bak.isFile()) {
            logger.info("License备份文件不存在:" + bak);
            return false;
        }
        try {
            cn.hutool.core.io.FileUtil.copy(bak, new File(absLicensePath), true);
            return true;
        } catch (Exception e) {
            logger.error("回滚License文件失败", e);
            return false;
        }
    }
}
