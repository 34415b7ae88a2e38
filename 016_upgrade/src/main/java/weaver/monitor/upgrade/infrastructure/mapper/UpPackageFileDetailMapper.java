package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;
import java.util.Map;

import weaver.monitor.upgrade.domain.UpPackageFileDetail;

/**
 * 升级包服务明细表 up_package_file_detail
 */
public class UpPackageFileDetailMapper {

    /**
     * 升级包中某服务的明细，没有记录时返回空明细
     */
    public UpPackageFileDetail getInEm(String pgCode, String serverName) {
        UpPackageFileDetail detail = new UpPackageFileDetail();
        detail.setPgCode(pgCode);
        detail.setServerName(serverName);
        List<Map<String, Object>> rows = UpMapperSupport.jdbc().queryForList(
                "select jar_list, del_his from up_package_file_detail where pg_code = ? and server_name = ?", pgCode, serverName);
        if (!rows.isEmpty()) {
            detail.setJarList(UpMapperSupport.list(rows.get(0), "jar_list"));
            detail.setDelHis(UpMapperSupport.list(rows.get(0), "del_his"));
        }
        return detail;
    }
}
