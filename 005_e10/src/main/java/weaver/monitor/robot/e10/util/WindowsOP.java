/*
 * Finds Windows services whose names contain "resin", reads their configuration with the sc tool,
 * and can start, stop or force-kill them. saveWeaverSer drives discovery: scQuery lists service
 * names, scQc fills each SCInfo from its configuration, and getHttpdPid runs a helper batch script
 * to find a matching process id. The results replace the shared static scInfos list. killServer
 * searches that list, so it finds nothing until saveWeaverSer has run. Each external command is
 * started through SecurityProcessProxy, and its process is destroyed afterwards.
 */
package weaver.monitor.robot.e10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.robot.core.watch.WatchProcessThread;

public class WindowsOP {

    /**
     * Shared list of discovered services. saveWeaverSer clears and refills it, and killServer
     * searches it by name. getScInfos hands out this same list object.
     */
    private static List<SCInfo> scInfos = new ArrayList<>();

    public static List<SCInfo> getScInfos() {
        return scInfos;
    }

    /**
     * Used only to locate the robot root directory that holds getHttpdPid.bat.
     */
    private static HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * Rebuilds scInfos. A service is kept when its lower-cased name contains "resin", so
     * "Resin-Web" and "MYRESIN" both match. The list is cleared only after the sc query has
     * finished, and scQc fills each entry before it is added.
     */
    public static void saveWeaverSer() {
        List<String> outs = scQuery();
        List<SCInfo> resinserName = new ArrayList<>();
        if (!outs.isEmpty()) {
            for (String s : outs) {
                String servername = s.trim();
                if (servername.toLowerCase().contains("resin")) {
                    resinserName.add(new SCInfo(servername));
                }
            }
        }

        scInfos.clear();
        for (SCInfo scInfo : resinserName) {
            scQc(scInfo);
            List<String> list = getHttpdPid(scInfo);
            if (list != null && !list.isEmpty()) {
                // The script's output line is split on whitespace, and its second token is taken
                // as the process id. When no line matches, httpdPid keeps its initial value.
                if (!list.get(1).isEmpty()) {
                    String pidSting = list.get(1);
                    scInfo.httpdPid = Integer.parseInt(pidSting);
                }
            }
            scInfos.add(scInfo);
        }
    }

    /**
     * Runs "sc query" and, from each line that mentions service_name, keeps the text after the
     * colon; "SERVICE_NAME: ResinWeb" yields "ResinWeb". An IOException is printed and the names
     * read so far are returned, so the list may be empty but is never null.
     */
    public static List<String> scQuery() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        List<String> outs = new ArrayList<>();
        try {
            process = SecurityProcessProxy.runtimeExec("sc query");
            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().toLowerCase().contains("service_name")) {
                    outs.add(line.split(":")[1].trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(process);
        }
        return outs;
    }

