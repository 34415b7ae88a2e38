package weaver.monitor.rule.common.entity.warn;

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
 * 告警消息（warning_message 表）：inWhiteList 为 0 或空表示未加入白名单
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("warning_message")
public class WarningMessage {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String ip;
    private String title;
    private String msgType;
    private String level;
    private Integer inWhiteList;
    private Date time;
}
