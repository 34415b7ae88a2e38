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
 * 访问监控端的来源 ip 记录（monitor_ip_req 表），status：0 未放行，1 已放行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_ip_req")
public class MonitorIpReq {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String ip;
    private String status;
    private Date createTime;
}