    /**
     * Fills startType, exePath, jdkhome and serverhome of the given SCInfo in place from "sc qc"
     * output, and returns that same object. A field whose line is absent keeps its previous value.
     */
    public static SCInfo scQc(SCInfo scInfo) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = SecurityProcessProxy.runtimeExec("sc qc \"" + scInfo.serverName + "\" 8000");
            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                String tmpline = line.trim();
                // Only the last space-separated word is kept, so "START_TYPE : 2 AUTO_START" gives
                // "AUTO_START".
                if (tmpline.startsWith("START_TYPE")) {
                    scInfo.startType = tmpline.substring(tmpline.lastIndexOf(" ") + 1);
                } else if (tmpline.startsWith("BINARY_PATH_NAME")) {
                    // Skips the first colon and the one space after it, leaving the raw command
                    // line, such as "D:\resin\resin.exe" -java-home "D:\jdk" with its quotes.
                    tmpline = tmpline.substring(tmpline.indexOf(":") + 2);
                    // The line is split on single spaces outside quotes, so each option value is the
                    // next token, with its quotes then stripped.
                    List<String> tmplsit = Arrays.asList(tmpline.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
                    for (int i = 0; i < tmplsit.size(); i++) {
                        if ("-java-home".equals(tmplsit.get(i))) {
                            scInfo.jdkhome = tmplsit.get(i + 1).replaceAll("\"", "");
                        }
                        if ("-resin-home".equals(tmplsit.get(i))) {
                            scInfo.serverhome = tmplsit.get(i + 1).replaceAll("\"", "");
                        }
                    }
                    // The first token is the executable, with its quotes removed.
                    scInfo.exePath = tmplsit.get(0).replaceAll("\"", "");
                    // Without a -resin-home option, the home is the executable's folder:
                    // D:\resin\resin.exe gives D:\resin.
                    if (scInfo.serverhome == null || "".equals(scInfo.serverhome)) {
                        scInfo.serverhome = scInfo.exePath.substring(0, scInfo.exePath.lastIndexOf("\\"));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(process);
        }
        return scInfo;
    }

    /**
     * Runs "net <action> <serviceName>" and reports success only when the command exits with code
     * 0. Nothing runs for a blank name or on a non-Windows system. Any Throwable, including a
     * failed start or an interrupted wait, is printed and turned into false.
     */
    public static boolean doService(String serviceName, String action) {
        if (!StringUtils.isBlank(serviceName) && SystemUtils.IS_OS_WINDOWS) {
            try {
                System.out.println("doService, serviceName: {" + serviceName + "}, action: {" + action + "}");
                ProcessBuilder serviceNameBuilder = new ProcessBuilder();
                List<String> command = new ArrayList<>();
                command.add("net");
                command.add(action);
                command.add(serviceName);
                serviceNameBuilder.command(command);
                serviceNameBuilder.environment().putAll(System.getenv());
                // Merging stderr into stdout lets the single reader below drain both, so the child
                // cannot block on a full error pipe.
                serviceNameBuilder.redirectErrorStream(true);

                Process p = null;
                InputStream input = null;
                try {
                    p = SecurityProcessProxy.processStart(serviceNameBuilder);
                    //执行服务命令,超时退出
                    WatchProcessThread.watch(p, 600000L, action + " windows服务-" + serviceName);
                    // The output is echoed and read to its end before waitFor, so the exit code is
                    // taken after the command has finished writing.
                    input = p.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        System.out.println(line);
                    }
                    return p.waitFor() == 0;
                } finally {
                    // The stream is closed and the process destroyed on every path, including
                    // after a successful return.
                    IOUtils.closeQuietly(input);
                    try {
                        if (p != null) {
                            p.destroy();
                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Throwable t) {
                System.out.println("doService error, serviceName: {" + serviceName + "}, action: {" + action + "}, msg: {" + t.getMessage() + "}");
            }
        }
        return false;
    }

    /**
     * Runs getHttpdPid.bat from the robot root with the service name. It returns the tokens of the
     * first output line whose first token appears in the service's exePath, and callers read the
     * second token as the process id. exePath must already be set by scQc; if it is null, the
     * contains call throws and the catch turns the result into null. Null is also returned when no
     * line matches.
     */
    private static List<String> getHttpdPid(SCInfo scInfo) {
        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            List<String> result = new ArrayList<>();
            List<String> command = new ArrayList<>();
            command.add(helperRobot.getRobotRootPath() + "/app/cmd/getHttpdPid.bat");
            command.add(scInfo.serverName);
            serviceNameBuilder.command(command);
            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = SecurityProcessProxy.processStart(serviceNameBuilder);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // A blank line, or one starting with whitespace, gives an empty first token
                    // and is skipped.
                    result = Arrays.asList(line.split("\\s+"));
                    if (StringUtils.isNotEmpty(result.get(0))) {
                        if (scInfo.exePath.contains(result.get(0))) {
                            return result;
                        }
                    }
                }
                return null;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * The name must equal a scInfos entry exactly; if several match, the lookup for the last one
     * wins. The pid is looked up again through getHttpdPid rather than read from httpdPid. False
     * is returned for an empty name, no matching service or no pid line.
     */
    public static boolean killServer(String servername) {
        if (StringUtils.isEmpty(servername)) {
            System.out.println("WINDOWSOP-killServer-ERR001");
            return false;
        }
        List<String> list = new ArrayList<>();
        for (SCInfo scInfo : scInfos) {
            if (scInfo.serverName.equals(servername)) {
                list = getHttpdPid(scInfo);
            }
        }
        if (list != null && !list.isEmpty()) {
            return killPid(list.get(1));
        }
        return false;
    }

    /**
     * Force-kills the given process id with "taskkill /F /pid" and echoes its output. It returns
     * true only for exit code 0, and any Throwable gives false.
     */
    public static boolean killPid(String pid) {
        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            List<String> result = new ArrayList<>();
            List<String> command = new ArrayList<>();
            command.add("taskkill");
            command.add("/F");
            command.add("/pid");
            command.add(pid);
            serviceNameBuilder.command(command);
            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = SecurityProcessProxy.processStart(serviceNameBuilder);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }
                return p.waitFor() == 0;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * One discovered service. Every field is public and set directly by WindowsOP.
     */
    public static class SCInfo {
        public static final String RUNNING = "RUNNING";
        public static final String STOPPED = "STOPPED";

        public String serverName;
        public String startType;
        public String exePath;
        public String status = RUNNING;
        public String jdkhome;
        public String serverhome;
        /**
         * Keeps this initial value when saveWeaverSer finds no pid line for the service.
         */
        public int httpdPid = 99999;

        SCInfo(String serverName) {
            this.serverName = serverName;
        }

        @Override
        public String toString() {
            return "SCInfo{" +
                    "serverName='" + serverName + '\'' +
                    ", startType='" + startType + '\'' +
                    ", exePath='" + exePath + '\'' +
                    ", status='" + status + '\'' +
                    ", jdkhome='" + jdkhome + '\'' +
                    ", serverhome='" + serverhome + '\'' +
                    ", httpdPid='" + httpdPid + '\'' +
                    '}';
        }

    }

    /**
     * Quietly closes all three streams of the process before destroying it, and ignores null.
     */
    private static void close(Process process) {
        if (process != null) {
            IOUtils.closeQuietly(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
            process.destroy();
        }
    }
}
