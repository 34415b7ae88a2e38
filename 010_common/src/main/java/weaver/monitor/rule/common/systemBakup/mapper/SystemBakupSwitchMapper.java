package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份开关
 */
public class SystemBakupSwitchMapper {

    /**
     * 未配置时视为关闭（status "0"）
     */
    public SystemBakupSwtich querySwitch() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> rows = jdbcTemplate.queryForList("select status from system_bakup_switch order by id", String.class);
        return new SystemBakupSwtich(rows.isEmpty() ? "0" : rows.get(0));
    }
}
