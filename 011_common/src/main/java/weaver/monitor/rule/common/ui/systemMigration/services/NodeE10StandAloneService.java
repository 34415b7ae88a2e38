package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 *@description 单体单机
 *
 **/
public class NodeE10StandAloneService {
    /**
     * Resolved once from the Spring context when the class is loaded, so the context must already
     * hold a JdbcTemplate by then; all static checks share it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String query_machine_info_ip ="select count(1) as totalCount from machine_info where enable =1 and ip like '%127.0.0.1%' ";

    /**
     * E10单节点单机部署-E10服务和二开服务配置
     * 修改E10/bin/catalina.sh
     * 修改二开服务/bin/catalina.sh
     */
    public static String  modifyStandAloneConfig(){
        // The three lists drive the method: E10 servers receive the secondev URLs, while secondev
        // and intunifyauth-backserver servers receive the E10 URLs. Any list may be null, which
        // the loops below check before iterating.
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        // 修改二开服务的tomcat配置
        String e10AddressUrl = "";
        String otherAddressUrl = "";
        if(null != e10ServerList && e10ServerList.size() >0){
            for (ServerInfo e10ServerInfo : e10ServerList) {
                String url = "http://"+ e10ServerInfo.getMachineInfo().getIp()+":"+ e10ServerInfo.getServerport();
                e10AddressUrl += "," + url;
            }

        }

        if(null != secondevServerList && secondevServerList.size() >0){
            for (ServerInfo secondevServerInfo : secondevServerList) {
                String url = "http://"+ secondevServerInfo.getMachineInfo().getIp()+":"+ secondevServerInfo.getServerport();
                otherAddressUrl += "," + url;
            }
        }

        // Secondev and backserver files are only touched when at least one E10 server exists;
        // failures in this block are logged but never stop the method, unlike the E10 block
        // further down.
        if(e10AddressUrl.length() >1){
            e10AddressUrl = e10AddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给二开服务配置catalina.sh中的remote参数："+e10AddressUrl);
            if(null != secondevServerList){
                for (ServerInfo secondevServer: secondevServerList) {
                    String catalinaFilePath = secondevServer.getInstallPath() + File.separator + "bin"+ File.separator + "catalina.sh";
                    // Servers on the machine with the fixed id are edited in place; every other
                    // server gets the same edit requested from the agent at its machine IP.
                    if(secondevServer.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                        // 本机服务，直接修改配置文件
                        boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath,e10AddressUrl);
                        if(!flag){
                            SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）协助修改");
                        }else {
                            SystemMigrationLogger.info("remote处理成功:"+catalinaFilePath);
                        }
                    }else {
                        // Parameters sent to the agent's fixCatalinaShRemoteConfig action: the
                        // path of the file to edit and the comma-separated URL list to write.
                        Map<String,Object> map = new HashMap<>();
                        map.put("catalinaFilePath",catalinaFilePath);
                        map.put("url",e10AddressUrl);
                        try{
                            // The two numeric arguments evaluate to 21,600,000 and 15,000. The
                            // agent's reply is logged and parsed as JSON; any exception from the
                            // call or the parsing is caught, so the loop moves on to the next
                            // server.
                            String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",  secondevServer.getMachineInfo().getIp(), map,6 * 60 * 60 * 1000,15*1000);
                            SystemMigrationLogger.info("代理节点"+secondevServer.getIpPortServerName()+"检测结果："+respon);
                            JSONObject jsonObject = JSON.parseObject(respon);
                            // A status of "1" in the reply is treated as failure of the remote
                            // edit; any other reply, including one without a status field, is
                            // logged as received.
                            if(null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))){
                                SystemMigrationLogger.info("处理"+secondevServer.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）手动配置");
                            }else {
                                SystemMigrationLogger.info(secondevServer.getMachineInfo().getIp()+ "//" +respon);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            SystemMigrationLogger.info(secondevServer.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + ex.toString());
                        }
                    }
                }
            }

            // Same per-server flow as the secondev loop, writing the E10 URL list into each
            // backserver catalina.sh, with failures likewise only logged.
            if(null != backserverList && backserverList.size() >0){
                for (ServerInfo secondevServer: backserverList) {
                    String catalinaFilePath = secondevServer.getInstallPath() + File.separator + "bin"+ File.separator + "catalina.sh";
                    if(secondevServer.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                        // 本机服务，直接修改配置文件
                        boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath,e10AddressUrl);
                        if(!flag){
                            SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）协助修改");
                        }else {
                            SystemMigrationLogger.info("remote处理成功:"+catalinaFilePath);
                        }
                    }else {
                        Map<String,Object> map = new HashMap<>();
                        map.put("catalinaFilePath",catalinaFilePath);
                        map.put("url",e10AddressUrl);
                        try{
                            String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",  secondevServer.getMachineInfo().getIp(), map,6 * 60 * 60 * 1000,15*1000);
                            SystemMigrationLogger.info("代理节点"+secondevServer.getIpPortServerName()+"检测结果："+respon);
                            JSONObject jsonObject = JSON.parseObject(respon);
                            if(null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))){
                                SystemMigrationLogger.info("处理"+secondevServer.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）手动配置");
                            }else {
                                SystemMigrationLogger.info(secondevServer.getMachineInfo().getIp()+ "//" +respon);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            SystemMigrationLogger.info(secondevServer.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + ex.toString());
                        }
                    }
                }
            }
        }

        // 修改E10/bin/catalina.sh
        if(otherAddressUrl.length() >1){
            // Strips only the leading comma left by the accumulation loop; this block starts
            // whenever secondev servers exist, regardless of how many E10 servers there are.
            otherAddressUrl = otherAddressUrl.replaceFirst(",","");
            SystemMigrationLogger.info("开始给E10单体服务配置catalina.sh中的remote参数:"+otherAddressUrl);
            // Unlike the blocks above, the first failure here returns its message immediately,
            // leaving later E10 servers unedited.
            for (ServerInfo e10ServerInfo: e10ServerList) {
                String catalinaFilePath = e10ServerInfo.getInstallPath() + File.separator + "bin"+ File.separator + "catalina.sh";
                if(e10ServerInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    // 本机服务，直接修改配置文件
                    boolean flag = new MigrationE10Service().remoteConfigReplace(catalinaFilePath,otherAddressUrl);
                    // A successful local edit is not logged here; only the failure path returns
                    // early.
                    if(!flag){
                        SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）协助修改");
                        return "未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）协助修改";
                    }
                }else {
                    Map<String,Object> map = new HashMap<>();
                    map.put("catalinaFilePath",catalinaFilePath);
                    map.put("url",otherAddressUrl);
                    try{
                        String respon = HttpClient.doPostSecurity("fixCatalinaShRemoteConfig", "e-monitor-robot-e10",  e10ServerInfo.getMachineInfo().getIp(), map,6 * 60 * 60 * 1000,15*1000);
                        SystemMigrationLogger.info("代理节点"+e10ServerInfo.getIpPortServerName()+"检测结果："+respon);
                        JSONObject jsonObject = JSON.parseObject(respon);
                        if(null != jsonObject && null != jsonObject.getString("status") && "1".equals(jsonObject.getString("status"))){
                            SystemMigrationLogger.info("处理"+e10ServerInfo.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）手动配置");
                            // Status "1" from the remote agent aborts the whole method, with the
                            // failure text as the result.
                            return "处理"+e10ServerInfo.getMachineInfo().getIp()+",节点的"+catalinaFilePath+",remote参数失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）手动配置";
                        }else {
                            SystemMigrationLogger.info(e10ServerInfo.getMachineInfo().getIp()+ "//" +respon);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        SystemMigrationLogger.info(e10ServerInfo.getMachineInfo().getIp()+"///fixCatalinaShRemoteConfig解析代理节点返回值异常:" + ex.toString());
                        // A thrown call or an unparseable reply also ends the method, returning a
                        // generic message naming the server.
                        return "修改Tomcat配置"+e10ServerInfo.getIpPortServerName()+"异常，请联系管理员";
                    }
                }
            }
            SystemMigrationLogger.info("修改tomcat/bin/catalina.sh完成");
            // "success" is returned only when secondev servers existed and every E10 server was
            // edited. With no secondev servers the method falls through to the closing message,
            // even if the secondev step ran.
            return "success";
        }

        return "处理单体环境Tomcat中间件配置结束，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）审核配置，";
    }

    /**
     * 检查ip是否合理，如果合理修改127.0.0.1
     */
    public String changeSingleAloneIp(String targetStr){
        // Null or empty input skips every step and returns the final message asking the caller to
        // check the IP in the curl command.
        if(null != targetStr && targetStr.length() >= 1){
            // Checks for a dotted string of four numeric groups, each limited by range
            // alternatives; matches() requires the whole string to fit, so surrounding spaces
            // already fail here.
            String pat = "(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\." +
                    "(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\." +
                    "(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\." +
                    "(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})"; // 判断IP格式和范围
            Pattern p = Pattern.compile(pat);
            Matcher m = p.matcher(targetStr);
            if(!m.matches()){
                return "输入的真实IP不是一个正确的IP地址格式，请输入正确的IP";
            }

            SystemMigrationLogger.info("targetStr:"+ targetStr);
            // The target must equal, after trimming, one of the machine's inner IPs, so an address
            // not bound on this host is rejected before any file is touched. A null or empty list
            // ends with the innerIp failure message.
            List<String> list = IPUtil.getInnerIps();
            if (null != list && list.size() >= 1) {
                boolean flag = false;
                for(String str : list){
                    SystemMigrationLogger.info("innerIp:"+str);
                    if(null != str && str.trim().equals(targetStr.trim())){
                        flag = true;
                    }
                }
                if(flag == false ){
                    return "入参的真实IP不对（服务器上找不到这个IP），请核对你curl命令中的真实IP地址";
                }

                // Pre-check before backup: any E10_MICRO service without serverless, gateway or
                // weaver-im in its name that sits on a machine other than the fixed id makes the
                // method return without changes.
                List<ServerInfo> checkInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                if (null != checkInfoList) {
                    for (ServerInfo info : checkInfoList) {
                        String name = info.getServerName();
                        if("E10_MICRO".equals(info.getServertype()) && !name.contains("serverless") && !name.contains("gateway") && !name.contains("weaver-im")
                                && !"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                            return "单体单机的情况，不允许出现服务在代理节点:"+info.getIpPortServerName();
                        }
                    }
                }

                // 1、备份文件
                String dataStr = DateUtils.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
                // The 14-digit yyyyMMddHHmmss timestamp is passed to all three MigrationService
                // calls, so backup, modify and push work on the same label. Each step must return
                // exactly "success"; otherwise its message is returned and the later steps are
                // skipped.
                String bakFileRes = new MigrationService().bakupReplaceConfig(dataStr);
                if(!bakFileRes.equals("success")){
                    return bakFileRes;
                }
                // 2、修改文件
                String modifyRes = new MigrationService().changeSingleAloneIp(dataStr,targetStr);
                if(!modifyRes.equals("success")){
                    return modifyRes;
                }
                // 3、push配置
                String pushRes = new MigrationService().pushConfig(dataStr);
                if(!pushRes.equals("success")){
                    return pushRes;
                }

                // The server list is read again after the push; its qualifying E10_MICRO entries
                // on the fixed machine become the set whose middleware files are edited.
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                if (null != infoList && infoList.size() >= 1) {
                    List<ServerInfo> needBakServerInfoList = new ArrayList<>();
                    for (ServerInfo info : infoList) {
                        String type = info.getServertype();
                        String name = info.getServerName();
                        // Only E10_MICRO services are checked, and names containing serverless,
                        // gateway or weaver-im are excluded. One such service on another machine
                        // aborts with a message before any middleware file is touched. The same
                        // check also runs before backup, modify and push.
                        if(type.equals("E10_MICRO") && !name.contains("serverless") && !name.contains("gateway") && !name.contains("weaver-im")){
                            if( !"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
                                return "单体单机的情况，不允许出现服务在代理节点:"+info.getIpPortServerName();
                            }else {
                                needBakServerInfoList.add(info);
                            }
                        }
                    }
                    if(null != needBakServerInfoList && needBakServerInfoList.size() >= 1){
                        // Tracks domain.xml paths already handled. That path depends only on the
                        // parent of the install path and not on the server name, so servers
                        // sharing a parent would otherwise repeat the replacement.
                        Set<String> processedApusicFiles = new HashSet<>();
                        for (ServerInfo serverInfo :  needBakServerInfoList){
                            String configPath = "";
                            // The config file depends on the middleware type reported by
                            // PlatformConfigHelper: catalina.sh under the install path, or, for
                            // the other three types, a file under a middleware directory beside
                            // the install path. When none matches, configPath stays empty and the
                            // server is skipped with a log entry.
                            if (PlatformConfigHelper.isServicesTomcat()) {
                                configPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                            } else if (PlatformConfigHelper.isServicesTongWeb()) {
                                String midRoot = new File(serverInfo.getInstallPath()).getParent();
                                configPath = midRoot + File.separator + "middleware" + File.separator + "domains" + File.separator + serverInfo.getServerName() + File.separator + "bin" + File.separator + "external.vmoptions";
                            } else if (PlatformConfigHelper.isServicesTongWeb8()) {
                                String midRoot = new File(serverInfo.getInstallPath()).getParent();
                                configPath = midRoot + File.separator + "middleware" + File.separator + "domains" + File.separator + serverInfo.getServerName() + File.separator + "conf" + File.separator + "tongweb.xml";
                            } else if (PlatformConfigHelper.isServicesAasV10()) {
                                String midRoot = new File(serverInfo.getInstallPath()).getParent();
                                configPath = midRoot + File.separator + "middleware" + File.separator + "aas" + File.separator + "domains" + File.separator + "mydomain" + File.separator + "config" + File.separator + "domain.xml";
                                if (processedApusicFiles.contains(configPath)) {
                                    SystemMigrationLogger.info("金蝶V10 domain.xml已处理过，跳过：" + configPath + "//msg:" + serverInfo.getIpPortServerName());
                                    continue;
                                }
                                processedApusicFiles.add(configPath);
                            }
                            if (null != configPath && !configPath.isEmpty()) {
                                SystemMigrationLogger.info("中间件配置文件：" + configPath + "//msg:" + serverInfo.getIpPortServerName());
                                File configFile = new File(configPath);
                                // A missing file ends the method at once; files of earlier servers
                                // in the loop have already been rewritten by then.
                                if(!configFile.isFile()){
                                    return "找不到"+configPath+",替换127.0.0.1失败";
                                }else{
                                    boolean catalinaShRepFlag = NacosBakProperties.replaceFileStr(configPath, "127.0.0.1",targetStr);
                                    if(!catalinaShRepFlag){
                                        SystemMigrationLogger.info("替换127失败:"+configPath);
                                        return "替换127失败:"+configPath;
                                    }
                                }
                            } else {
                                SystemMigrationLogger.info("当前中间件类型暂不支持替换127配置，跳过：" + serverInfo.getIpPortServerName());
                            }
                        }
                        // Exactly one nginx and exactly one elasticsearch server are required;
                        // zero or several of either returns a failure message, although the
                        // middleware files above have already been changed.
                        List<ServerInfo>nginxInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
                        List<ServerInfo>esInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
                        if(null != nginxInfoList && nginxInfoList.size() == 1){
                            if(null != esInfoList && esInfoList.size() == 1){
                                String nginxPath = nginxInfoList.get(0).getInstallPath()+File.separator+"conf.d";
                                String esPath = esInfoList.get(0).getInstallPath()+File.separator+"config"+File.separator+"elasticsearch.yaml";
                                File ngConfDir = new File(nginxPath);
                                // Each regular file directly in conf.d is rewritten;
                                // subdirectories are not entered, and the results of these
                                // replacements are ignored. The elasticsearch file is optional: if
                                // it is absent, the method still reports completion.
                                if(ngConfDir.exists() && ngConfDir.isDirectory()){
                                    File[] files = ngConfDir.listFiles();
                                    for(File file: files){
                                        if(file.isFile()){
                                            NacosBakProperties.replaceFileStr(file.getAbsolutePath(), "127.0.0.1",targetStr);
                                        }
                                    }
                                    File esFile = new File(esPath);
                                    if(esFile.exists() && esFile.isFile()){
                                        NacosBakProperties.replaceFileStr(esFile.getAbsolutePath(), "127.0.0.1",targetStr);
                                    }
                                    return "127.0.0.1变更成具体IP完成";
                                }
                                return "找不到nginx配置文件夹："+nginxPath;
                            }
                            return "替换elasticsearch配置文件中的127失败，找不到elasticsearch信息，或者es数量异常";
                        }
                        return "替换nginx配置文件中的127失败，找不到nginx信息，或者nginx数量异常";
                    }
                    // Reached when no qualifying E10_MICRO service lives on the fixed machine, so
                    // nothing was eligible for editing.
                    return "变更服务中间件配置中127信息失败，获取不到服务信息。";
                }
                return "变更服务中间件配置中127信息失败，获取不到合适的ServerInfo信息。";
            }
            return "获取innerIp失败，请联系管理员";
        }
        return "入参的真实IP不对，请核对你curl命令中的真实IP地址，以及是否少copy了东西";
    }

    /**
     *  返回true表示可能是单体单机，false表示不可能是单体单机
     */
    public static boolean checkQuickSingleAlone() throws Exception{

        // A recorded flag overrides every other signal: once the rewrite has been recorded, this
        // returns false even if loopback addresses remain.
        if(checkModifyQuickSingleFlag()){
            SystemMigrationLogger.info("以前可能是单体单机，但是已经走过修改文档了。");
            return false;
        }

        // The count comes back as one row whose totalCount value is parsed through toString; any
        // positive count returns true without consulting NacosUtil.
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_machine_info_ip);
        SystemMigrationLogger.info("mapList:"+mapList.size());
        if(null != mapList && mapList.size() > 0) {
            SystemMigrationLogger.info("mapList.get(0):"+mapList.get(0).toString());
            if(Integer.parseInt(mapList.get(0).get("totalCount").toString()) > 0){
                return true;
            }
        }

        String hostIp = NacosUtil.getSingleConfigByDataId("weaver.properties","weaver.deploy.server.host");
        String mongoIp = NacosUtil.getSingleConfigByDataId("weaver.properties","spring.rabbitmq.host");
        String domainIp = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.dataMap[operation.domain]");
        SystemMigrationLogger.info("hostIp:"+hostIp+ "//mongoIp:"+mongoIp+ "//domainIp:"+domainIp);
        if(null != mongoIp && mongoIp.contains("127.0.0.1")){
            // rabbitmq地址是127，直接判定为快速单机
            return true;
        }else if(null != domainIp && domainIp.contains("127.0.0.1") && null != hostIp && hostIp.contains("127.0.0.1")){
            // 域名和部署主机地址都是127，也算快速单机
            return true;
        }
        return false;
    }

    /**
     *  返回true表示已经修改了文档，不需要进行后续处理。false表示没有修改过文档，需要添加后续处理。
     */
    public static boolean checkModifyQuickSingleFlag(){
        try {
            // The flag lives in manualEnv.properties under the external config path; a missing
            // file, a missing key, or any value other than the exact lowercase string "true"
            // yields false.
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
               return false;
            }
            Properties properties = PropUtil.getProperties(manualEnvFile);
            if(!properties.containsKey("changeQuickFlag")){
                return false;
            }
            String aroundFlag = properties.getProperty("changeQuickFlag");
            SystemMigrationLogger.info("changeQuickFlag:"+aroundFlag);
            if(!aroundFlag.equals("true") ){
                return false;
            }
            return true;
        }catch (Exception e){
            SystemMigrationLogger.info("changeQuickFlag检查异常:"+e.toString());
            e.printStackTrace();
            return false;
        }
    }


}
