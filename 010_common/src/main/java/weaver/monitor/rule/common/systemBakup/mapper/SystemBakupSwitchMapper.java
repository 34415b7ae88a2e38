package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.util.SpringContextUtil;

/**
 * 备份开关的读取
 */
public class SystemBakupSwitchMapper {

    /**
     * 开关记录（取第一条）；没有记录时为 null
     */
    public SystemBakupSwtich querySwitch() {
        List<SystemBakupSwtich> list = SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select id, status from system_bakup_switch order by id", new BeanPropertyRowMapper<>(SystemBakupSwtich.class));
        return list.isEmpty() ? null : list.get(0);
    }
}
