package weaver.monitor.robot.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 脚本执行结果：success 为退出码是否为 0，result 为脚本输出。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XcShellResult {

    private boolean success;

    private String result;
}
