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
 * 机器 cpu 采样（cpu_info 表），cpuUsage 为 0~1 的使用率
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("cpu_info")
public class CpuInfo {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String ip;
    private Double cpuUsage;
    private Date infoTime;
}
