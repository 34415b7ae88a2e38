package weaver.monitor.rule.common.ui.services.doc.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维手册：运维平台主节点一行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmonitorDocInfo {
    @ExcelProperty("IP")
    private String ip;
    @ExcelProperty("节点名称")
    private String machineName;
    @ExcelProperty("中间件类型")
    private String midType;
    @ExcelProperty("中间件路径")
    private String midPath;
    @ExcelProperty("安装路径")
    private String path;
    @ExcelProperty("启动脚本")
    private String startSh;
    @ExcelProperty("停止脚本")
    private String stopSh;
    @ExcelProperty("重启脚本")
    private String restartSh;
}
