/*
 * Gives singleton access to the monitor's key-value system settings, stored through a MyBatis-Plus
 * mapper, and handles a change of the local machine's IP. Settings are read by name and written
 * with update-or-insert; their keys come from the MonitorSettingsName constants. setLocalIp first
 * saves the new IP as a setting. Only when that IP differs from the stored machine IP does it go
 * on to update the machine record, reset the machine cache, refresh the agent record and rewrite
 * IP values in database tables and configuration files. The mapper and JdbcTemplate are taken from
 * the Spring context once, when the instance is first created.
 */
package weaver.monitor.manager;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;
import weaver.monitor.rule.common.mapper.MonitorSystemSettingsMapper;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 监控系统设置
 */
public class MonitorSettingManager {
    private static final Logger logger = Logger.getLogger(MonitorSettingManager.class);

    private MonitorSystemSettingsMapper mapper;
    private JdbcTemplate jdbcTemplate;


    /**
     * The Spring context must be ready on the first getInstance call, because both beans are
     * fetched here.
     */
    private MonitorSettingManager(){
        mapper = SpringContextUtil.getBean(MonitorSystemSettingsMapper.class);
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Holder idiom: the JVM creates the instance lazily, exactly once, on first access to this
     * nested class.
     */
    private static class MonitorSettingManagerHolder{
        private static final MonitorSettingManager MONITORSETTINGMANAGER = new MonitorSettingManager();
    }

    public static MonitorSettingManager getInstance(){
        return MonitorSettingManagerHolder.MONITORSETTINGMANAGER;
    }

    /**
     * 获取配置
     * @param setName
     * @return
     */
    public String getSetting(String setName){
        // Unlike the enum overload, query exceptions propagate to the caller; a missing row gives
        // null.
        MonitorSystemSettings monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>()
                .eq(MonitorSystemSettings::getSetName, setName));
        if(monitorSystemSettings == null) return null;
        return monitorSystemSettings.getSetValue();
    }

    /**
     * 获取配置
     * @param setName
     * @return
     */
    public String getSetting(MonitorSettingsName setName){
        MonitorSystemSettings monitorSystemSettings = null;
        // Any query failure is treated the same as a missing setting and yields null.
        try {
            monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>()
                    .eq(MonitorSystemSettings::getSetName, setName.getSettingName()));
        } catch (Exception e) {
            // 查询失败时按未配置处理
        }

