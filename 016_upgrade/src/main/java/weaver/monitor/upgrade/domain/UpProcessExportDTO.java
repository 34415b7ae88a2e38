/*
 * Describes one row of the upgrade-log spreadsheet written with EasyExcel. The seven
 * @ExcelProperty fields become columns in index order, and columnWidth supplies a width for each
 * of them by position.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;

/**
 * description: 升级日志导出
 **/
@HeadRowHeight(30)
@ContentRowHeight(20)
@ExcelIgnoreUnannotated
public class UpProcessExportDTO implements Serializable {
    private static final long serialVersionUID = 1L;


    @ExcelProperty(index = 0, value = "任务号")
    private String taskId;

    @ExcelProperty(index = 1, value = "服务名")
    private String serverName;

    @ExcelProperty(index = 2, value = "服务IP")
    private String ip;

    @ExcelProperty(index = 3, value = "项目名")
    private String projectName;

    @ExcelProperty(index = 4, value = "服务端口")
    private String serverPort;

    @ExcelProperty(index = 5, value = "升级状态")
    private String processStatus;

    @ExcelProperty(index = 6, value = "升级时间")
    private String createTime;

    /**
     * 列宽
     *
     * @return 列宽
     */
    public static int[] columnWidth() {
        // Builds a new array on each call, with one width per column index. For example, position
        // 1 gives 24 for the service-name column and position 6 gives 22 for the time column.
        // Adding or moving a column means editing this array at the same position.
        return new int[]{22, 24, 18, 20, 12, 14, 22};
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
