/*
 * Carries one row of upgrade task history for display: task summary strings, a list of action
 * buttons, per-server progress rows and the column layout for those rows. The outer class and
 * nested UpProcessVO each have a static getColoums that builds a fresh JSON array of column
 * descriptors through the shared private addColoum. In those descriptors, dataIndex values name
 * fields of the matching class. TaskStatusEnum maps an integer code to a status constant, while
 * the taskStatus field itself stays a String.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 升级任务历史。
 */
public class UpTaskHistoryVO {
    private String taskId;
    private String currentStepDesc;
	private String pgLables;
    private String pgNames;
    private String pgTypes;
    private String containerType;
    private String batchInfo;
    private String createTime;
    private String taskStatus;
	private String upgradeToolVersion;
    private String upPolicy;
    private String emonitorVersion;
    /**
     * Holds the buttons for the operation column. Each UpTaskBtn carries its own title,
     * confirmation text, request path and auto-download flag.
     */
    private List<UpTaskBtn> operation;
    private List<UpProcessVO> upProcessVoDetail;
    /**
     * Only setUpProcessVoDetailColoums fills this field, so it is null until a caller supplies an
     * array.
     */
    private JSONArray upProcessVoDetailColoums;
    /**
     * 任务历史显示列。结构如下：
     * [{"title":"任务号","dataIndex":"taskId","width": "20%"},
     * {"title":"升级包号","dataIndex":"pgLables","width": "8%"},
     * {"title": "升级包名","dataIndex": "pgNames","width": "18%"},
     * {"title": "升级包类型","dataIndex": "pgTypes","width": "5%"},
     * {"title": "升级类型","dataIndex": "containerType","width": "10%"},
     * {"title": "升级工具版本","dataIndex": "upgradeToolVersion","width": "8%"},
     * {"title": "批次信息","dataIndex": "batchInfo","width": "10%"},
     * {"title": "升级策略","dataIndex": "upPolicy","width": "5%"},
     * {"title": "当前步骤","dataIndex": "currentStepDesc","width": "9%"},
     * {"title": "创建时间","dataIndex": "createTime","width": "5%"},
     * {"title": "任务状态","dataIndex": "taskStatus","width": "10%"},
     * {"title": "操作","dataIndex": "operation","width": "20%"}
     * ]
     *
     * @return json数组
     */
    public static JSONArray getColoums() {
        // The column order follows the call order below. Each dataIndex is the name of a field of
        // this class, such as taskId, so renaming a field without changing its entry here breaks
        // that pairing.
        JSONArray coloums = new JSONArray();
        addColoum("任务号", "taskId", "20%", coloums);
        addColoum("升级包号", "pgLables", "8%", coloums);
        addColoum("升级包名", "pgNames", "18%", coloums);
        addColoum("升级包类型", "pgTypes", "5%", coloums);
        addColoum("升级类型", "containerType", "10%", coloums);
        addColoum("升级工具版本", "upgradeToolVersion", "8%", coloums);
        addColoum("批次信息", "batchInfo", "10%", coloums);
        addColoum("升级策略", "upPolicy", "5%", coloums);
        addColoum("当前步骤", "currentStepDesc", "9%", coloums);
        addColoum("创建时间", "createTime", "5%", coloums);
        addColoum("任务状态", "taskStatus", "10%", coloums);
        addColoum("操作", "operation", "20%", coloums);
        return coloums;
    }
    /**
     * Builds one descriptor with the keys title, dataIndex and width and appends it to the given
     * array, so the order of calls fixes the column order. For example, ("ip", "ip", "25%", arr)
     * adds {"title":"ip","dataIndex":"ip","width":"25%"}. Widths are passed as percentage strings
     * and are not checked. Because the method is a private static member, nested UpProcessVO can
     * call it too.
     */
    private static void addColoum(String columnName,String columnField,String width, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
    }
    /**
     * 按钮
     */
    public static class UpTaskBtn {
        private String title; // 标题
        private String message; // 确认提示
        private String url; // 请求
        private boolean downFlag; // 自动下载标识

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Named getDownFlag rather than isDownFlag. Standard bean introspection accepts a get
         * prefix for a boolean, so the property is still read as downFlag.
         */
        public boolean getDownFlag() {
            return downFlag;
        }

