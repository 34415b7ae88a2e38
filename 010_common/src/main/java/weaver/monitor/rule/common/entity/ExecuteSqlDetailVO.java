package weaver.monitor.rule.common.entity;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 升级中心 SQL 执行历史的一行（升级执行记录或安装执行记录）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteSqlDetailVO {
    private String sqlFileName;
    private String taskId;
    private String serverName;
    private String dbName;
    private String upgNames;
    /**
     * 升级 / 安装
     */
    private String type;
    private int errorCount;
    private int skipCount;
    private String execDetail;
    private String message;
    private Boolean isAllExecute;
    private String sqlFilePath;
    private String execTime;
    private List<JSONObject> operation;
}
