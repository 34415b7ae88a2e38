package weaver.monitor.rule.common.entity.event;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务事件详情
 */
public class ServerEventInfo {

    private ServerEventInfo() {
    }

    /**
     * 启停事件详情：操作类型、起止时间、耗时（毫秒）、结果与说明
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerStartStopEventInfo {
        private String opType;
        private Date opStartTime;
        private Date opEndTime;
        private long runTime;
        private String status;
        private String msg;

        /**
         * 启动事件的 builder（opType=start）
         */
        public static ServerStartStopEventInfoBuilder getNewStartEventInfoBuilder() {
            return builder().opType("start");
        }
    }
}