        public void setDownFlag(boolean downFlag) {
            this.downFlag = downFlag;
        }
    }

    public static enum TaskStatusEnum {
        /**
         * Codes run from -1 for CLOSED through 3 for CANCELED. Because parse matches on the code,
         * each code must appear only once.
         */
        CLOSED("已关闭", -1), NOT_UPGRADE("未升级", 0), UPGRADEING("升级中", 1), FINISH("升级完成", 2),CANCELED("已取消",3);
        private String info;
        private int code;

        public int getCode() {
            return code;
        }

        public String getInfo() {
            return info;
        }

        TaskStatusEnum(String info, int code) {
            this.code = code;
            this.info = info;
        }

        /**
         * Scans values() and returns the first constant with an equal code, so parse(1) gives
         * UPGRADEING and parse(-1) gives CLOSED. Any other code, such as 5, returns null, which
         * callers must test before use.
         */
        public static TaskStatusEnum parse(int code) {
            TaskStatusEnum[] values = TaskStatusEnum.values();
            for (TaskStatusEnum statusEnum : values) {
                if (statusEnum.getCode() == code) {
                    return statusEnum;
                }
            }
            return null;
        }
    }

    /**
     * Describes the progress of one server within a task, shown as a row in upProcessVoDetail. All
     * its fields are plain strings, including processStatus.
     */
    public static class UpProcessVO {
        private String serverId;
        private String serverName;
        private String ip;
        private String taskId;
        private String processStatus;

        /**
         * 日志显示列。结构如下：
         * [{"title":"serverId","dataIndex":"serverId","width": "20%"},
         * {"title": "服务名","dataIndex": "serverName","width": "30%"},
         * {"title": "ip","dataIndex": "ip","width": "25%"},
         * {"title": "升级状态","dataIndex": "processStatus","width": "25%"}
         * ]
         *
         * @return json数组
         */
        public static JSONArray getColoums() {
            // Builds four columns whose widths, 20%, 30%, 25% and 25%, add up to 100%. A fresh
            // array is returned on each call, so a caller may change it without affecting others.
            JSONArray coloums = new JSONArray();
            addColoum("serverId", "serverId", "20%", coloums);
            addColoum("服务名", "serverName", "30%", coloums);
            addColoum("ip", "ip", "25%", coloums);
            addColoum("升级状态", "processStatus", "25%", coloums);
            return coloums;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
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

        public String getProcessStatus() {
            return processStatus;
        }

        public void setProcessStatus(String processStatus) {
            this.processStatus = processStatus;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCurrentStepDesc() {
        return currentStepDesc;
    }

    public void setCurrentStepDesc(String currentStepDesc) {
        this.currentStepDesc = currentStepDesc;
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

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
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

    public String getUpgradeToolVersion() {
        return upgradeToolVersion;
    }

    public void setUpgradeToolVersion(String upgradeToolVersion) {
        this.upgradeToolVersion = upgradeToolVersion;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }

    public String getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(String upPolicy) {
        this.upPolicy = upPolicy;
    }

    public List<UpTaskBtn> getOperation() {
        return operation;
    }

    public void setOperation(List<UpTaskBtn> operation) {
        this.operation = operation;
    }

    /**
     * Returns the stored list itself, or null if none was set, because this field has no
     * initializer.
     */
    public List<UpProcessVO> getUpProcessVoDetail() {
        return upProcessVoDetail;
    }

    public void setUpProcessVoDetail(List<UpProcessVO> upProcessVoDetail) {
        this.upProcessVoDetail = upProcessVoDetail;
    }

    public JSONArray getUpProcessVoDetailColoums() {
        return upProcessVoDetailColoums;
    }

    public void setUpProcessVoDetailColoums(JSONArray upProcessVoDetailColoums) {
        this.upProcessVoDetailColoums = upProcessVoDetailColoums;
    }

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
    
}
