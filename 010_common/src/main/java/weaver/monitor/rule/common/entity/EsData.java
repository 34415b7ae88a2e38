package weaver.monitor.rule.common.entity;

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
 * ES 状态采样（es_data 表）：索引与查询的累计次数与耗时
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("es_data")
public class EsData {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String ip;
    /** 健康状态 green、yellow、red */
    private String status;
    private Long indexTotal;
    private Long indexTimeInMillis;
    private Long queryTotal;
    private Long queryTimeInMillis;
    private Date createTime;

    /** 平均写入耗时（计算值，非表字段） */
    @TableField(exist = false)
    private Double writeAve;

    /** 平均查询耗时（计算值，非表字段） */
    @TableField(exist = false)
    private Double queryAve;
}
