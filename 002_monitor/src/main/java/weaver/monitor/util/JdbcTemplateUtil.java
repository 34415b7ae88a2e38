package weaver.monitor.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;

/**
 * JdbcTemplate 分页查询
 */
public class JdbcTemplateUtil {

    /**
     * 先查总数，再按 LIMIT/OFFSET 取当前页；page 从 1 开始
     */
    public static PageInfo<Map<String, Object>> queryListForPage(String sql, Object[] params, int page, int pageSize) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        if (page < 1) {
            page = 1;
        }
        if (pageSize < 1) {
            pageSize = 20;
        }
        Integer total = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM (" + sql + ") t", Integer.class, params);
        Object[] pageParams = Arrays.copyOf(params, params.length + 2);
        pageParams[params.length] = pageSize;
        pageParams[params.length + 1] = (page - 1) * pageSize;
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql + " LIMIT ? OFFSET ?", pageParams);
        return new PageInfo<>(list, total == null ? 0 : total, page, pageSize);
    }
}
