package weaver.monitor.upgrade.entity;

/**
 * 升级包类型
 */
public enum PackageTypeEnum {
    FULL("全量包"),
    PATCH("补丁包");

    private final String info;

    PackageTypeEnum(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
