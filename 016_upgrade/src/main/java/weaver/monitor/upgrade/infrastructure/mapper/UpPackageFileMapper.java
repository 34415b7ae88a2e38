package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;
import java.util.Map;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.PackageTypeEnum;

/**
 * 升级包表 up_package_file
 */
public class UpPackageFileMapper {

    /**
     * 按升级包编号查询，不存在时为 null
     */
    public UpPackageFile getByPgCodeInEm(String pgCode) {
        List<Map<String, Object>> rows = UpMapperSupport.jdbc().queryForList(
                "select id, pg_code, pg_file_name, pg_full_path, decrypt_pg_full_path, lable, pg_type, root_dir, pglength, create_time, pg_status from up_package_file where pg_code = ?",
                pgCode);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        UpPackageFile pg = new UpPackageFile();
        pg.setId(UpMapperSupport.str(row, "id"));
        pg.setPgCode(UpMapperSupport.str(row, "pg_code"));
        pg.setPgFileName(UpMapperSupport.str(row, "pg_file_name"));
        pg.setPgFullPath(UpMapperSupport.str(row, "pg_full_path"));
        pg.setDecryptPgFullPath(UpMapperSupport.str(row, "decrypt_pg_full_path"));
        pg.setLable(UpMapperSupport.str(row, "lable"));
        String pgType = UpMapperSupport.str(row, "pg_type");
        if (pgType != null) {
            for (PackageTypeEnum type : PackageTypeEnum.values()) {
                if (type.name().equals(pgType)) {
                    pg.setPgType(type);
                }
            }
        }
        pg.setRootDir(UpMapperSupport.str(row, "root_dir"));
        Object length = row.get("pglength");
        pg.setPglength(length instanceof Number ? ((Number) length).longValue() : 0L);
        pg.setCreateTime(UpMapperSupport.str(row, "create_time"));
        pg.setPgStatus(UpPackageFile.PackageStatusEnum.parse(UpMapperSupport.integer(row, "pg_status")));
        return pg;
    }
}
