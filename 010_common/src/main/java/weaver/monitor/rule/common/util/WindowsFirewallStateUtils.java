/*
 * Reports Windows firewall profile states by running PowerShell and parsing what it prints.
 * getWindowsFirewallStateByPowerShell first parses CSV output, and only if no CSV row parsed does
 * it run a Format-List variant. Both commands go through executePowerShellCommandToList, which
 * returns trimmed, non-empty lines and turns an exception into one error line.
 * checkLocaleDefenderPublic reduces the Private and Public states to a single Boolean. isProfileOn
 * and isEarlierThanOneMinute are standalone helpers.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import weaver.monitor.util.SecurityProcessProxy;

/**
 * Windows 防火墙状态检测工具类
 */
public class  WindowsFirewallStateUtils {

    /**
     * 获取 Windows 防火墙所有配置文件的状态
     * 使用 PowerShell 命令获取，
     * 增加了对命令输出格式的兼容性处理。
     * @return 一个Map，键为配置文件类型（"Domain", "Private", "Public"），值为状态
     */
    public static Map<String, String> getWindowsFirewallStateByPowerShell() {
        // 1. 初始化结果Map
        Map<String, String> firewallStateMap = new HashMap<>();
        // Seeding all three profiles guarantees the keys exist even when both parses fail, which
        // checkLocaleDefenderPublic relies on when it calls get(...).equals.
        firewallStateMap.put("Domain", "");
        firewallStateMap.put("Private", "");
        firewallStateMap.put("Public", "");

        // --- 尝试方法1：使用 ConvertTo-Csv ---
        String psCsvCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | ConvertTo-Csv -NoTypeInformation";
        List<String> csvOutput = executePowerShellCommandToList(psCsvCommand);

        boolean isCsvSuccess = false;
        for (String line : csvOutput) {
            // 跳过表头行和命令异常行
            if (line.startsWith("\"Name\"") || line.contains("命令执行异常"))
                continue;

            // "\"Public\",\"True\"" becomes ["Public","True"]. Rows with any other field count are
            // ignored, and the name taken from the output becomes the key, so an unexpected name
            // adds a new entry.
            String[] parts = line.replace("\"", "").split(",");
            if (parts.length == 2) {
                String profileName = parts[0].trim();
                String enabled = parts[1].trim();
                String state = enabled.equalsIgnoreCase("True") ? "" :
                        enabled.equalsIgnoreCase("False") ? "" : "";
                firewallStateMap.put(profileName, state);
                isCsvSuccess = true;
            }
        }

        // --- 尝试方法2：CSV输出失败，使用 Format-List 作为备用 ---
        if (!isCsvSuccess) {
            // Runs only when not a single CSV row had exactly two fields.
            String psListCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | Format-List";
            List<String> listOutput = executePowerShellCommandToList(psListCommand);

            String currentProfile = null;
            for (String line : listOutput) {
                if (line.startsWith("Name :")) {
                    currentProfile = line.split(":", 2)[1].trim();
                } else if (line.startsWith("Enabled :") && currentProfile != null) {
                    String enabled = line.split(":", 2)[1].trim();
                    String state = enabled.equalsIgnoreCase("True") ? "" :
                            enabled.equalsIgnoreCase("False") ? "" : "";
                    firewallStateMap.put(currentProfile, state);
                    // Resetting means an Enabled line without a fresh Name line before it is
                    // ignored, rather than being credited to the previous profile.
                    currentProfile = null; // 重置，准备处理下一个Profile
                }
            }
        }
        System.out.println("");
        // Prints the CSV lines whichever parse succeeded, including the error line when the
        // command failed.
        System.out.println(""+csvOutput);
        return firewallStateMap;
    }

