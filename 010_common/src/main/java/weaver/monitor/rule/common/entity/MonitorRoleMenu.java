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
 * 角色菜单（monitor_role_menu 表）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_role_menu")
public class MonitorRoleMenu {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long roleId;
    private Long menuId;
}
