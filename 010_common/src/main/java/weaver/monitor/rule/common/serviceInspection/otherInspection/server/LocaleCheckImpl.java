/*
 * Runs the locale command once per distinct server IP and turns each output line mentioning LANG
 * into a StaticConfig row for the inspection report. First the servers are reduced to one per
 * machine IP, leaving out those of type around_server. Then each remaining host is queried through
 * ExecShellUtil. A null or empty reply, or one containing "No such file or directory", skips that
 * host without adding a row.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class LocaleCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器编码检查" ;
    }
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = new ArrayList<>();
        Set<String> ips = new HashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()){
            // The first server seen for an IP wins, and later entries with the same IP are
            // dropped, so a host that runs several services is queried only once.
            if (!serverInfo.getServertype().equals("around_server") && !ips.contains(serverInfo.getMachineInfo().getIp())){
                serverInfos.add(serverInfo);
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        for (ServerInfo serverInfo : serverInfos) {
            String cmd = " locale ";
            String mark = "locale";
            String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            if (response == null || response.isEmpty() || response.contains("No such file or directory")){
                continue;
            }else {
                List<String> list = Arrays.asList(response.split("\n"));
                //取LANG=
                for (String s : list) {
                    // This is a substring match, so a LANG= line and a LANGUAGE= line each add
                    // their own row.
                    if (s.contains("LANG")){
                        // The limit of 2 keeps any later '=' inside the value: "LANG=en_US.UTF-8"
                        // splits into "LANG" and "en_US.UTF-8", and the second part is stored.
                        String locale = s.split("=", 2)[1];
                        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),"-","-","locale",locale));
                    }
                }
            }

        }
        return resultList;
    }
}
