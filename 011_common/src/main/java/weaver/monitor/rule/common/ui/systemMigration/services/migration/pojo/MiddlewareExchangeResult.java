package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MiddlewareExchangeResult {

    private String ip;
    private String serverName;
    private String machineId;
    /**
     * Boxed flags let a step that has not reported yet stay null, apart from an explicit false.
     */
    private Boolean sendResult;
    private Boolean installResult;
    private Boolean portResult;
    private Boolean versionResult;

    /**
     * 判断交换是否成功
     * 需要传输成功、安装成功、端口变更成功、版本变更成功才可以认为是交换成功
     */
    public boolean isExchangeSuccess() {
        // A null flag counts as failure, so a step that never reported a result keeps the exchange
        // unsuccessful.
        return
                Boolean.TRUE.equals(sendResult) &&
                        Boolean.TRUE.equals(installResult) &&
                        Boolean.TRUE.equals(portResult) &&
                        Boolean.TRUE.equals(versionResult);
    }
}
