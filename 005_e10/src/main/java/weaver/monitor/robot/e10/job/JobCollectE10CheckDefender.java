/*
 * Runs every 30 seconds on Windows only and sends the server one map of "1"/"0" flags: one for
 * whether the firewall is on for both the Private and Public profiles, and three from the
 * Check360Process checks. Firewall state comes from getWindowsFirewallStateByPowerShell. It runs
 * Get-NetFirewallProfile through executePowerShellCommandToList and parses the CSV output. If no
 * CSV row parses, it asks again in Format-List form. A second, netsh-based route
 * (checkWindowsDefenderFirewallStatus with isProfileOn) reads all three profiles into booleans
 * held by FirewallStatus.
 */
package weaver.monitor.robot.e10.job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.rule.common.ui.util.Check360Process;

/**
 * The cron expression 0/30 in the seconds field fires at second 0 and second 30 of every minute.
 */
@AnnotationJob(jobId = "JobCollectE10CheckDefender", jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobCollectE10CheckDefender", triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON, cron = "0/30 * * * * ?")
public class JobCollectE10CheckDefender implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("collect jobCollectEcology info");
        Map<String, String> result = new HashMap<>();
        try {
            // On any other OS nothing is collected or sent in this run.
            if (SystemUtils.IS_OS_WINDOWS) {
                Map<String, String> firewallStateMap = getWindowsFirewallStateByPowerShell();
                // The Domain profile is not consulted, and a profile that stays "未知" counts as
                // off. For example, Private "开启" with Public "未知" gives "0".
                if ("开启".equals(firewallStateMap.get("Private")) && "开启".equals(firewallStateMap.get("Public"))) {
                    result.put("defender", "1");
                } else {
                    result.put("defender", "0");
                }
                // 执行360进程检测
                try {
                    if (Check360Process.is360SecurityRunning()) {
                        result.put("360Security", "1");
                    } else {
                        result.put("360Security", "0");
                    }
                    if (Check360Process.is360AntivirusRunning()) {
                        result.put("360Antivirus", "1");
                    } else {
                        result.put("360Antivirus", "0");
                    }
                    if (Check360Process.isHuorongRunning()) {
                        result.put("Huorong", "1");
                    } else {
                        result.put("Huorong", "0");
                    }
                } catch (Exception e) {
                    // 检测360进程失败时，全部置为0
                    logger.error("检测360进程时发生错误：" + e.getMessage(), e);
                    result.put("360Security", "0");
                    result.put("360Antivirus", "0");
                    result.put("Huorong", "0");
                }

                // 发送到服务器
                SendMsgProcessor.getInstance().sendDataToServer("server", "E10CheckDefenderHandler", result);
            }
        } catch (Exception e) {
            // Failures here, including any from the send, go to stderr rather than to the logger.
            System.err.println("检测防火墙状态时发生错误：" + e.getMessage());
            e.printStackTrace();
        }
    }

    private static Logger logger = LogManager.getLogger(JobCollectE10CheckDefender.class.getName());


    /**
     * 执行PowerShell命令的工具方法
     *
     * @param command PowerShell命令
     * @return 输出的非空行（已去除首尾空白），异常时附加异常信息行
     */
    private static List<String> executePowerShellCommandToList(String command) {
        // The method always returns a list, never throws for I/O or interruption, and marks a
        // failure by appending a line with the "命令执行异常" prefix that the caller skips.
        List<String> outputLines = new ArrayList<>();
        try {
            // 构建PowerShell进程（关闭执行策略限制）
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-ExecutionPolicy", "Bypass",
                    "-NoProfile",
                    "-Command", command
            );
            // Merging stderr into stdout lets one reader drain both, so PowerShell error text
            // appears as ordinary lines.
            pb.redirectErrorStream(true);
            Process process = SecurityProcessProxy.processStart(pb);

            // 读取所有行并存入集合
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String trimmedLine = line.trim();
                    if (!trimmedLine.isEmpty()) {
                        outputLines.add(trimmedLine);
                    }
                }
            }
            // Waiting happens only after the stream has ended; the exit code is not checked.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            outputLines.add("命令执行异常：" + e.getMessage());
        }
        return outputLines;
    }

    /**
     * 核心方法：通过PowerShell查询防火墙状态
     *
     * @return 防火墙状态Map（key：网络配置文件名称，value：开启/关闭/未知）
     */
    private static Map<String, String> getWindowsFirewallStateByPowerShell() {
        // Every profile starts as "未知", so a profile missing from the output keeps that value.
        Map<String, String> firewallStateMap = new HashMap<>();
        // 初始化默认值
        firewallStateMap.put("Domain", "未知");
        firewallStateMap.put("Private", "未知");
        firewallStateMap.put("Public", "未知");

        // 以CSV格式输出的PowerShell命令
        String psCsvCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | ConvertTo-Csv -NoTypeInformation";
        List<String> csvOutput = executePowerShellCommandToList(psCsvCommand);

        // 解析CSV输出
        boolean isCsvSuccess = false;
        for (String line : csvOutput) {
            // Skips the CSV header row ("Name","Enabled") and the error marker line from the
            // command helper.
            if (line.startsWith("\"Name\"") || line.contains("命令执行异常")) {
                continue;
            }
            // Quotes are stripped before splitting. For example, "Private","True" becomes Private
            // and True, which maps to "开启"; rows without exactly two fields are ignored.
            String[] parts = line.replace("\"", "").split(",");
            if (parts.length == 2) {
                String profileName = parts[0].trim();
                String enabled = parts[1].trim();
                String state = enabled.equalsIgnoreCase("True") ? "开启" :
                        enabled.equalsIgnoreCase("False") ? "关闭" : "未知";
                firewallStateMap.put(profileName, state);
                // A single parsed row is enough to skip the Format-List fallback.
                isCsvSuccess = true;
            }
        }

        // 解析失败则用Format-List方式
        if (!isCsvSuccess) {
            String psListCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | Format-List";
            List<String> listOutput = executePowerShellCommandToList(psListCommand);
            String currentProfile = null;
            for (String line : listOutput) {
                // Name lines may have any spacing before the colon, while Enabled lines must start
                // with exactly "Enabled :". For example, "Name    : Public" followed by "Enabled :
                // False" stores Public as "关闭".
                if (line.matches("Name\\s*:.*")) {
                    currentProfile = line.split(":", 2)[1].trim();
                } else if (line.startsWith("Enabled :") && currentProfile != null) {
                    String enabled = line.split(":", 2)[1].trim();
                    String state = enabled.equalsIgnoreCase("True") ? "开启" :
                            enabled.equalsIgnoreCase("False") ? "关闭" : "未知";
                    firewallStateMap.put(currentProfile, state);
                    // Clearing the current name pairs each Enabled line only with the nearest Name
                    // line above it.
                    currentProfile = null;
                }
            }
        }

        // 调试信息
        System.out.println("\n【防火墙检测调试信息】");
        // Only the CSV attempt's output is printed, to stdout.
        System.out.println("CSV命令输出：" + csvOutput);

        return firewallStateMap;
    }

    /**
     * 检查Windows Defender防火墙三个配置文件的开启状态
     *
     * @return 防火墙状态响应模型，包含各配置文件状态
     * @throws IOException          如果执行命令或读取输出时发生异常
     * @throws InterruptedException 如果等待进程结束时发生中断
     */
    public static FirewallStatus checkWindowsDefenderFirewallStatus() throws IOException, InterruptedException {
        // 执行netsh命令获取所有配置文件状态
        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "netsh advfirewall show allprofiles");
        processBuilder.redirectErrorStream(true); // 合并标准错误和标准输出
        Process process = SecurityProcessProxy.processStart(processBuilder);

        // 读取命令输出
        StringBuilder output = new StringBuilder();
        try (InputStream inputStream = process.getInputStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }

        // 等待命令执行完成
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("执行防火墙状态命令失败，退出码：" + exitCode + "，输出：" + output);
        }

        // 解析输出结果
        FirewallStatus status = new FirewallStatus();
        String outputStr = output.toString();
        // Each key is filled independently from the same full netsh text.
        status.addProfileStatus("defenderDomain", isProfileOn(outputStr, "Domain Profile"));
        status.addProfileStatus("defenderPrivate", isProfileOn(outputStr, "Private Profile"));
        status.addProfileStatus("defenderPublic", isProfileOn(outputStr, "Public Profile"));

        return status;
    }

    /**
     * 判断指定配置文件是否开启
     *
     * @param output      命令输出内容
     * @param profileName 配置文件名称
     * @return 配置文件是否开启
     */
    private static boolean isProfileOn(String output, String profileName) {
        // Only the first occurrence of the profile name is used, and the State search starts
        // there.
        int profileStart = output.indexOf(profileName);
        if (profileStart == -1) {
            return false;
        }

        // 提取配置文件段落
        String profileContent = output.substring(profileStart);
        int stateLineStart = profileContent.indexOf("State");
        if (stateLineStart == -1) {
            // Missing text counts as off rather than raising an error.
            return false;
        }

        // 提取状态行
        String stateLine = profileContent.substring(stateLineStart);
        // Only the first line from "State" onward is examined.
        stateLine = stateLine.split(System.lineSeparator())[0];

        // 判断状态是否为ON
        return stateLine.replaceAll("\\s+", "").toLowerCase().contains("on");
    }


    /**
     * 防火墙状态响应模型
     */
    static class FirewallStatus {
        /**
         * Keyed by profile name; adding a name again replaces its earlier value.
         */
        private Map<String, Boolean> profileStatus = new HashMap<>();

        public void addProfileStatus(String profileName, boolean isOn) {
            profileStatus.put(profileName, isOn);
        }

        public boolean isAllOff() {
            // Returns true when no profile is on, including when no profile was added.
            return profileStatus.values().stream().noneMatch(status -> status);
        }

        public Map<String, Boolean> getProfileStatus() {
            // Returns a copy, so changes by the caller do not reach the stored statuses.
            return new HashMap<>(profileStatus);
        }
    }
}
