/*
 * Describes one row of the task-history spreadsheet written with EasyExcel: eleven @ExcelProperty
 * columns, from task number to platform version, plus a matching width array. Each value is a
 * String and fills one cell, so several package numbers, names or types must already be joined
 * into a single string. Compared with UpTaskHistoryVO, it has no tool-version or operation column
 * but adds emonitorVersion at the end.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;

/**
 * description: 任务历史导出
 **/
@HeadRowHeight(30)
@ContentRowHeight(20)
@ExcelIgnoreUnannotated
public class UpTaskExportDTO implements Serializable {
    private static final long serialVersionUID = 1L;


    @ExcelProperty(index = 0, value = "任务号")
    private String taskId;

    //升级包号
    @ExcelProperty(index = 1, value = "升级包号")
    private String pgLables;

    //升级包名
    @ExcelProperty(index = 2, value = "升级包名")
    private String pgNames;

    //升级包类型
    @ExcelProperty(index = 3, value = "升级包类型")
    private String pgTypes;

    // 升级类型
    @ExcelProperty(index = 4, value = "升级类型")
    private String containerType;

    //批次信息
    @ExcelProperty(index = 5, value = "批次信息")
    private String batchInfo;

    //升级策略
    @ExcelProperty(index = 6, value = "升级策略")
    private String upPolicy;

    //当前步骤
    @ExcelProperty(index = 7, value = "当前步骤")
    private String currentStepDesc;

    //创建时间
    @ExcelProperty(index = 8, value = "创建时间")
    private String createTime;

    //任务状态
    @ExcelProperty(index = 9, value = "任务状态")
    private String taskStatus;

    //运维平台版本
    @ExcelProperty(index = 10, value = "运维平台版本")
    private String emonitorVersion;

    /**
     * 列宽
     *
     * @return 列宽
     */
    public static int[] columnWidth() {
        // Gives one width per column index from 0 to 10, read by position. The 36 at position 2
        // belongs to the package-name column and the final 16 to the platform-version column. A
        // new array is built on each call, and its length must match the number of exported
        // columns, currently eleven.
        return new int[]{22, 14, 36, 12, 12, 10, 12, 20, 20, 12, 16};
    }

    public UpTaskExportDTO() {
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPgLables() {
        return pgLables;
    }

    public void setPgLables(String pgLables) {
        this.pgLables = pgLables;
    }

    public String getPgNames() {
        return pgNames;
    }

    public void setPgNames(String pgNames) {
        this.pgNames = pgNames;
    }

    public String getPgTypes() {
        return pgTypes;
    }

    public void setPgTypes(String pgTypes) {
        this.pgTypes = pgTypes;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
    }

    public String getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(String upPolicy) {
        this.upPolicy = upPolicy;
    }

    public String getCurrentStepDesc() {
        return currentStepDesc;
    }

    public void setCurrentStepDesc(String currentStepDesc) {
        this.currentStepDesc = currentStepDesc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }
}
