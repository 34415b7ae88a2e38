package weaver.monitor.rule.common.ui.services.multipath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;

/**
 * 多路径在本机(e10-front 与运维平台同机)的处理，对应代理端的同名动作。
 * triggerTaskStateInit：在前端构建目录 baseProjectPath 下写入 .multipath/taskState.json，任务状态置为 init。
 */
public class MultiPathService {
    private static final MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    public Map<String, Object> trigger(Map<String, Object> params, String action) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!"triggerTaskStateInit".equals(action)) {
            throw new IllegalArgumentException("不支持的多路径动作: " + action);
        }
        Object baseProjectPath = params.get("baseProjectPath");
        File base = baseProjectPath == null ? null : new File(String.valueOf(baseProjectPath));
        if (base == null || !base.isDirectory()) {
            throw new IllegalStateException("前端构建目录不存在: " + baseProjectPath);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("state", "init");
        state.put("time", DateUtil.now());
        File stateFile = new File(base, ".multipath" + File.separator + "taskState.json");
        FileUtil.writeString(JSON.toJSONString(state), stateFile, StandardCharsets.UTF_8);
        logger.info("triggerTaskStateInit: " + stateFile.getAbsolutePath());
        result.put("status", 1);
        result.put("path", stateFile.getAbsolutePath());
        return result;
    }
}
