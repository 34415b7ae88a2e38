/*
 * On Windows only, each call to process() first asks every non-master weaver-im host for its start
 * status over a secured POST and starts that server when status is 1. It then compares this JVM's
 * start time with the OS boot time. If the two are under five minutes apart, it starts every
 * master weaver-im instance. The static startIm flag lets that second step run at most once per
 * loaded class. Boot time comes from parsing the output of "net statistics workstation" in
 * getSystemBootTime.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SecurityProcessProxy;

public class ScanImRestart extends CronScheduleRuleTemplate {

    /**
     * Captured once per instance in the constructor; process() works from this list on every call.
     */
    List<ServerInfo> E10_MICRO;

    public ScanImRestart() {
        E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
    }

    /**
     * Static, so it is shared by all instances; it is set before the master restarts and never
     * reset here.
     */
    public static Boolean startIm = false;

    @Override
    public void process() {
        try {
            // On any other OS, process() does nothing.
            if (SystemUtils.IS_OS_WINDOWS) {
                for (ServerInfo serverInfo : E10_MICRO) {
                    // Non-master weaver-im instances are handled here; master instances are
                    // started only by the boot-time check below.
                    if ("weaver-im".equals(serverInfo.getServerName()) && serverInfo.getIsMasterNode().intValue() != 1) {
                        // 检查im启动时间
                        Map<String, Object> req = new HashMap<>();
                        try {
                            // The request map is empty; only the action name and target IP select
                            // what the host returns. Failures for one server, including an
                            // unparsable or missing status, are caught below so the loop
                            // continues.
                            String s = HttpClient.doPostSecurityByIp("GETSTARTTIME", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                            Map<String, Object> resmap = null;
                            try {
                                resmap = JsonUtil.toObjectMap(s);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            Integer status = (Integer) resmap.get("status");
                            // Status 1 is the only value that triggers a start; the server is
                            // identified to ServerAction by its id alone.
                            if (status.intValue() == 1) {
                                HashMap<String, Object> serverInfoMap = new HashMap<>();
                                serverInfoMap.put("id", serverInfo.getId());
                                LogUtil.writeLog("systemStartTime", "", "启动im服务" + serverInfo.getIpPortServerName());

                                ServerAction.getInstance().startServer(serverInfoMap);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                }

                RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
// 获取JVM启动时间的毫秒表示
                long startTimestamp = runtimeBean.getStartTime();
// 将时间戳转换为Date对象
                Date startDate = new Date(startTimestamp);
                // If the sentinel "Boot time not found" comes back, the parse below throws, and
                // the outer catch rethrows it wrapped.
                String systemStartTime = ScanImRestart.getSystemBootTime();

                // Expects text such as year/month/day followed by a 24-hour time; any other layout
                // in the command output also fails to parse.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date1 = sdf.parse(systemStartTime);
                //  获取两个时间之间的时间戳差值
                long diff = Math.abs(startDate.getTime() - date1.getTime());

                //  取差值的总分钟数
                long minutes = diff / (1000 * 60);

                LogUtil.writeLog("systemStartTime", "", systemStartTime);
                LogUtil.writeLog("systemStartTime", "", "分钟 " + minutes);

                // The whole gap in minutes is tested, so only a gap under five minutes passes.
                if (minutes < 5L && !startIm) {
                    // Set before starting the servers, so if a start throws, the step is still not
                    // retried on later calls.
                    startIm = true;
                    List<ServerInfo> collect = E10_MICRO.stream().filter(x -> {
                        if ("weaver-im".equals(x.getServerName()) && x.getIsMasterNode().intValue() == 1) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(collect)) {
                        for (ServerInfo serverInfo : collect) {
                            HashMap<String, Object> serverInfoMap = new HashMap<>();
                            serverInfoMap.put("id", serverInfo.getId());
                            LogUtil.writeLog("systemStartTime", "", "启动im服务" + serverInfo.getIpPortServerName());

                            ServerAction.getInstance().startServer(serverInfoMap);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Every exception, including a boot-time parse failure, reaches the caller wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the command after switching the console to code page 936 and reads the output as GBK.
     * It returns the trimmed text after the first boot-time label found, in Chinese or English, or
     * the sentinel text otherwise. The reader is closed and the process destroyed in every case.
     */
    public static String getSystemBootTime() {
        Process process = null;
        BufferedReader reader = null;

        try {
            // 执行 Windows 命令
            // chcp 936 切换到 简体中文的输出
            String command = "cmd /c chcp 936 && net statistics workstation";
            process = SecurityProcessProxy.runtimeExec(command);

            // 读取命令输出
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));

            String line;

            while ((line = reader.readLine()) != null) {
                // The Chinese label must begin the trimmed line, while the English label may
                // appear anywhere in it.
                if (line.trim().startsWith("统计数据开始于")) {
                    String s = line.split("统计数据开始于")[1].trim();
                    return s;
                } else if (line.contains("Statistics since")) {
                    String s = line.split("Statistics since")[1].trim();
                    return s;
                }
            }
            return "Boot time not found";
        } catch (Exception e) {
            e.printStackTrace();
            return "Boot time not found";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
