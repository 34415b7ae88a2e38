package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.util.SpringContextUtil;

/**
 * 合并部署的模块记录(merge_module)查询
 */
public class MergeModuleManager {
    private static final MergeModuleManager INSTANCE = new MergeModuleManager();

    public static MergeModuleManager getInstance() {
        return INSTANCE;
    }

    /**
     * 合并部署在服务 serviceName 中的模块；未合并部署时为空
     */
    public List<MergeModule> queryByServiceName(String serviceName) {
        return SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select service_name, service_include from merge_module where service_name = ? order by id", serviceName)
                .stream()
                .map(row -> new MergeModule((String) row.get("service_name"), (String) row.get("service_include")))
                .collect(Collectors.toList());
    }
}
