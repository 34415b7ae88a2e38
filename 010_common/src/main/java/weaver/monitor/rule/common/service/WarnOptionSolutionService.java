package weaver.monitor.rule.common.service;

import weaver.monitor.rule.common.entity.warn.WarningMessage;

/**
 * 告警项的联系人与处理方案。
 * 本代码中告警消息（warning_message）没有联系人、处理方案字段，也没有保存它们的表，
 * 首页告警（MainWarningVO.msgToMainWarning）也不读取，因此消息原样返回。
 */
public class WarnOptionSolutionService {

    private static final WarnOptionSolutionService INSTANCE = new WarnOptionSolutionService();

    private WarnOptionSolutionService() {
    }

    public static WarnOptionSolutionService getInstance() {
        return INSTANCE;
    }

    public WarningMessage setContactsAndSolution(WarningMessage warningMessage) {
        return warningMessage;
    }
}
