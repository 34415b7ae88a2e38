package weaver.monitor.rule.common.ui.services;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * 日志管理：临时日志级别设置（logging_level_config 表）
 */
public class LogManagementService {
    private static final Logger logger = Logger.getLogger(LogManagementService.class);
    private static final LogManagementService INSTANCE = new LogManagementService();

    public static LogManagementService getInstance() {
        return INSTANCE;
    }

    /** 按 id 删除一条临时日志级别设置 */
    public void deleteLoggingConfig(LoggingConfigVO loggingConfigVO) {
        LogginfLevelConfigMapper mapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);
        int count = mapper.deleteById(loggingConfigVO.getId());
        logger.info("删除临时日志级别设置 id:" + loggingConfigVO.getId() + ", 删除条数:" + count);
    }
}
