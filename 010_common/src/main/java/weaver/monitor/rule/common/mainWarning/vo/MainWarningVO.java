package weaver.monitor.rule.common.mainWarning.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.warn.WarningMessage;

/**
 * 首页强提醒推送给页面的一条告警；OPTION_ID 为告警类型（用户“延迟此条”按它过滤）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MainWarningVO {
    private String ID;
    private String IP;
    private String warn_name;
    private String EVENT_DESC;
    private String contacts;
    private Long INFO_TIME;
    private String OPTION_ID;

    public static MainWarningVO msgToMainWarning(WarningMessage warningMessage) {
        return MainWarningVO.builder()
                .ID(warningMessage.getId() == null ? null : String.valueOf(warningMessage.getId()))
                .IP(warningMessage.getIp())
                .warn_name(warningMessage.getTitle())
                .EVENT_DESC(warningMessage.getTitle())
                .INFO_TIME(warningMessage.getTime() == null ? null : warningMessage.getTime().getTime())
                .OPTION_ID(warningMessage.getMsgType())
                .build();
    }
}
