package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份规则
 */
public class SystemBakupRuleMapper {

    /**
     * 备份规则只有一条，取 id 最小的一行；未配置时返回 null
     */
    public SystemBakupRule queryRule() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select machine_id, ip, bakup_path from system_bakup_rule order by id");
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        return SystemBakupRule.builder()
                .machineId(row.get("machine_id") == null ? null : String.valueOf(row.get("machine_id")))
                .ip(row.get("ip") == null ? null : String.valueOf(row.get("ip")))
                .bakupPath(row.get("bakup_path") == null ? null : String.valueOf(row.get("bakup_path")))
                .build();
    }
}
