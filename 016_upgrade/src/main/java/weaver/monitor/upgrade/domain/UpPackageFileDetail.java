package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 升级包中某个服务的文件明细（表 up_package_file_detail）
 */
@Data
public class UpPackageFileDetail {
    private String pgCode;
    private String serverName;
    /**
     * 升级包中的 jar
     */
    private List<String> jarList = new ArrayList<>();
    /**
     * 升级包要求删除的 jar
     */
    private List<String> delHis = new ArrayList<>();
}
