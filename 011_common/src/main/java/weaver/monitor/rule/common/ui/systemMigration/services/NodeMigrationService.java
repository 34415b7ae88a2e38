package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * 节点迁移：页面步骤与节点复制相同（建任务、选服务、分配机器、改端口、环境检查、执行），
 * 信创环境执行时按迁移节点安装（MigrationInstallService.migrateNode）。任务状态与节点复制共用，
 * 两者不能同时进行；copyFlag 标明当前任务是节点迁移。
 */
public class NodeMigrationService extends NodeCopyMigrtaionService {

    public static boolean copyFlag = false;

    //开启节点迁移
    @Override
    public JSONObject migrationCreateTask(Map<String, Object> requestBody) {
        JSONObject res = super.migrationCreateTask(requestBody);
        if (res.getIntValue("status") == 1) {
            NodeCopyMigrtaionService.copyFlag = false;
            copyFlag = true;
        }
        return res;
    }

    //执行节点迁移（信创）
    public JSONObject migrationStartXC(Map<String, Object> requesBody) {
        return super.migrationStartXc(requesBody);
    }

    @Override
    public boolean extensionNode(List<ServerMachine> machineList, String targetPage, String dataType, String taskId) {
        try {
            boolean succ = Boolean.TRUE.equals(new MigrationInstallService().migrateNode(machineList, targetPage, taskId));
            if (!succ) {
                // 回滚数据
                removeMigrationInfo(machineList);
            }
            return succ;
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            removeMigrationInfo(machineList);
            return false;
        }
    }

    @Override
    public void cleanTask() {
        super.cleanTask();
        copyFlag = false;
    }
}