        if(monitorSystemSettings == null) return null;
        return monitorSystemSettings.getSetValue();
    }

    /**
     * 获取配置
     * @param setName
     * @return
     */
    public String getSetting(MonitorSettingsName setName,String defaultValue){
        // Null from a missing row or from a failed query yields the default; for example,
        // getSetting(H2_CONSOLE_ENABLE, "false") returns "false" when no row exists. An empty
        // stored value is returned unchanged.
        String realValue = getSetting(setName);
        return realValue == null?defaultValue:realValue;
    }

    /**
     * 设置本机ip，ip发生变化时同步更新服务器信息、agent信息以及相关表数据和配置文件
     * @param setIp
     * @return
     */
    public boolean setLocalIp(String setIp,boolean allow127) {
        // The IP is normalized before it is stored and compared, so the setting and the machine
        // record hold the same form.
        setIp = IPUtil.formatIpWithUrl(setIp);
        // The setting is saved first; if that fails, false is returned and nothing else is
        // changed.
        boolean status = setSetting(MonitorSettingsName.IP_BEEN_SET,setIp);
        logger.info("修改本地ip,日志设置表{}",status);
        if(!status) return status;
        MachineInfo localMachineInfo = MachineInfoManager.getInstance().getLocalMachine();
        String oldIp = localMachineInfo.getIp();
        logger.info("修改本地ip,旧ip{}",oldIp);
        // Equal IPs stop here with true and leave tables and files untouched; the stored machine
        // IP must not be null, or this comparison throws.
        if(oldIp.equals(setIp)) {
            logger.info("修改本地ip,旧ip和新ip一致{},{}",oldIp,setIp);
            return status;
        }
        //更新服务器信息库
        localMachineInfo.setIp(setIp);
        logger.info("修改本地ip,machine_info{},{}",localMachineInfo,MachineInfoManager.getInstance().updateMachine(localMachineInfo));
        //更新本地缓存
        MachineInfoManager.getInstance().resetLocalCache();
        //更新agent信息库
        MonitorAgentManager.getInstance().setLocalAgent();

        // The method returns only the setting's save status; the results of the machine update and
        // of this step do not affect it.
        setIpOtherChange(setIp,oldIp);
        return status;
    }

    /**
     * Replaces oldIp with setIp across a fixed list of tables, empties three tables and rewrites
     * three config files. Each step catches its own errors, so one failure does not stop the rest.
     */
    public void setIpOtherChange(String setIp,String oldIp){
        String[] tableNames = ("CONCURRENT_INFO,CPU_INF,OEVENT_INFO,IO_INFO,JVM_MEM_INFO,JVM_MEM_INFO_JSTATE," +
                "LOADAVG_INFO,MEM_INFO,NET_INFO,POOL_INFO,PORT_INFO,THREAD_INFO,USER_EXP_BASE_INFO,USER_EXP_INFO," +
                "USER_INFO,WEIXINSETING,accesslog,interceptURLLOG,modify_sql_stats,weaverSqlText,serverinfos," +
                "weaverSqlText,around_server").split(",");

        for(String tableName : tableNames){
            try {
                // If the update with the upper-case column throws, the same update is retried with
                // a lower-case column; if both fail, only the first error's message is logged.
                int count = jdbcTemplate.update("update " + tableName + " set IP=? where IP=?", setIp+"",oldIp);
                logger.info("表" + tableName + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
            }catch (Exception e){
                try{
                    int count =  jdbcTemplate.update("update "+tableName+" set ip=? where ip=?", setIp+"",oldIp);
                    logger.info("表" + tableName + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
                }catch (Exception e2){
                    logger.error("表"+tableName+"数据修改错误!"+e.getMessage());
                }
            }
        }

        // These tables are emptied instead of being updated.
        String[] truncateTables = new String[]{"truncate table redis_data;","truncate table redisseting;","truncate table mysqlseting;"};
        for(String truncateTable : truncateTables){
            try {
                // The truncate statements go through update and return a count; failures are
                // printed and the loop continues.
                int count = jdbcTemplate.update(truncateTable);
                logger.info("表" + truncateTable + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }

        File[] files = new File[]{new File(RuntimeUtil.getMonitorAppConf(),"/ansible/connection_hosts"),
                new File(RuntimeUtil.getMonitorPath(),"/app/importantConfig/imConfig.txt"),
                new File(RuntimeUtil.getMonitorPath(),"/app/importantConfig/fileConfig.properties")};
        for(File file : files) {
            try{
                if(file.exists()) {
                    List<String> lines = FileUtil.readLines(file, "utf-8");
                    List<String> reasultlinse = new ArrayList<>();
                    for(String line : lines){
                        if(line.contains(oldIp)){
                            reasultlinse.add(line.replace(oldIp,setIp));
                        }else {
                            reasultlinse.add(line);
                        }
                    }
                    // The file is rewritten in full even when no line changed; missing files are
                    // skipped.
                    FileUtil.writeLines(reasultlinse,file,"utf-8");
                }
            }catch (Exception e){
                logger.error(e);
            }
        }

    }

    /**
     * 设置配置
     * @param key
     * @param value
     * @return
     */
    public boolean setSetting(MonitorSettingsName key,String value){
        // Counts first, then updates or inserts: an existing row gets its value replaced,
        // otherwise addSetting inserts a new row. The result is true only if a row was written.
        Long count = mapper.selectCount(new LambdaQueryWrapper<MonitorSystemSettings>()
                .eq(MonitorSystemSettings::getSetName, key.getSettingName()));
        if(count > 0){
            return mapper.update(new MonitorSystemSettings(key.getSettingName(),value),new LambdaUpdateWrapper<MonitorSystemSettings>()
                    .eq(MonitorSystemSettings::getSetName, key.getSettingName())) > 0;
        }else {
            return addSetting(key,value);
        }
    }

    /**
     * 新增配置
     * @param key
     * @param value
     * @return
     */
    public boolean addSetting(MonitorSettingsName key, String value){
        try {
            // Insert errors are reported as false instead of an exception.
            return mapper.insert(new MonitorSystemSettings(key.getSettingName(),value)) > 0;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * 获取全部配置
     * @return
     */
    public List<MonitorSystemSettings> getAllSettings(){
        // A null wrapper selects every row in the settings table.
        return mapper.selectList(null);
    }

    /**
     * Each constant carries the key string stored as the set name in the settings table.
     */
    public enum MonitorSettingsName {
        /**
         * ip
         */
        IP_BEEN_SET("setting-ip"),
        /**
         * h2控制台是否启用
         */
        H2_CONSOLE_ENABLE("h2.console.enable"),
        /**
         * 执行sql控制台是否启用
         */
        CMD_CONSOLE_ENABLE("cmd.console.enable"),
        /**
         * 基础数据控制台是否启用
         */
        BASE_DATA_CONSOLE_ENABLE("base.data.console.enable"),
        /**
         * 系统设置控制台是否启用
         */
        SYSTEM_SETTING_CONSOLE_ENABLE("system.setting.console.enable"),
        /**
         * 定时任务管理控制台是否启用
         */
        SCHEDULE_CONSOLE_ENABLE("schedule.console.enable"),
        /**
         * 定时任务执行日志是否开启
         */
        SCHEDULE_EXECUTION_LOG_ENABLE("schedule.execution.log.enable"),
        /**
         * console日志是否开启
         */
        CONSOLE_ENABLE("console.enable"),
        /**
         * 主机状态
         */
        HOST_STATUS("hoststatus"),
        /**
         * 主机列表
         */
        HOST_LIST("hostList"),
        NETWORK_OPEN("networkOpen"),
        /**
         * 全局e10 版本
         */
        E10_VERSION("e10Version"),
        /**
         * batchStart最大num数量
         */
        START_BATCH_MAX_NUM("start.batch.maxNum"),
        /**
         * 重置密码
         */
        MONITOR_RESET_PASS("monitor.resetPass"),
        /**
         * 加密密钥
         */
        MONITOR_AES_KEY("monitor.aes.key"),
        YUNQIAO("warn.yunqiao.key");

        /**
         * The stored key used by getSetting, setSetting and addSetting.
         */
        String settingName;

        MonitorSettingsName(String name) {
            this.settingName = name;
        }

        public String getSettingName(){
            return this.settingName;
        }

    }
}
