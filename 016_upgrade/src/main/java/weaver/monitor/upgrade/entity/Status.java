package weaver.monitor.upgrade.entity;

/**
 * 升级任务步骤。key 存于升级任务表的 status 列，value 为步骤序号（10~16 为已修改核心文件的步骤）。
 */
public enum Status {
    UNKNOWN("", "未知步骤", 0),
    CREATE_TASK("createTask", "创建任务", 1),
    START_UPGRADE("startUpgrade", "启动升级", 2),
    UPLOAD_PACKAGE("uploadPackage", "上传升级包", 3),
    VERIFY_CHECKCODE("verifyCheckCode", "校验升级包", 4),
    SELECT_SERVERS("selectServers", "选择服务", 5),
    TRANSFER_PACKAGE("transferPackage", "传输升级包", 6),
    STOP_SERVER("stopServer", "停止服务", 7),
    CHECK_DB("checkDB", "检查数据库", 8),
    CUSTOMER_VERIFY_DB_BAK("customerVerifyDbBak", "确认数据库备份", 9),
    UNZIP_PACKAGE("unzipPackage", "解压升级包", 10),
    BAK_FILES("bakFiles", "备份文件", 11),
    BAK_DB("bakDB", "备份数据库", 12),
    OVERWRITE_FILE("overwriteFile", "覆盖文件", 13),
    EXECUTE_SQL("executeSql", "执行SQL", 14),
    RESTART_SERVER("restartServer", "重启服务", 15),
    LAST_WORK("lastWork", "收尾工作", 16),
    UPGRADE_SUCCESS("upgradeSuccess", "升级成功", 17);

    private final String key;
    private final String name;
    private final double value;

    Status(String key, String name, double value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    /**
     * 按 key 查找，找不到时返回 UNKNOWN（不返回 null）
     */
    public static Status keyOf(String key) {
        for (Status status : values()) {
            if (status != UNKNOWN && status.key.equals(key)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
