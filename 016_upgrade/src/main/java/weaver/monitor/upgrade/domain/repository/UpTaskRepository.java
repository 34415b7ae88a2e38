package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.UpTask;

/**
 * 升级任务仓库
 */
public interface UpTaskRepository {

    /**
     * 服务名以 serverName 开头的服务参与过的升级任务
     */
    List<UpTask> getListByServerNameInEm(String serverName);
}
