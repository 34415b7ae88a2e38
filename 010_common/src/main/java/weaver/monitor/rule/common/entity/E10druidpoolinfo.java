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
 * E10 服务数据库连接池采样（e10druidpoolinfo 表）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("e10druidpoolinfo")
public class E10druidpoolinfo {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String serverId;
    private String name;
    private String activeCount;
    private String initialSize;
    private String maxActive;
    private Date infoTime;
}
