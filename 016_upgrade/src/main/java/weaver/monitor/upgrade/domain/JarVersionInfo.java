package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 服务 lib 目录中同名不同版本的 jar
 */
@Data
public class JarVersionInfo {
    /**
     * 去掉版本号后的 jar 名
     */
    private String jarName;
    /**
     * 文件名
     */
    private String fileName;
    private String version;
    private String filePath;
    /**
     * 是否保留（最高版本）
     */
    private boolean keep;

    public JSONObject getMainInfo() {
        JSONObject json = new JSONObject();
        json.put("jarName", jarName);
        json.put("fileName", fileName);
        json.put("version", version);
        json.put("filePath", filePath);
        json.put("keep", keep ? "保留" : "删除");
        return json;
    }

    public static JSONArray getColoums() {
        JSONArray coloums = new JSONArray();
        addColoum("jar名", "jarName", coloums);
        addColoum("文件名", "fileName", coloums);
        addColoum("版本", "version", coloums);
        addColoum("路径", "filePath", coloums);
        addColoum("处理", "keep", coloums);
        return coloums;
    }

    private static void addColoum(String title, String dataIndex, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("dataIndex", dataIndex);
        json.put("key", dataIndex);
        coloums.add(json);
    }
}
