package weaver.monitor.rule.common.ui.services;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 部署形态：单体(E10 / weaver-allinone)还是微服务，配置读 nacos 还是本地 config-center
 */
public class NacosService {

    /**
     * 在用的安装记录中有 E10 或 weaver-allinone 即为单体部署
     */
    public static boolean isStandAlone() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select id from server_machine where deleted = 0 and enable = 1 and server_name in ('E10', 'weaver-allinone')");
        return !list.isEmpty();
    }

    /**
     * 单体部署且没有登记 nacos 周边服务时，配置来自安装目录下的本地 config-center 文件
     */
    public static boolean useLocalConfig() {
        if (!isStandAlone()) {
            return false;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select id from around_server where deleted = '0' and type = 'nacos'");
        return list.isEmpty();
    }
}
