package weaver.monitor.rule.common.entity.collect;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 进程句柄数采样（process_handle_info 表）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("process_handle_info")
public class ProcessHandleInfo {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Date infoTime;
    private String serverId;
    private String pid;
    private String processName;
    private Long currentHandles;
    private Long maxHandles;
    private String ip;
}
