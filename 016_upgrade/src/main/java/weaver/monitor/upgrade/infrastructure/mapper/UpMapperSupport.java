package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 升级中心各表的 JdbcTemplate 与列值转换
 */
final class UpMapperSupport {

    private UpMapperSupport() {
    }

    static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    static String str(Map<String, Object> row, String column) {
        Object value = row.get(column);
        return value == null ? null : String.valueOf(value);
    }

    static int integer(Map<String, Object> row, String column) {
        Object value = row.get(column);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 逗号分隔的列转为列表，空值为空列表
     */
    static List<String> list(Map<String, Object> row, String column) {
        String value = str(row, column);
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static String join(List<String> values) {
        return values == null ? null : String.join(",", values);
    }
}
