package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.util.SpringContextUtil;

/**
 * 备份规则的读取
 */
public class SystemBakupRuleMapper {

    /**
     * 备份规则（取第一条）；没有记录时为 null
     */
    public SystemBakupRule queryRule() {
        List<SystemBakupRule> list = SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select id, machine_id, ip, bakup_path from system_bakup_rule order by id", new BeanPropertyRowMapper<>(SystemBakupRule.class));
        return list.isEmpty() ? null : list.get(0);
    }
}
