package weaver.monitor.rule.common.service;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.mapper.MonitorSecondPathMapper;

/**
 * 二级路径的生效状态
 */
public class MonitorSecondPathCoreService {

    /**
     * 启用的二级路径的状态："1" 为已生效；没有启用的二级路径时为 "0"
     */
    public String querySecondPathStatus() {
        JSONObject json = new MonitorSecondPathMapper().acquireEnableSecondPath();
        if (json == null || json.getString("status") == null) {
            return "0";
        }
        return json.getString("status");
    }
}
