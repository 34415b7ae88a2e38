package weaver.monitor.rule.common.ui.bean;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页查询结果：当前页的行和总行数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResult {
    private List<Map<String, Object>> list;
    private int totalSize;
}
