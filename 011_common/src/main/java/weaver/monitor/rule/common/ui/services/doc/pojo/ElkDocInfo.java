package weaver.monitor.rule.common.ui.services.doc.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * 运维手册：elk一行（字段名与 ServerInfo 属性同名，由 BeanUtils.copyProperties 填充）
 */
@Data
public class ElkDocInfo {
    @ExcelProperty("IP")
    private String ip;
    @ExcelProperty("服务名称")
    private String serverName;
    @ExcelProperty("端口")
    private String serverport;
    @ExcelProperty("安装路径")
    private String installPath;
    @ExcelProperty("日志路径")
    private String logPath;
}
