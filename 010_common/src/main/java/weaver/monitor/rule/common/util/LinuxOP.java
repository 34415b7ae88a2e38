/*
 * Gathers machine-side helpers for deployment: deleting packages, estimating memory demand and
 * capacity, finding free ports, and killing a process. The master monitor machine acts locally,
 * while other machines are reached by a secured HTTP post to e-monitor-robot-server at their IP,
 * whose JSON "data" field carries the answer. All memory figures are in MB. The needTotalMem
 * install property overrides both sides of the memory estimate: getServerNeedMem returns it
 * directly, and getMachineFreeMem then ignores memory already allocated.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SecurityProcessProxy;

public class LinuxOP {

    private static final Logger logger = Logger.getLogger(LinuxOP.class);

    /**
     * On the master, deletes the .war and .jar regular files directly inside destDir, not in
     * subdirectories. Individual delete failures are ignored, and a missing directory returns
     * false. Other machines do the deletion remotely and report the result as the boolean "data".
     * Any exception, including a destDir that is a file so listFiles returns null, ends in false.
     */
    public static boolean deleteJarWar(String machineId, String destDir) {
        boolean success = false;
        try {
            File file = new File(destDir);
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                if (!file.exists()) {
                    logger.warn("文件不存在！目录：{}",destDir);
                    return false;
                }
                File[] itemFiles = file.listFiles();
                for (File itemFile :itemFiles){
                    if(itemFile.isFile() && (itemFile.getName().endsWith(".war") || itemFile.getName().endsWith(".jar"))){
                        itemFile.delete();
                    }
                }
                return true;
            } else {
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("destDir", destDir);
                String response = HttpClient.doPostSecurityByIp("DELETE_JAR_WAR", "e-monitor-robot-server", ip, paramMap, 600 * 1000, 5 * 1000);
                JSONObject jsonObject = JSON.parseObject(response);
                success = jsonObject.getBoolean("data");
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at deleteJarWar of LinuxOP, cause: ",e);
        }
        return success;
    }


    /**
     * Each serverNames entry may be a comma-joined list. Per service, the heap is the task's
     * init_xmx, and 3072 MB of direct memory is added except for weaver-im (heap forced to 8192)
     * and weaver-im-leveldb (heap only). Example: init_xmx 2048 gives 5120 and records "a=5G"
     * through integer division. Info lines are added only when serverMemInfo is non-null.
     */
    public static long getServerNeedMem(List<String> serverNames, String taskId, List<String> serverMemInfo) {
        long needMem = 0;
        String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
        if (StringUtils.isNotBlank(totalMem)) {
            needMem = Long.parseLong(totalMem);
            return needMem;
        }
        for (String serverNameArrs : serverNames) {
            String[] serverNameArr = serverNameArrs.split(",");
            for (String serverName : serverNameArr) {
                Map<String, Object> serverInfo = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
                Long initXmx = (Long) serverInfo.get("init_xmx");
                if (initXmx == null && !"weaver-im".equals(serverName)) {
                    LogUtil.writeLog("checkMem", "", "服务" + serverName + "获取内存为空");
                    continue;
                }
                Long directMemory = 0L;
                if ("weaver-im".equals(serverName)) {
                    initXmx = (long) 2 * 4096;
                }else if("weaver-im-leveldb".equals(serverName)){

                }else {
                    directMemory = (long) 3 * 1024;
                }
                if (serverMemInfo != null) {
                    serverMemInfo.add(serverName + "=" + (initXmx + directMemory) / 1024 + "G");
                }
                needMem = needMem + initXmx + directMemory;
                LogUtil.writeLog("checkMem", "", "服务" + serverName + "所需内存为：" + initXmx + "M,堆外内存为：" + directMemory + "M");
            }
        }
        LogUtil.writeLog("checkMem", "", "本次分配总共所需内存为" + needMem + "M");
        return needMem;
    }

    public static long getServerNeedMem(List<String> serverNames, String taskId) {
       return getServerNeedMem(serverNames, taskId, null);
    }

    /**
     * For each machine, adds its free memory minus what this task already allocated there; canUse
     * can be negative and then lowers the total. Example: free 16384 and used 5120 give 11264. If
     * any machine's free memory cannot be read, the method returns null at once and drops the
     * partial sum.
     */
    public static Long getMachineFreeMem(List<String> machineIds, String taskId, List<String> machineFreeInfo) {
        long totalFreeMem = 0;
        for (String machineId : machineIds) {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Long freeMem = getFreeMemByMachineId(machineId);
            long usedMem = getUsedMem(machineId, taskId);

            String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
            if (StringUtils.isNotBlank(totalMem)) {
                usedMem = 0;
            }
            if (freeMem != null) {
                long canUse = freeMem - usedMem;
                totalFreeMem += canUse;
                LogUtil.writeLog("checkMem", "", "[" + machineInfoById.getIp() + "] 服务器实时剩余内存：" + freeMem + "M,已分配内存：" + usedMem + "M,剩余可用内存：" + canUse + "M");
                if (machineFreeInfo != null) {
                    machineFreeInfo.add("[" + machineInfoById.getIp() + "]" + "空闲内存为" + (freeMem / 1024) + "G,已被分配内存" + (usedMem / 1024) + "G");
                }
            }  else {
                return  null;
            }
        }
        return totalFreeMem;
    }
    public static Long getMachineFreeMem(List<String> machineIds, String taskId) {
        return getMachineFreeMem(machineIds,taskId,null);
    }

    /**
     * Each round asks every ip for its first available port at or after startPort, until all ips
     * return the same port or 1000 rounds pass. Example: A gives 8000 and B gives 8002, so the
     * next round starts at 8001. If the limit is reached, an arbitrary element of the last set is
     * returned. An empty ips list leaves the set empty, and get(0) throws.
     */
    public static int getSamePort(int startPort,List<String> ips){
        Set<Integer> tmpPortSet = new HashSet<>();
        int count = 0;
        int limitCount = 1000;
        while (tmpPortSet.size()!=1&&count<limitCount){
            tmpPortSet = new HashSet<>();
            for(String ip : ips){
                int port = getAvailablePort(ip,startPort);
                tmpPortSet.add(port);
            }
            startPort = startPort+1;
            count++;
        }
        return new ArrayList<>(tmpPortSet).get(0);
    }

    /**
     * Each search starts just after the previous port found, so the ports are increasing and
     * distinct. A failed search adds 0, and the next search then starts at 1.
     */
    public static List<Integer> getAvailablePorts(int startPort,int count,String machineId){
        List<Integer> ports = new ArrayList<>();
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        for (int i = 0 ; i < count;i++){
            int port = getAvailablePort(ip, startPort);
            ports.add(port);
            startPort = port+1;
        }
        return ports;
    }

    /**
     * Tries startPort through startPort+2000 inclusive, 2001 checks in all, and returns the first
     * port CheckUtil.portCheck passes, or 0. The "-1" undoes the increment made before the break.
     */
    public static int getAvailablePort(String ip, int startPort) {
        boolean pass = false;
        int countLimit = 2000;
        int count = 0;
        while (count<=countLimit) {
            pass = CheckUtil.portCheck(ip,startPort);
            startPort++;
            count++;
            if(pass){
                break;
            }
        }
        return pass ? (startPort-1) : 0;
    }


    /**
     * The master reads its own memory through OSHI. Other machines answer FREE_MACHINE_MEM, and a
     * null response gives null, which getMachineFreeMem treats as unknown capacity.
     */
    public static Long getFreeMemByMachineId(String machineId) {
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (isMaster) {
            return getMachineFreeMem();
        } else {
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            String response = HttpClient.doPostSecurityByIp("FREE_MACHINE_MEM", "e-monitor-robot-server", ip, new HashMap<>(), 600 * 1000, 5 * 1000);
            LogUtil.writeLog("checkMem", "", "[" + ip + "]获取内存,结果为" + response);
            if (response == null) {
                return null;
            }
            JSONObject jsonObject = JSON.parseObject(response);
            Long freeMachineMem = jsonObject.getLong("data");
            return freeMachineMem;
        }
    }

    /**
     * 计算某台机器上本任务已分配服务所占用的总内存
     */
    public static long getUsedMem(String machineId, String taskId) {
        // around_server entries count their AroundServerEnum initial memory. E10_MICRO entries
        // count init_xmx plus 3072, except weaver-im; unlike getServerNeedMem, weaver-im-leveldb
        // also gets the 3072 here. The micro-server lookup is by name only, not by task, and other
        // server types are ignored.
        List<Map<String, Object>> byMidAndTid = ServerMachineManager.getInstance().getByMidAndTid(machineId, taskId);
        long used = 0;
        if(ObjectUtils.isEmpty(byMidAndTid)){
            return used;
        }
        for (Map<String, Object> map : byMidAndTid) {
            String serverType = (String) map.get("server_type");
            String serverName = (String) map.get("server_name");
            if ("around_server".equals(serverType)) {
                Long initMemory = AroundServerEnum.getInitMemory(serverName);
                if (initMemory != null) {
                    used += initMemory;
                }
            }
            if ("E10_MICRO".equals(serverType)) {
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
                Long initXmx = (Long) micro.get("init_xmx");
                if (initXmx != null) {
                    if(!"weaver-im".equals(serverName)){
                        initXmx += 3 * 1024;
                    }
                    used += initXmx;
                } else {
                    LogUtil.writeLog("checkMem", "", "服务" + serverName + "获取内存为空");
                }
            }
        }
        return used;
    }


    /**
     * OSHI reports available bytes, and integer division turns them into MB, for example
     * 8589934592 into 8192.
     */
    public static Long getMachineFreeMem(){
        SystemInfo systemInfo = new SystemInfo();
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        return memory.getAvailable()/(1024*1024);
    }

    //开始进行杀掉pid进程
    public static boolean kill(String pid) {
        // 只接受纯数字的进程号，避免拼接出额外的命令参数
        if (pid == null || !pid.trim().matches("\\d+")) {
            return false;
        }
        Runtime rt = Runtime.getRuntime();
        Process proc=null;
        try {
            // Any line on the command's standard output, a non-zero exit code or an interrupted
            // wait makes the result false. Otherwise, including when an IOException occurs, true
            // is returned; standard error is never read.
            proc = SecurityProcessProxy.runtimeExec("kill -9 " + pid.trim());
            InputStream inputStream = proc.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            try {
                String line = br.readLine();
                int exitCode = proc.waitFor();
                if (line != null || exitCode != 0) {
                    return false;
                }
            } finally {
                br.close();
                proc.getErrorStream().close();
                proc.getOutputStream().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
