package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果：当前页数据、总条数、页码、每页条数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageInfo<T> {
    private List<T> content;
    private Integer totalSize;
    private Integer page;
    private Integer pageSize;
}
