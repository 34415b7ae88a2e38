package weaver.monitor.upgrade.domain;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 应用数据库版本与运维平台记录版本的交叉检查行
 */
@Data
public class UpVersionCrossCheckVO {
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private String ipPort;
    private int isMerge;
    private String verEcDb;
    private String verEmDb;
    private boolean checkPassed;
    private String checkResultMsg;
    private List<UpServerVer> subUpServerVer;
    private JSONArray subUpServerVerColumn;

    /**
     * 主表列；checkVerEcDb 为 1 时展示应用数据库版本列
     */
    public JSONArray getMainColoums(int checkVerEcDb) {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", coloums);
        addColoum("IP:端口", "ipPort", coloums);
        if (checkVerEcDb == 1) {
            addColoum("应用数据库版本", "verEcDb", coloums);
        }
        addColoum("运维平台记录版本", "verEmDb", coloums);
        addColoum("检查结果", "checkResultMsg", coloums);
        return coloums;
    }

    /**
     * 合并服务子表列
     */
    public JSONArray getSubColoums(int checkVerEcDb) {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", coloums);
        if (checkVerEcDb == 1) {
            addColoum("应用数据库版本", "verEcDb", coloums);
        }
        addColoum("运维平台记录版本", "verEmDb", coloums);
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
