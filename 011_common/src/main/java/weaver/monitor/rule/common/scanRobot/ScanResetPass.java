/*
 * Applies two one-time account changes from a scheduled rule, each guarded by a SystemSetting
 * flag. While resetReadonly is not "1", it moves the active readonly user from role 4 onto a role
 * named 日志下载 that holds menus 7 and 25. For one stored password value it instead deletes that user
 * and role 4 outright. After either path it sets the flag so later runs skip this step. When
 * resetPass is "1", it overwrites user 1's password with the MONITOR_RESET_PASS setting and
 * replaces the flag with that user's name, so each request resets the password once.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.entity.MonitorRole;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.mapper.MonitorRoleMapper;
import weaver.monitor.rule.common.mapper.MonitorRoleMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanResetPass extends CronScheduleRuleTemplate {

    protected final Logger logger = Logger.getLogger(this.getClass());

    private MonitorUserMapper monitorUserMapper = SpringContextUtil.getBean(MonitorUserMapper.class);

    private MonitorRoleMenuMapper monitorRoleMenuMapper = SpringContextUtil.getBean(MonitorRoleMenuMapper.class);

    private MonitorRoleMapper monitorRoleMapper = SpringContextUtil.getBean(MonitorRoleMapper.class);

    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);

    @Override
    public void process() {
        String resetReadonly = SystemSetting.getProperty("resetReadonly");
        if (!"1".equals(resetReadonly)) {
            try {
                // 幂等处理：只要目标状态已达成即标记完成；异常留给下一轮重试。
                boolean done = ensureReadonlyLogDownloadRole();
                if (done) {
                    // ensureReadonlyLogDownloadRole returns true on every path that finishes, so
                    // the flag is set whenever no exception is thrown.
                    SystemSetting.setProperty("resetReadonly", "1");
                }
            } catch (Exception e) {
                logger.error("resetReadonly failed", e);
            }
        }

        String resetPass = SystemSetting.getProperty("resetPass");
        // Only the exact value "1" triggers the reset; afterwards the flag holds the user name, so
        // later runs do nothing until "1" is set again.
        if("1".equals(resetPass)){
            MonitorUser monitorUser = monitorUserMapper.selectById(1);
            String userName = monitorUser.getUserName();
            MonitorSettingManager monitorSettingManager = MonitorSettingManager.getInstance();
            // The setting value is written into the password field as read, with no transformation
            // here.
            String monitorResetPass = monitorSettingManager.getSetting(MonitorSettingManager.MonitorSettingsName.MONITOR_RESET_PASS);
            monitorUser.setPassWord(monitorResetPass);
            monitorUserMapper.updateById(monitorUser);
            SystemSetting.setProperty("resetPass", userName);
        }
    }

    /**
     * The steps run in a fixed order: the new role and its menus are made to exist before role 4
     * is deleted and the user's role rows are repointed. A rerun after a partial failure therefore
     * finds the role by name and skips menus that are already present.
     */
    private boolean ensureReadonlyLogDownloadRole() {
        // 1) 仅处理 readonly 用户；不存在视为无需处理。
        MonitorUser user = monitorUserMapper.selectOne(
                new LambdaQueryWrapper<MonitorUser>()
                        .eq(MonitorUser::getUserName, "readonly")
                        .eq(MonitorUser::getStatus, 0));
        if (user == null) {
            // No active (status 0) readonly user means there is nothing to migrate, and that
            // counts as done.
            return true;
        }
        // When the stored password equals this fixed value, role 4, its menus and the readonly user
        // are deleted instead of migrated, and this counts as done.
        if(user.getPassWord().equals("a2368c05d6f1d6cda1fb6bae6d155111")){
            // 删除角色表
            monitorRoleMapper.deleteById(4);
            // 删除角色菜单表
            Map<String, Object> map = new HashMap<>();
            map.put("role_id", 4);
            monitorRoleMenuMapper.deleteByMap(map);
            // 删除用户
            monitorUserMapper.deleteById(user.getId());
            return true;
        }
        // 2) 查询“日志下载”角色；不存在则创建。
        MonitorRole role = monitorRoleMapper.selectOne(
                new LambdaQueryWrapper<MonitorRole>()
                        .eq(MonitorRole::getName, "日志下载")
                        .last("limit 1"));
        // The role is looked up by name, and limit 1 keeps selectOne from failing when several
        // rows share that name.
        if (role == null) {
            // 使用实体插入，MyBatis-Plus 可回填自增主键到实体；roleId 缺失说明插入未成功。
            role = MonitorRole.builder().name("日志下载").status(0).build();
            monitorRoleMapper.insert(role);
        }
        // Covers both a found row without an id and an insert that did not fill in the generated
        // id; throwing here leaves the resetReadonly flag unset.
        if (role.getId() == null) {
            throw new IllegalStateException("monitor_role insert did not return id");
        }
        Long roleId = role.getId();
        // The user id is widened to Long for the user_role condition below.
        Long userId = user.getId() == null ? null : Long.valueOf(user.getId().longValue());
        if (userId == null) {
            throw new IllegalStateException("readonly user id is null");
        }

        // 补齐菜单权限 7、25（已存在则跳过）。
        ensureRoleMenu(roleId, 7L);
        ensureRoleMenu(roleId, 25L);

        //更改用户角色表
        UpdateWrapper<MonitorUserRole> monitorUserRoleUpdateWrapper = new UpdateWrapper<>();
        // Matches every user_role row of the readonly user, so all of them are switched to the new
        // role, not only the one pointing at role 4.
        monitorUserRoleUpdateWrapper.eq("user_id", userId);
        // 删除角色表
        monitorRoleMapper.deleteById(4);
        // 删除角色菜单表
        Map<String, Object> map = new HashMap<>();
        map.put("role_id", 4);
        monitorRoleMenuMapper.deleteByMap(map);
        monitorUserRoleMapper.update(MonitorUserRole.builder().roleId(roleId).build(), monitorUserRoleUpdateWrapper);
        // 3) 返回完成标志：roleId/userId 均非空则视为处理完成。
        return true;
    }

    private void ensureRoleMenu(Long roleId, Long menuId) {
        Long exist = monitorRoleMenuMapper.selectCount(new LambdaQueryWrapper<MonitorRoleMenu>()
                .eq(MonitorRoleMenu::getRoleId, roleId)
                .eq(MonitorRoleMenu::getMenuId, menuId));
        // Inserts the pair only when no matching row is counted, so repeated runs do not add
        // duplicate role-menu rows.
        if (exist == null || exist == 0L) {
            monitorRoleMenuMapper.insert(MonitorRoleMenu.builder().roleId(roleId).menuId(menuId).build());
        }
    }

}
