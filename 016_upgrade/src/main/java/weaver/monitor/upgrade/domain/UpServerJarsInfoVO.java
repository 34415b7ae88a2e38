package weaver.monitor.upgrade.domain;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 一个服务的重复 jar 信息
 */
@Data
public class UpServerJarsInfoVO {
    private String ip;
    private String serverId;
    private String serverName;
    private String port;
    private boolean useSdkCheck;
    private List<JSONObject> duplicateJars;
    private JSONArray duplicateJarsColumn;
    private List<DeleteJarsBtn> operation;

    /**
     * 删除重复 jar 按钮
     */
    @Data
    public static class DeleteJarsBtn {
        private String title;
        private String message;
        private String url;
        private boolean downFlag;
    }
}
