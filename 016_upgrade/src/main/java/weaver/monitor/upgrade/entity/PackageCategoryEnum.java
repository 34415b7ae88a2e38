package weaver.monitor.upgrade.entity;

/**
 * 升级包归属
 */
public enum PackageCategoryEnum {
    E10("应用升级包"),
    EMONITOR("运维平台升级包");

    private final String info;

    PackageCategoryEnum(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
