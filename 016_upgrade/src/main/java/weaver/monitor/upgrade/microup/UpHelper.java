package weaver.monitor.upgrade.microup;

import java.io.File;

import com.alibaba.fastjson.JSONObject;

/**
 * 升级中心返回值：{status: "1"/"0", message}
 */
public class UpHelper {

    public static JSONObject successed(String message) {
        JSONObject json = new JSONObject();
        json.put("status", "1");
        json.put("message", message);
        return json;
    }

    public static JSONObject failed(String message) {
        JSONObject json = new JSONObject();
        json.put("status", "0");
        json.put("message", message);
        return json;
    }

    /**
     * 删除前端服务目录（第一层）下的 zip 包
     */
    public static JSONObject deleteFrontSpecialFile(String installPath) {
        File dir = new File(installPath);
        File[] zips = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
        if (zips == null) {
            return failed("前端目录不存在：" + installPath);
        }
        int deleted = 0;
        for (File zip : zips) {
            if (zip.delete()) {
                deleted++;
            }
        }
        JSONObject json = deleted == zips.length ? successed("删除前端zip文件成功") : failed("部分前端zip文件删除失败");
        json.put("deleted", deleted);
        return json;
    }
}
