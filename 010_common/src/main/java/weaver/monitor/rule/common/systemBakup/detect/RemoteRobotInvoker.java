package weaver.monitor.rule.common.systemBakup.detect;

import lombok.Getter;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 备份前的空间探测：主节点本地执行，其他机器经 robot 执行（由 RemoteFileUtil 区分）；
 * 每次调用的结果与失败都包在 CallResult 中，不向外抛异常。
 * 超时参数沿用调用方的约定（读超时、连接超时，毫秒），由 RemoteFileUtil 内部的 robot 调用决定。
 */
public class RemoteRobotInvoker {

    private final MachineInfoManager machineInfoManager;

    public RemoteRobotInvoker(MachineInfoManager machineInfoManager) {
        this.machineInfoManager = machineInfoManager;
    }

    /**
     * 目录占用空间（KB，递归）
     */
    public CallResult<Long> getOccupiedSpaceKb(String machineId, String ip, String path, int socketTimeout, int connectTimeout) {
        try {
            Long bytes = RemoteFileUtil.getFileSizeByIp(ip, path);
            if (bytes == null || bytes < 0) {
                return CallResult.failed("无法读取目录大小: " + ip + " " + path);
            }
            return CallResult.success(bytes / 1024);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "RemoteRobotInvoker: 获取目录大小失败 " + ip + " " + path);
            return CallResult.failed(e.getMessage());
        }
    }

    /**
     * 创建目录，目录存在即为成功
     */
    public CallResult<Boolean> createDir(String machineId, String ip, String path, int socketTimeout, int connectTimeout) {
        try {
            RemoteFileUtil.createDir(machineId, path);
            return CallResult.success(RemoteFileUtil.existsForMachineIdStrict(path, machineId));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "RemoteRobotInvoker: 创建目录失败 " + ip + " " + path);
            return CallResult.failed(e.getMessage());
        }
    }

    /**
     * 目录所在磁盘剩余空间（MB）
     */
    public CallResult<Long> getDiskSpaceMb(String machineId, String ip, String path, int socketTimeout, int connectTimeout) {
        try {
            Long mb = RemoteFileUtil.getDiskSpaceByIpStrict(ip, path);
            if (mb == null || mb < 0) {
                return CallResult.failed("无法读取磁盘剩余空间: " + ip + " " + path);
            }
            return CallResult.success(mb);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "RemoteRobotInvoker: 获取磁盘剩余空间失败 " + ip + " " + path);
            return CallResult.failed(e.getMessage());
        }
    }

    /**
     * 调用结果
     */
    @Getter
    public static class CallResult<T> {
        private final boolean success;
        private final T data;
        private final String message;

        private CallResult(boolean success, T data, String message) {
            this.success = success;
            this.data = data;
            this.message = message;
        }

        static <T> CallResult<T> success(T data) {
            return new CallResult<>(true, data, null);
        }

        static <T> CallResult<T> failed(String message) {
            return new CallResult<>(false, null, message);
        }
    }
}
