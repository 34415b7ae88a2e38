/*
 * Reads the version column of ec_version from the database behind the security-framework service
 * and caches it in a static field that every instance shares. getVersion rereads the database when
 * the lastUpdateCacheTime system setting is "1" or when the last attempt is more than an hour old.
 * getE10Version calls getVersion on installed systems and queries directly if the cache is still
 * empty. getSecurityServer chooses the server whose id the query runs against.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.util.List;

import org.springframework.util.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.response.HomePageResp;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class DashBoardService {
    /**
     * Millisecond timestamp of the last query attempt; 0 means no attempt yet, so the first
     * getVersion call always reads the database.
     */
    public static long lastUpdateCacheTime = 0;
    private static String version = null;
    public String getVersion(){
        long now = System.currentTimeMillis();
        String lastUpdateCache = SystemSetting.getProperty("lastUpdateCacheTime");
        // The setting "1" forces a refresh and is then reset to "0". Because lastUpdateCacheTime
        // now equals now, the hourly check below does not query a second time in the same call.
        if("1".equals(lastUpdateCache)) {
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select version from ec_version");
                while (dbUtils.next()) {
                    // If several rows come back, the last row read becomes the cached version.
                    version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
            }finally {
                // Stamped in finally, so a failed query also counts as an attempt; later calls
                // within the hour return the cached value without querying again.
                lastUpdateCacheTime = now;
            }
            //恢复默认
            SystemSetting.setProperty("lastUpdateCacheTime", "0");
        }
        // 1000 * 60 * 60 is 3,600,000 ms: a cache stamped at 10:00:00 is reread by the first call
        // after 11:00:00.
        if (lastUpdateCacheTime == 0 || now-lastUpdateCacheTime > 1000 * 60 * 60 ){
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select version from ec_version");
                while (dbUtils.next()) {
                    version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
            }finally {
                lastUpdateCacheTime = now;
            }
        }

        return version;
    }
    private ServerInfo getSecurityServer(){
        ServerInfo serverInfo=null;
        try {
            String real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
            LogUtil.writeLog("getSecurityServer", "", "real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);
            LogUtil.writeLog("getSecurityServer", "", "securityInfoList:" + securityInfoList);
            if(null != securityInfoList && securityInfoList.size() > 0){
                for(ServerInfo securityInfo:securityInfoList){
                    // The first server with status 6 is preferred; if none has it, the first entry
                    // in the list is used.
                    if(securityInfo.getServerstatus() != null && 6 == securityInfo.getServerstatus()){
                        serverInfo = securityInfo;
                        break;
                    }
                }
                if(null == serverInfo){
                    serverInfo = securityInfoList.get(0);
                }
            }else{
                throw new RuntimeException("错误!,数据库中获取不到安全服务信息");
            }
        }catch (Exception e){
            // Every failure, including the empty-list throw above, ends as the same
            // RuntimeException; the service name is resolved again here only to be logged.
            LogUtil.writeLog("getSecurityServer", "","MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER):"+MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service"));
            throw new RuntimeException("错误!,数据库中获取不到安全服务信息");
        }
        return serverInfo;
    }

    public HomePageResp getE10Version() {
        //已安装的客户，获取技术框架版本号
        if(-1 != ServiceUtil.getInstallStatus()){
            //获取版本号
            getVersion();
        }

        String versionNow = version;
        // This covers an uninstalled system (install status -1), where getVersion was skipped, and
        // a query that found no rows. This path leaves lastUpdateCacheTime unchanged.
        if (StringUtils.isEmpty(version)) {
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select version from ec_version");
                while (dbUtils.next()) {
                    version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
            }
            versionNow = version;
        }

        return HomePageResp.builder()
                .version(versionNow)
                .build();
    }
}