    /**
     * 辅助方法：检查输出字符串中是否包含指定配置文件，
     * 并检查该配置文件下 "State" 字段所在行的内容
     */
    public static boolean isProfileOn(String output, String profileName) {
        // Matches the first occurrence anywhere in the text, and a null output throws
        // NullPointerException.
        int profileStart = output.indexOf(profileName);
        if (profileStart == -1) {
            return false; // 输出中不包含该配置项
        }
        // 从 profileName 开始截取字符串，为了缩小查找范围
        String profileContent = output.substring(profileStart);
        // 查找 "State" 字段
        int stateLineStart = profileContent.indexOf("State");
        if (stateLineStart == -1) {
            return false; // 配置项中没有 State 字段
        }
        // 从 State 开始截取，直到行尾
        String stateLine = profileContent.substring(stateLineStart);
        // Splits on the platform separator, so only the rest of the line that holds "State" is
        // examined.
        stateLine = stateLine.split(System.lineSeparator())[0]; // 取第一行
        return stateLine.replaceAll("", "").toLowerCase().contains("");
    }

    /**
     * 执行 PowerShell 命令并将输出按行转为 List<String>
     */
    public static List<String> executePowerShellCommandToList(String command) {
        List<String> outputLines = new ArrayList<>();
        try {
            // Bypass and NoProfile stop the execution policy and user profile scripts from
            // affecting the command; stderr is merged so error text arrives as ordinary lines.
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-ExecutionPolicy", "Bypass", "-NoProfile", "-Command", command);
            pb.redirectErrorStream(true); // Merge stderr into stdout
            Process process = SecurityProcessProxy.processStart(pb);

            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), ""))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String trimmedLine = line.trim();
                    if (!trimmedLine.isEmpty()) {
                        outputLines.add(trimmedLine);
                    }
                }
            }
            // Waits with no timeout, but only after the stream has hit end of file.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Both IO and interrupt failures become a single line with this prefix, and the CSV
            // loop skips that line by matching the prefix text.
            outputLines.add("命令执行异常：" + e.getMessage());
        }
        return outputLines;
    }
    /**
     * True when the "yyyy-MM-dd HH:mm:ss" local time is more than 30 seconds before now. At
     * 10:00:45, "10:00:10" is before 10:00:15 and returns true, while "10:00:20" returns false;
     * unparseable text returns false.
     */
    public static boolean isEarlierThanOneMinute(String formattedTime) {
        try {
            // 创建格式化器，与输入时间的格式一致
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // 解析输入的时间
            LocalDateTime givenTime = LocalDateTime.parse(formattedTime, formatter);
            // 获取当前系统时间
            LocalDateTime now = LocalDateTime.now();
            // 计算30秒前的时间
            LocalDateTime thirtySecondsEarlier = now.minusSeconds(30);
            // 比较给定时间是否早于30秒前
            return givenTime.isBefore(thirtySecondsEarlier);
        } catch (DateTimeParseException e) {
            System.err.println("时间格式解析错误: " + e.getMessage());
            return false; // 解析错误时返回false
        }
    }
    public static Boolean checkLocaleDefenderPublic() {
        // 存储当前Windows防火墙的状态
        Map<String, Boolean> resultLocale = new HashMap<>();

        try {
            // 1. 调用工具类获取当前防火墙状态
            Map<String, String> firewallStateMap = WindowsFirewallStateUtils.getWindowsFirewallStateByPowerShell();
            // 2. 将状态存入locale结果Map中
            resultLocale.put("defenderPrivate", firewallStateMap.get("Private").equals(""));
            // A thrown exception here leaves resultLocale partly filled, and the reduction below
            // still runs on whatever was recorded.
            resultLocale.put("defenderPublic", firewallStateMap.get("Public").equals(""));
        } catch (Exception e) {
            // 3. 错误处理：捕获并记录执行过程中的任何异常
            System.err.println("检测防火墙状态时发生错误：" + e.getMessage());
            e.printStackTrace();
        }
        // An AtomicReference is used because the lambda can only capture effectively final locals.
        // The result is true if either the Private or the Public check was true, and false
        // otherwise or when nothing was recorded.
        AtomicReference<Boolean> localeTrue = new AtomicReference<>(false);
        resultLocale.forEach((profile, isOn) -> {
            if(isOn){
                localeTrue.set(isOn);
            }
        });
        return localeTrue.get();
    }

}
