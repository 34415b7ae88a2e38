package weaver.monitor.upgrade.domain;

import lombok.Data;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * 升级任务中一个服务的升级过程
 */
@Data
public class UpProcess {
    private UpServerInfo upServerInfo;
    /**
     * 子节点上接收升级包的目录
     */
    private String uploadDirPath;
    /**
     * 该服务参与的升级包编号，逗号分隔
     */
    private String pgCodes;
    /**
     * 服务是否在运维平台主节点上：1 是
     */
    private int inMonitorMaster;

    /**
     * 服务升级状态，code 存于升级过程表的 process_status 列
     */
    public enum ProcessStatusEnum {
        NOT_START("未开始", 0), UPGRADEING("升级中", 1), UPGRADE_SUCCESS("升级成功", 2), UPGRADE_FAILED("升级失败", 3), SKIPPED("已跳过", 4);

        private final String info;
        private final int code;

        ProcessStatusEnum(String info, int code) {
            this.info = info;
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public int getCode() {
            return code;
        }

        /**
         * 找不到对应 code 时返回 null
         */
        public static ProcessStatusEnum parse(int code) {
            for (ProcessStatusEnum statusEnum : values()) {
                if (statusEnum.code == code) {
                    return statusEnum;
                }
            }
            return null;
        }
    }
}
