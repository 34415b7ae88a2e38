package weaver.monitor.rule.common.ui.services.doc.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维手册：代理(robot)节点一行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmonitorRobotDocInfo {
    @ExcelProperty("IP")
    private String ip;
    @ExcelProperty("节点名称")
    private String machineName;
    @ExcelProperty("安装路径")
    private String path;
    @ExcelProperty("启动脚本")
    private String startSh;
    @ExcelProperty("停止脚本")
    private String stopSh;
}
