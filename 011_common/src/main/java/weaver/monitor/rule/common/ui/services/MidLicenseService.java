package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * 中间件许可文件下发：把中间件源目录中用户放入的 license.dat 原样发到一台机器上该任务已安装的每个服务目录。
 * 许可是否有效由中间件自己判定，这里只负责下发。
 */
public class MidLicenseService {

    private static final Logger logger = Logger.getLogger(MidLicenseService.class);

    private static final String LICENSE_FILE = "license.dat";

    /**
     * 没有许可文件（如 tomcat）时不下发并返回 true；有一个服务目录下发失败返回 false
     */
    public boolean pushMicroLicense(String taskId, String ip) {
        File license = new File(MiddlewareContext.getMiddlewareSourceDir(), LICENSE_FILE);
        if (!license.isFile()) {
            logger.info("中间件无许可文件，不下发:" + license);
            return true;
        }
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select sm.install_path from server_machine sm join machine_info mi on sm.machine_id = mi.id"
                        + " where sm.task_id = ? and mi.ip = ? and sm.deleted = 0 and sm.status = 4",
                taskId, ip);
        boolean success = true;
        for (Map<String, Object> row : rows) {
            String installPath = (String) row.get("install_path");
            if (installPath == null || installPath.isEmpty()) {
                continue;
            }
            XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, license.getAbsolutePath(), installPath);
            logger.info(ip + "下发许可文件到" + installPath + "结果:" + result.isSuccess());
            success &= result.isSuccess();
        }
        return success;
    }
}
