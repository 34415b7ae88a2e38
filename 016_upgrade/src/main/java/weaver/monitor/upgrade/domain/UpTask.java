package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import weaver.monitor.rule.netty.handler.WebSocketUtil;

/**
 * 运行中的升级任务
 */
@Getter
@Setter
public class UpTask {

    /**
     * 升级页面的 websocket 目标
     */
    public static String targetPage = "upgradeCenter";

    public WebSocketUtil webSocket = new WebSocketUtil();

    private String taskId;

    /**
     * 选中的服务：serverId -> 升级过程（按选择顺序）
     */
    private Map<String, UpProcess> upProcessMap = new LinkedHashMap<>();

    private List<UpPackageFile> upgradePackages = new ArrayList<>();

    /**
     * 当前步骤开始时的进度
     */
    private double percent;

    /**
     * 当前步骤占总进度的份额
     */
    private double percentBase;

    /**
     * 安装后升级状态：1 需要跳转安装，2 不需要
     */
    private int addInstallStatu;

    public List<String> getAllSelectServerIds() {
        return new ArrayList<>(upProcessMap.keySet());
    }

    public UpProcess getUpProcessById(String serverId) {
        return upProcessMap.get(serverId);
    }
}
