/*
 * Records file checksums and operation logs per install path in the secondev_file_info and
 * secondev_file_log tables, using one JdbcTemplate shared by all the static methods.
 * getMd5sumByName reads the newest stored md5sum for a path. addFileInfo uses that read to choose
 * between updating and inserting, and checkSyncFlag uses it to report whether a given checksum
 * differs from the stored one.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import com.weaver.common.distribution.genid.IdGenerator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class SecondevFileService {

    /**
     * Looked up from the Spring context once, when the class is initialised, and shared by every
     * method.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    //根据安装路径查找最新的md5sum
    public static String getMd5sumByName(String instalPath) {
         String sql = "select md5sum from secondev_file_info where install_path = ? order by create_time desc";
         List<String> list = jdbcTemplate.queryForList(sql, String.class,instalPath);
         // Ordering by create_time descending puts the newest row first; when no row matches, an
         // empty string is returned instead.
         if (list != null && list.size() > 0) {
            return String.valueOf(list.get(0));
         }
        return "";
    }
    public static void addFileInfo(String name,String installPath,String md5sum,String createTime) {
        String md5sumByName = SecondevFileService.getMd5sumByName(installPath);
       // Only a non-empty stored md5sum counts as existing, so a path whose stored md5sum is empty
       // gets a new row inserted.
       if(StringUtils.isNotEmpty(md5sumByName)){
           updateFileInfo(installPath, md5sum, createTime);
       }else{
           long id = IdGenerator.generate();
           String sql = "insert into secondev_file_info (id,name,install_path,md5sum,create_time) values (?,?,?,?,?)";
           jdbcTemplate.update(sql, id, name, installPath, md5sum, createTime);
       }
    }
    public static void updateFileInfo(String installPath, String md5sum,String createTime ){
        // Updates every row with this install_path, not only the newest one.
        String sql = "update secondev_file_info set md5sum = ?, create_time = ? where install_path = ?";
        jdbcTemplate.update(sql, md5sum, createTime ,installPath);
    }

    public static  void addFileLog(String name,String installPath,String serviceName,String serverIp,String md5sum,String op_type, String createTime) {
          long id = IdGenerator.generate();
          String sql = "insert into secondev_file_log (id,name,install_path,md5sum,service_name,server_ip,op_type,create_time) values (?,?,?,?,?,?,?,?)";
          jdbcTemplate.update(sql, id,name,installPath,md5sum,serviceName,serverIp,op_type,createTime);
    }

    public static boolean checkSyncFlag(String installPath, String md5sum) {
        String md5sumByName = getMd5sumByName(installPath);
        // Returns false only when the stored checksum equals the given one; an unrecorded path
        // yields an empty string, which differs from any non-empty md5sum, so the result is true.
        if (StringUtils.equals(md5sumByName, md5sum)) {
            return false;
        }
        return true;
    }


}
