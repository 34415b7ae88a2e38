/*
 * Reads an old-to-new IP mapping from ChangeIp.properties in today's yyyyMMdd folder under the
 * migration directory, then applies it to the database, to service config files on this machine
 * and on remote machines, to /etc/hosts files and to the connection_hosts inventory.
 * getChangeIpMap parses and checks that file, and each entry point stores its result in the shared
 * static changeIpMap, which the other methods then read. Every public method returns "success" or
 * an error text, and that error text is also left in the static showErrorMsg.
 * validateChangeIpMapping is a read-only precheck against machine_info and SSH logins, while
 * changeIpMasterNodeIp, mulityModifyServerConfig and executeChangeIp make the changes, and all of
 * them use updateDbIps for the database part. A successful getChangeIpMap turns the file's switch
 * off, so a second entry point later in the same run finds switch false and stops unless the file
 * is set back.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.BaseConfigModifyService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 主节点变更IP服务类
 */
public class SingleMulityChangeIpService {
    /**
     * Holds the last error text set by any method in this class. It is shared across all calls,
     * and only validateChangeIpMapping and executeChangeIp reset it to empty, and only on success.
     */
    public static String showErrorMsg = "";
    /**
     * Looked up from the Spring context once, when the class is first initialised, and then reused
     * by every database call here.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Maps each old IP (key) to its new IP (value). updateDbIps and the config-edit loops read
     * this field rather than a parameter, so an entry point must assign it first. Only a fully
     * successful mulityModifyServerConfig sets it back to null.
     */
    public static Map<String,String> changeIpMap = null;
    /**
     * Produces a 14-digit suffix down to the second for the backup table names. Two runs within
     * the same second build the same names, so the CREATE statements fail, and that failure is
     * only logged.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 变更数据库中的IP，并删除缓存数据库配置
     */
    public static String changeIpMasterNodeIp(){
        // Returns the message that getChangeIpMap left in showErrorMsg when the mapping cannot be
        // read, and in that case no table is touched.
        changeIpMap = getChangeIpMap();
        if(changeIpMap == null){
            return showErrorMsg;
        }
        return updateDbIps();
    }

    /**
     * Requires changeIpMap to be set, which both callers do before calling here. Returns "success"
     * or the text of the last failed update. The table deletes run whatever the update outcome.
     */
    private static String updateDbIps(){
        String sqlCheckIp = "select ip from machine_info ";

        // An empty machine_info is treated as a hard stop: nothing is backed up, updated or
        // deleted.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sqlCheckIp);
        if(list!=null &&list.size()>=1){
            // Each source table is copied with CREATE TABLE AS SELECT before anything is changed.
            // If any copy fails, for example because the table already exists, the remaining
            // copies in this block are skipped and the IP update still goes ahead.
            try {
                //备份表如果存在新建备份表会报错
                String endPrefix = sdf.format(new Date());
                jdbcTemplate.execute("create table machine_info_changeIpBakup_"+endPrefix+"  as select * from machine_info");
                jdbcTemplate.execute("create table around_server_changeIpBakup_"+endPrefix+" as select * from around_server");
                jdbcTemplate.execute("create table monitoragent_changeIpBakup_"+endPrefix+" as select * from monitoragent");
                jdbcTemplate.execute("create table connection_db_changeIpBakup_"+endPrefix+" as select * from connection_db");
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("备份失败,不影响主体逻辑运行："+e.toString()+"SingleMulityChangeIpService.changeIpMasterNodeIp");
            }
        }else {
            SystemMigrationLogger.err("数据库中没有机器信息","SingleMulityChangeIpService.changeIpMasterNodeIp");
            showErrorMsg = "数据库中没有机器信息";
            return showErrorMsg;
        }

        String sql = "update machine_info set ip = ? where ip = ?";
        String sql2 = "update around_server set ip = ? where ip = ?";
        String sql3 = "update monitoragent set ip = ? where ip = ?";
        String sql4 = "update connection_db set ip = ? where ip = ?";
        String updateErr = null;
        // For each pair, the four tables are updated in a fixed order, one statement at a time,
        // with no transaction in this code. For example, with a mapping A→B, every row whose ip
        // equals A becomes B. If one statement throws, the later tables for that pair are skipped,
        // but the other pairs are still processed. updateErr keeps only the most recent failure.
        for(String key:changeIpMap.keySet()){
            try {
                jdbcTemplate.update(sql,changeIpMap.get(key),key);
                SystemMigrationLogger.info("变更IP成功："+sql+changeIpMap.get(key)+"////"+key);
                jdbcTemplate.update(sql2,changeIpMap.get(key),key);
                SystemMigrationLogger.info("变更IP成功："+sql2+changeIpMap.get(key)+"////"+key);
                jdbcTemplate.update(sql3,changeIpMap.get(key),key);
                SystemMigrationLogger.info("变更IP成功："+sql3+changeIpMap.get(key)+"////"+key);
                jdbcTemplate.update(sql4,changeIpMap.get(key),key);
                SystemMigrationLogger.info("变更IP成功："+sql4+changeIpMap.get(key)+"////"+key);
            }catch (Exception e){
                e.printStackTrace();
                showErrorMsg = "变更IP失败："+e.toString();
                updateErr = showErrorMsg;
                SystemMigrationLogger.info("SingleMulityChangeIpService.changeIpMasterNodeIp"+"变更IP失败："+e.toString());
            }
        }

        //删除server_info_databases和dbsetting表中的数据
        String deleteSql = "delete from server_info_databases ";
        String deleteSql2 = "delete from dbsetting ";
        // dbsetting is cleared before server_info_databases. If the first delete throws, the
        // second is not attempted, and the delete failure is only logged.
        try {
            jdbcTemplate.execute(deleteSql2);
            SystemMigrationLogger.info("删除dbsetting成功："+deleteSql2);
            jdbcTemplate.execute(deleteSql);
            SystemMigrationLogger.info("删除server_info_databases成功："+deleteSql);

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.err("删除server_info_databases,dbsetting失败："+e.toString(),"SingleMulityChangeIpService.changeIpMasterNodeIp");
        }

        // Any update failure becomes the return value even though the deletes may have succeeded.
        // A delete failure alone still returns "success".
        if(updateErr != null){
            return updateErr;
        }
        return "success";

    }


    /**
     * 处理各个代理节点上中的IP信息
     */
    public static String mulityModifyServerConfig(){
        // This null check must come first because the remote branch below builds its request from
        // the map.
        changeIpMap = getChangeIpMap();
        if(changeIpMap == null){
            showErrorMsg = "变更IP失败：未获取到IP变更信息";
            return showErrorMsg;
        }

        // Runs a reachability check before any file is edited, so a failure here leaves every node
        // unchanged.
        if(!EnvCheck.checkRobotStatus()){
            SystemMigrationLogger.info("代理节点联通性检测不通过，请参考手册是否修改并重启了代理节点服务 https://manual.example/s/changeip");
            showErrorMsg = "代理节点联通性检测不通过，请检查机器列表是否正确，检查代理节点是否配置好参数，手册链接: https://manual.example/s/changeip";
            return showErrorMsg;
        }

        SystemMigrationLogger.info("开始处理各个代理节点相关IP，处理config-center,catalina.sh,conf.d");

        // Among the services listed here, only five server names are processed. Services are
        // handled in list order, and an error returns at once, so services handled earlier keep
        // their edits.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if(infoList == null || infoList.size() < 1){
            SystemMigrationLogger.info("ServerInfo中获取不到信息" );
            showErrorMsg = "ServerInfo中获取不到信息";

            return showErrorMsg;
        }
        for(ServerInfo serverInfo:infoList){
            String serverName = serverInfo.getServerName();
            // Exact, case-sensitive name match. Any other service is skipped without logging.
            if(!(serverName.equals("E10") || serverName.equals("weaver-im") || serverName.equals("weaver-secondev-service") || serverName.equals("weaver-intunifyauth-backserver") || serverName.equals("nginx"))){
                continue;
            }
            // The IP of the machine hosting this service. In the remote branch, the HTTP request
            // is sent to this IP.
            String ip = serverInfo.getMachineInfo().getIp();//代理节点地址

            SystemMigrationLogger.info("开始修改配置文件："+serverName );
            //config-center路径
            String configCenterPath = serverInfo.getInstallPath()+ File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"weaver"+File.separator+"config"+File.separator+"config-center";

            //启动文件
            String catalinaPath = serverInfo.getInstallPath()+File.separator+"bin"+File.separator+"catalina.sh";
            // The Windows start script replaces catalina.sh. The directory-based paths are built
            // the same way on both systems.
            if(SystemUtils.IS_OS_WINDOWS){
                catalinaPath = serverInfo.getInstallPath()+File.separator+"bin"+File.separator+"catalina.bat";
            }

            //nginx启动conf.d路径,可能为空文件
            String nginxPath = serverInfo.getInstallPath()+File.separator+"conf.d";


            //判断是否是master，直接修改
            if(serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                // This branch runs when the machine id equals the fixed id that checkRobotStatus
                // also uses to look up masterIp, and it edits files directly on the local
                // filesystem. E10 gets its config-center directory and start script, weaver-im
                // gets config-center and config/etc, weaver-secondev-service gets config-center
                // and the start script, weaver-intunifyauth-backserver gets only the start script,
                // and nginx gets conf.d. The first result that is not "success" ends the whole
                // method.
                if(serverName.equals("E10")){
                    String res = masterChangeServerConfigIp(configCenterPath,changeIpMap);
                    SystemMigrationLogger.info( serverName + "修改配置文件结果："+res);
                    if(!res.equals("success")){
                        return res;
                    }

                    res = masterChangeServerFileIp(catalinaPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }
                }else if(serverName.equals("weaver-im")){
                    //处理config-center,cube路径
                    String res = masterChangeServerConfigIp(configCenterPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                    //cube路径
                    String configEtc = serverInfo.getInstallPath()+File.separator+"config"+File.separator+"etc";
                    res = masterChangeServerConfigIp(configEtc,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                }else if(serverName.equals("weaver-secondev-service")){
                    //处理config-center
                    String res = masterChangeServerConfigIp(configCenterPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                    //处理catalina.sh
                    res = masterChangeServerFileIp(catalinaPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                }else if(serverName.equals("weaver-intunifyauth-backserver")){
                    //处理catalina.sh
                    String res = masterChangeServerFileIp(catalinaPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                }else if(serverName.equals("nginx")){
                    //nginx启动conf.d路径,可能为空文件
                    String res = masterChangeServerConfigIp(nginxPath,changeIpMap);
                    if(!res.equals("success")){
                        return res;
                    }

                }
                // Reached only when every edit for this service returned "success".
                SystemMigrationLogger.info( serverName + "修改配置文件成功");

            }else {
                //调用远程代理机器进行修改
                Map<String,Object> map = new HashMap<>();
                // The remote node receives the install path, service name and its own IP, so it
                // can find the same files on its side.
                map.put("installPath",serverInfo.getInstallPath());
                map.put("serverName",serverName);
                map.put("ip",ip);
                //IP映射拼接为 源IP:目标IP 并以逗号分隔
                String str = "";
                // Serialises the mapping as "source:target" pairs separated by commas. For
                // example, {A→B, C→D} first builds ",A:B,C:D", and then the leading comma is
                // removed to give "A:B,C:D". Pair order follows the HashMap's order.
                for(String key:changeIpMap.keySet()){
                    str=str+","+key+":"+changeIpMap.get(key);
                }
                // The leading comma is removed only when at least one pair was appended. For an
                // empty map, str stays "".
                if(str.length()>1){
                    str = str.replaceFirst(",","");
                }
                map.put("changeIpMap",str);

                try {
                    String respon = HttpClient.doPostSecurity("changeServerIPRobot", "e-monitor-robot-e10", ip,map,21600000,15000);

                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Only a status of "1" counts as success. The nested branches handle a missing
                    // response, a missing status, "0" and any other value in the same way: log it,
                    // store it and return. The loop then stops, so later services are not
                    // processed.
                    if(null==jsonObject || null==jsonObject.getString("status") || ! "1".equals(jsonObject.getString("status"))){
                        if(null==jsonObject || null==jsonObject.getString("status") || "0".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("修改失败：" + respon);
                            showErrorMsg = "修改失败：" + respon;
                            return showErrorMsg;
                        }else {
                            SystemMigrationLogger.info("修改失败：" + respon);
                            showErrorMsg = "修改失败："+respon;
                            return showErrorMsg;
                        }
                    }else{
                        SystemMigrationLogger.info("修改成功："+respon);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("修改失败：" + e.toString());
                    showErrorMsg = "修改失败：" + e.toString();
                    return showErrorMsg;
                }

            }

        }

        // The shared mapping is cleared only on this full-success path. Every early return leaves
        // changeIpMap set.
        changeIpMap = null;

        return "success";

    }


    /**
     * 检测代理节点联通性，可以访问
     */
    public static String checkRobotStatus(){
        // Checks each enabled machine except the master by posting the master's IP to it. The
        // first machine whose check fails ends the scan with a message naming that machine. An
        // empty or null machine list returns "success" without sending any request.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        String masterIp = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();

        if(null!=machineInfos && machineInfos.size()>0){
            for(MachineInfo info : machineInfos){
                String ip= info.getIp();
                // The master is identified by machine id here, not by IP.
                if(MachineInfoManager.getInstance().isMasterMonitor(info.getId())){
                    SystemMigrationLogger.info("主节点不测试联通性");
                    continue;
                }

                Map<String, Object> params = new HashMap<>();
				params.put("masterIp", masterIp);

                String resp = HttpClient.doPostSecurity("changeIpCheckRobotStatus", "e-monitor-robot-e10", ip,params,889032704, 86400000);

                SystemMigrationLogger.info("联通性检测结果："+resp);
                // A blank response is treated as unreachable.
                if(Util.isBlank(resp)){
                    SystemMigrationLogger.info("代理节点:"+ip+"联通新检测不通过，请按手册配置代理节点e-monitor-robot信息,手册链接：https://manual.example/s/changeip");
                    return "代理节点:"+ip+"联通新检测不通过，请按手册配置代理节点e-monitor-robot信息,手册链接：https://manual.example/s/changeip";
                }

                try {
                    JSONObject json = JSON.parseObject(resp);
                    // fastjson's getString returns null for a missing key, so a response without
                    // status or msg throws here and falls into the catch below, which returns its
                    // generic failure text.
                    String status = json.getString("status").toString();
                    String message = json.getString("msg").toString();
                    SystemMigrationLogger.info("联通性检测结果："+status +"////"+message);
                    // A status of "1" falls through and the loop moves on to the next machine. Any
                    // other status returns the node's own msg.
                    if("1".equals(status)){

                    }else {
                        return ip +"节点检测不通过："+message;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("代理节点:"+ip+"联通新检测不通过，请联系李明协助");
                    return "代理节点:"+ip+"联通新检测不通过，请联系李明协助";
                }

            }

        }
        return "success";
    }



    /**
     * 获取目录下的所有文件，循环处理文件
     * @param dirPath
     * @param changeIpMap
     */
    public static String masterChangeServerConfigIp(String dirPath, Map<String,String> changeIpMap){
        // Processes only the regular files directly inside dirPath, without descending into
        // subdirectories. A missing directory or one with no entries is reported as an error, so
        // an empty conf.d stops the caller. Files are edited one at a time, and the first failure
        // returns, so files edited before it keep their changes.
        File dir = new File(dirPath);
        if(!dir.exists()){
            SystemMigrationLogger.err("目录不存在："+dirPath,"SingleMulityChangeIpService.masterChangeServerConfigIp");
            showErrorMsg = "目录不存在："+dirPath;
            return showErrorMsg;
        }
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // gets the same error as an empty directory.
        File[] files = dir.listFiles();
        if(files==null || files.length < 1){
            SystemMigrationLogger.err("目录下没有文件："+dirPath,"SingleMulityChangeIpService.masterChangeServerConfigIp");
            showErrorMsg = "目录下没有文件："+dirPath;
            return showErrorMsg;
        }

        for(File file:files){
            if(file.isFile()){
                //替换数据
                String res = masterChangeServerFileIp(file.getAbsolutePath(),changeIpMap);
                if(!res.equals("success")){
                    return res;
                }

            }else {
                // Subdirectories are logged and skipped, and do not cause a failure.
                SystemMigrationLogger.info("该路径不是文件，不进行修改："+file.getAbsolutePath());
            }
        }

        return "success";

    }


    /**
     * 单个文件修改IP，处理映射中的每一项
     * @param filePath
     * @param changeIpMap
     */
    public static String masterChangeServerFileIp(String filePath, Map<String,String> changeIpMap){
        // Applies every pair to one file through BaseConfigModifyService.replaceFileStr, one pair
        // at a time. A false result or an exception stops the loop with an error, and pairs
        // already applied stay in the file.
        try {
            String sourceStr = "";
            String targetStr = "";

            // Every pair in the map is applied to the file in turn. Because getChangeIpMap
            // returns a HashMap, the pairs follow hash order, not necessarily the order in the
            // properties file.
            for(String key:changeIpMap.keySet()){
                sourceStr = key;
                targetStr = changeIpMap.get(key);
                boolean flag = BaseConfigModifyService.replaceFileStr(filePath, sourceStr, targetStr);

                if(flag){
                    SystemMigrationLogger.info("文件修改成功："+filePath+"////"+sourceStr+"////"+targetStr);
                }else {
                    SystemMigrationLogger.err("文件修改失败："+filePath +"////"+sourceStr+"////"+targetStr,"SingleMulityChangeIpService.masterChangeServerFileIp");
                    showErrorMsg = "文件修改失败："+filePath +"////"+sourceStr+"////"+targetStr;
                    return showErrorMsg;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.err("文件修改失败："+filePath,"SingleMulityChangeIpService.masterChangeServerFileIp");
            showErrorMsg = "文件修改失败："+filePath;
            return showErrorMsg;
        }

        return "success";

    }


    /**
     * 从ChangeIp.properties文件中获取需要修改的IP地址列表
     * @return IP变更映射Map，key为原始IP，value为目标IP
     */
    public static Map<String,String> getChangeIpMap(){
        // The path uses the current day's date, so a file placed under another day's folder is
        // reported as missing.
        String dataStr=DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMdd");
        String filePath = ZipFolderService.MIGRATION_DIR + File.separator + dataStr + File.separator + "ChangeIp.properties";
        if(new File(filePath).exists() == false){
            SystemMigrationLogger.info("文件不存在："+filePath+"SingleMulityChangeIpService.getChangeIpMap");
            showErrorMsg = "文件不存在："+filePath;
            return null;
        }

        try {
            Properties properties = PropUtil.getProperties(new File(filePath));
            String switchStr = properties.getProperty("switch");
            // Only the exact text "true" enables processing, so values such as "TRUE" or "true "
            // are rejected.
            if(switchStr==null || !switchStr.equals("true")){
                showErrorMsg = "请配置正确的ChangeIp.properties文件，文件switch值为false："+filePath;
                return null;
            }

            String sourceIp = properties.getProperty("sourceIp");
            String targetIp = properties.getProperty("targetIp");
            if(sourceIp == null || targetIp == null || sourceIp.length() < 1 || targetIp.length() < 1){
                SystemMigrationLogger.info("文件sourceIp或targetIp为空："+filePath+"SingleMulityChangeIpService.getChangeIpMap");
                showErrorMsg = "文件sourceIp或targetIp为空："+filePath;
                return null;
            }

            //获取IP自定义映射关系
            if(sourceIp.contains(",") && targetIp.contains(",")){
                String sourceIps[] = sourceIp.split(",");
                String targetIps[] = targetIp.split(",");
                if(sourceIps.length != targetIps.length){
                    SystemMigrationLogger.info("文件sourceIp和targetIp长度不一致："+Arrays.toString(targetIps) +"////"+Arrays.toString(sourceIps)+"SingleMulityChangeIpService.getChangeIpMap");
                    showErrorMsg = "文件sourceIp和targetIp长度不一致："+Arrays.toString(targetIps) +"////"+Arrays.toString(sourceIps);
                    return null;
                }

                // This check matters after the comma test because split drops trailing empty
                // strings. For example, sourceIp "A," and targetIp "B," both split to length 1,
                // pass the equal-length check, and are rejected here.
                if(targetIps.length <2 || sourceIps.length <2){
                    SystemMigrationLogger.info("文件sourceIp和targetIp长度小于2："+Arrays.toString(targetIps) +"////"+Arrays.toString(sourceIps)+"SingleMulityChangeIpService.getChangeIpMap");
                    showErrorMsg = "文件sourceIp和targetIp长度小于2："+Arrays.toString(targetIps) +"////"+Arrays.toString(sourceIps);
                    return null;
                }else {
                    // Pairs by position: sourceIp=A,B with targetIp=C,D gives {A→C, B→D}. If a
                    // source IP appears twice, the later target wins.
                    Map<String,String> changeIpMap = new HashMap<>();
                    for(int i=0;i<sourceIps.length;i++){
                        changeIpMap.put(sourceIps[i],targetIps[i]);
                    }

                    //判断当前节点的IP是否在目标IP中
                    List<String> realIps = IPUtil.getInnerIps();
                    if(null != realIps && realIps.size()>=1){
                        boolean flag = false;
                        for(String ip :realIps){
                            if(!ip.contains("127.0.0.1") && targetIp.contains(ip)){
                                flag = true;
                                break;
                            }
                        }

                        if(flag){
                            //文件改为无效
                            BaseConfigModifyService.replaceFileStr(filePath, "true","false");
                            SystemMigrationLogger.info("文件解析成功："+filePath +"////"+changeIpMap);
                            return changeIpMap;
                        }else {
                            showErrorMsg = "当前节点服务器的innerIp不在targetIps中,客户提供的IP变更名单不对："+realIps +"////"+targetIp;
                            SystemMigrationLogger.info("当前节点服务器的innerIp不在targetIps中,客户提供的IP变更名单不对："+realIps +"////"+targetIp+"SingleMulityChangeIpService.getChangeIpMap");
                            return null;
                        }


                    }else {
                        SystemMigrationLogger.info("当前节点服务器的innerIp为空："+realIps+"SingleMulityChangeIpService.getChangeIpMap");
                        showErrorMsg = "当前节点服务器的innerIp为空："+realIps;
                        return null;
                    }


                }

            }else {
                showErrorMsg = "文件sourceIp和targetIp格式不正确："+sourceIp +"////"+targetIp;
                SystemMigrationLogger.info("文件sourceIp和targetIp格式不正确："+sourceIp +"////"+targetIp+"SingleMulityChangeIpService.getChangeIpMap");
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            showErrorMsg = "文件解析异常："+e.toString();
            SystemMigrationLogger.info("文件解析异常："+filePath+"SingleMulityChangeIpService.getChangeIpMap");
            return null;
        }

    }

    /**
     * 校验ChangeIp.properties文件中所有IP映射
     * @return success 表示全部通过，否则返回错误信息
     */
    public static String validateChangeIpMapping() {
        // Checks the mapping without changing anything, and the switch is left at true. Unlike
        // getChangeIpMap, it needs no comma and no minimum of two pairs, and it trims every entry.
        // Target format and SSH problems are collected and reported together, but file, count and
        // inventory errors return at once.
        List<String> errors = new ArrayList<>();

        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMdd");
        String filePath = ZipFolderService.MIGRATION_DIR + File.separator + dataStr + File.separator + "ChangeIp.properties";
        File propFile = new File(filePath);
        if (!propFile.exists()) {
            showErrorMsg = "ChangeIp.properties 文件不存在：" + filePath;
            SystemMigrationLogger.info("validateChangeIpMapping: " + showErrorMsg);
            return showErrorMsg;
        }

        // Keeps the file's order for the per-pair checks and messages. If a source IP repeats, the
        // entries collapse into one, which lowers the count compared below.
        Map<String, String> ipMap = new LinkedHashMap<>();
        try {
            Properties properties = PropUtil.getProperties(propFile);
            String switchStr = properties.getProperty("switch");
            if (switchStr == null || !switchStr.equals("true")) {
                showErrorMsg = "ChangeIp.properties 文件switch值不是true，请先配置为true后再校验：" + filePath;
                return showErrorMsg;
            }

            String sourceIp = properties.getProperty("sourceIp");
            String targetIp = properties.getProperty("targetIp");
            if (sourceIp == null || targetIp == null || sourceIp.trim().isEmpty() || targetIp.trim().isEmpty()) {
                showErrorMsg = "ChangeIp.properties 中 sourceIp 或 targetIp 为空";
                return showErrorMsg;
            }

            String[] sourceIps = sourceIp.split(",");
            String[] targetIps = targetIp.split(",");
            if (sourceIps.length != targetIps.length) {
                showErrorMsg = "ChangeIp.properties 中 sourceIp 与 targetIp 数量不一致：" + sourceIps.length + " vs " + targetIps.length;
                return showErrorMsg;
            }

            for (int i = 0; i < sourceIps.length; i++) {
                ipMap.put(sourceIps[i].trim(), targetIps[i].trim());
            }
        } catch (Exception e) {
            showErrorMsg = "解析 ChangeIp.properties 异常：" + e.toString();
            return showErrorMsg;
        }

        //校验映射数量是否与 machine_info 一致
        try {
            // The number of distinct source IPs must equal the number of enabled machines. For
            // example, 3 enabled machines with a 2-pair mapping gives the mismatch message.
            List<Map<String, Object>> machineList = jdbcTemplate.queryForList("SELECT COUNT(*) AS cnt FROM machine_info WHERE enable = '1'");
            int dbCount = ((Number) machineList.get(0).get("cnt")).intValue();
            if (ipMap.size() != dbCount) {
                showErrorMsg = "ChangeIp.properties 中IP映射数量（" + ipMap.size() + "条）与 machine_info 中启用的机器数量（" + dbCount + "台）不匹配，请确认IP映射是否完整或有多余项";
                SystemMigrationLogger.info("validateChangeIpMapping: " + showErrorMsg);
                return showErrorMsg;
            }
        } catch (Exception e) {
            showErrorMsg = "查询 machine_info 数量异常：" + e.toString();
            return showErrorMsg;
        }

        //读取 connection_hosts 中的 SSH 连接信息
        String hostsFileName = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
        Map<String, String[]> sshInfoMap = new HashMap<>();
        try {
            List<String> connLines = Files.readAllLines(Paths.get(hostsFileName));
            for (String line : connLines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) continue;
                //提取IP和SSH端口号、用户名、密码
                String[] parts = line.split("\\s+");
                if (parts.length < 1) continue;
                String ip = parts[0];
                if (!IPUtil.isIp(ip, false)) continue;

                // Defaults are used when a line has no such keys: port 22, user root and an empty
                // password. Quotes are stripped from the port and user values, and the single
                // quotes around the password are removed. If an IP appears on more than one line,
                // the later line wins.
                String port = "22";
                String user = "root";
                String password = "";
                for (String part : parts) {
                    if (part.startsWith("ansible_port=")) {
                        port = part.replace("ansible_port=", "").replace("'", "");
                    } else if (part.startsWith("ansible_user=")) {
                        user = part.replace("ansible_user=", "").replace("'", "");
                    } else if (part.startsWith("ansible_ssh_pass=")) {
                        password = StrUtil.unWrap(part.replace("ansible_ssh_pass=", ""), '\'');
                    }
                }
                sshInfoMap.put(ip, new String[]{port, user, password});
            }
        } catch (Exception e) {
            showErrorMsg = "读取 connection_hosts 异常：" + e.toString();
            return showErrorMsg;
        }

        //遍历映射校验每个目标IP
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            String sourceIp = entry.getKey();
            String targetIp = entry.getValue();

            if (IPUtil.isIp(targetIp, false) == false) {
                errors.add("目标IP格式不正确：" + sourceIp + " → " + targetIp + "，请检查是否为有效的IP地址");
                continue;
            }

            if (!sshInfoMap.containsKey(sourceIp)) {
                errors.add("源IP " + sourceIp + " 在 connection_hosts 中未找到SSH连接信息，请先配置该机器的SSH连接信息");
                continue;
            }

            String[] sshInfo = sshInfoMap.get(sourceIp);
            int port = Integer.parseInt(sshInfo[0]);
            String user = sshInfo[1];
            String pwd = sshInfo[2];

            SystemMigrationLogger.info("正在校验 " + sourceIp + " → " + targetIp + "，SSH连接信息：端口=" + port + " 用户=" + user);
            boolean connOk = XcShellUtils.checkUserAndPwd(targetIp, port, user, pwd);
            if (connOk == false) {
                errors.add("SSH连接失败：" + sourceIp + " → " + targetIp + "（端口:" + port + " 用户:" + user + "），请检查目标IP是否可达、SSH密码是否正确");
            } else {
                SystemMigrationLogger.info("SSH校验通过：" + sourceIp + " → " + targetIp);
            }
            //用完关闭连接
            XcShellUtils.close(targetIp);
        }

        // All collected problems are joined with line breaks into a single message, with the count
        // at the front.
        if (!errors.isEmpty()) {
            showErrorMsg = "ChangeIp.properties 校验不通过，共" + errors.size() + "个问题：\n" + String.join("\n", errors);
            SystemMigrationLogger.info("validateChangeIpMapping: " + showErrorMsg);
            return showErrorMsg;
        }

        SystemMigrationLogger.info("validateChangeIpMapping：ChangeIp.properties 所有IP映射校验通过");
        showErrorMsg = "";
        return "success";
    }

    /**
     * 从 ChangeIp.properties 读取 IP 映射，替换 /etc/hosts、代理节点 monitor 配置文件、connection_hosts 及数据库中的 IP。
     * @return success 表示全部变更完成，否则返回错误信息
     */
    public static String executeChangeIp() {
        // Makes every change on the Linux hosts over SSH, collects failures and continues instead
        // of stopping. The steps run in this order: each mapped machine's /etc/hosts and monitor
        // config files, the local connection_hosts, the master's /etc/hosts, and then the
        // database.
        List<String> errors = new ArrayList<>();

        // Reading the mapping turns the file's switch off, so a run that fails later in this
        // method cannot read the mapping again until the switch is set back to true.
        changeIpMap = getChangeIpMap();
        if (changeIpMap == null) {
            return showErrorMsg;
        }

        //IP会拼接进远程shell命令，先校验格式
        for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
            // Both sides of each pair must be valid IPs, because both are inserted into the sed
            // expressions below.
            if (!IPUtil.isIp(entry.getKey(), false) || !IPUtil.isIp(entry.getValue(), false)) {
                showErrorMsg = "IP格式不正确：" + entry.getKey() + "→" + entry.getValue();
                return showErrorMsg;
            }
        }

        //从 DB 读取所有启用的机器信息
        List<Map<String, Object>> machineList;
        try {
            // Only enabled machines are read, and each one's current ip must be a key in the
            // mapping or it is skipped below.
            machineList = jdbcTemplate.queryForList("SELECT id, ip, monitor_dir FROM machine_info WHERE enable = '1'");
        } catch (Exception e) {
            showErrorMsg = "查询 machine_info 失败：" + e.toString();
            return showErrorMsg;
        }

        for (Map<String, Object> machine : machineList) {
            String ip = (String) machine.get("ip");
            String monitorDir = (String) machine.get("monitor_dir");
            // Master status is looked up by the machine's old IP, before the database is updated.
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
            //只处理在IP映射中的机器
            if(changeIpMap.containsKey(ip)==false )
            {
                continue;
            }

            //SSH远程登录替换 /etc/hosts
            SystemMigrationLogger.info("开始修改 " + ip + " 的 /etc/hosts");
            for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                String sourceIp = entry.getKey();
                String targetIp = entry.getValue();
                try {
                    String hostsCmd = "sed -i 's/\\b" + sourceIp.replace(".", "\\.") + "\\b/" + targetIp + "/g' /etc/hosts";
                    XcShellUtils.doLinuxShellRemote_Root(ip, hostsCmd);
                    SystemMigrationLogger.info(ip + " /etc/hosts 替换 " + sourceIp + " → " + targetIp + " 成功");
                } catch (Exception e) {
                    errors.add(ip + " /etc/hosts 替换失败（" + sourceIp + "→" + targetIp + "）：" + e.toString());
                }
            }

            //主节点跳过 monitor 文件替换
            if (isMaster == false) {
                if (monitorDir == null || monitorDir.isEmpty()) {
                    errors.add(ip + " 的 monitor_dir 为空，无法定位配置文件路径");
                } else {
                    String robotProp = monitorDir + "/app/config/robot.properties";
                    String nettyProp = monitorDir + "/app/WEB-INF/classes/netty.properties";
                    SystemMigrationLogger.info("开始修改 " + ip + " 的配置文件");
                    for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                        String sourceIp = entry.getKey();
                        String targetIp = entry.getValue();
                        String sedCmd = "sed -i 's/\\b" + sourceIp.replace(".", "\\.") + "\\b/" + targetIp + "/g' " + robotProp + " " + nettyProp;
                        try {
                            XcShellUtils.doLinuxShellRemote(ip, sedCmd);
                            SystemMigrationLogger.info(ip + " 配置文件替换 " + sourceIp + " → " + targetIp + " 成功");
                        } catch (Exception e) {
                            errors.add(ip + " 配置文件替换失败（" + sourceIp + "→" + targetIp + "）：" + e.toString());
                        }
                    }
                }
            }
        }

        //本地替换 connection_hosts
        SystemMigrationLogger.info("开始修改 connection_hosts");
        // The local inventory is edited pair by pair. The result of replaceFileStr is not checked
        // here, so only an exception is recorded as an error.
        try {
            String hostsFilePath = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
            for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                BaseConfigModifyService.replaceFileStr(hostsFilePath, entry.getKey(), entry.getValue());
            }
            SystemMigrationLogger.info("connection_hosts 修改成功");
        } catch (Exception e) {
            errors.add("connection_hosts 修改失败：" + e.toString());
        }

        //SSH远程登录当前主节点修改 /etc/hosts
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        SystemMigrationLogger.info("开始修改主节点 " + masterIp + " 的 /etc/hosts");
        for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
            try {
                String hostsCmd = "sed -i 's/\\b" + entry.getKey().replace(".", "\\.") + "\\b/" + entry.getValue() + "/g' /etc/hosts";
                XcShellUtils.doLinuxShellRemote_Root(masterIp, hostsCmd);
            } catch (Exception e) {
                errors.add("主节点 /etc/hosts 替换失败（" + entry.getKey() + "→" + entry.getValue() + "）：" + e.toString());
            }
        }

        //更新数据库中的 IP 记录
        SystemMigrationLogger.info("开始更新数据库IP信息");
        // The database is rewritten only after every remote and local file edit, so machine_info
        // still holds the old IPs while the loop above addresses each machine. This call reuses the
        // mapping already read above.
        String dbResult = updateDbIps();
        // A database failure is added to the list like any other error rather than ending the
        // method.
        if ("success".equals(dbResult) == false) {
            errors.add("数据库IP变更失败：" + dbResult);
        } else {
            SystemMigrationLogger.info("数据库IP更新成功");
        }

        // Any error from any step makes the whole call return the combined list, although
        // successful edits from the other steps stay in place.
        if (!errors.isEmpty()) {
            showErrorMsg = "变更IP过程中出现以下问题：\n" + String.join("\n", errors);
            SystemMigrationLogger.info("executeChangeIp: " + showErrorMsg);
            return showErrorMsg;
        }

        SystemMigrationLogger.info("executeChangeIp：所有IP变更操作完成");
        showErrorMsg = "";
        return "success";
    }

}
