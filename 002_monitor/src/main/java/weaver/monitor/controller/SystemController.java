/*
 * Serves the static pages of four management consoles under /system and answers the POST calls
 * those pages make. A GET request is turned into a relative path, bare console directories are
 * redirected to their index.html, and any other file is read from WEB-INF/classes or the classpath
 * and streamed as characters or bytes depending on its extension. Each console has one POST
 * endpoint whose last path segment selects an operation: it pulls fields out of the JSON body,
 * calls a singleton service from getInstance(), and returns that result (sometimes wrapped in a
 * one-entry map) for JSON serialization, or null when the operation name is unknown. Operations
 * that change settings, schedules or logging forward a _verifyKey/_verifyCode pair to the service,
 * and the same consoles offer a generateKey operation. A separate GET endpoint has the command
 * statistics service pack a zip for one ip and streams it back as a download.
 */
package weaver.monitor.controller;

import cn.hutool.core.date.DateTime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.service.system.ServerMachineManageService;
import weaver.monitor.rule.common.service.system.cmd.CommandStatisticsService;
import weaver.monitor.rule.common.service.system.common.SystemCommonService;
import weaver.monitor.service.system.ScheduleManageService;
import weaver.monitor.service.system.SystemSettingConsoleService;

/**
 * Holds no per-request state; every handler works only on its arguments and the shared service
 * singletons, so concurrent requests do not interfere through this class.
 */
@Controller
public class SystemController {
    private static final Logger log = Logger.getLogger(SystemController.class);

    @RequestMapping(value = "/system/**", method = RequestMethod.GET)
    public void serveSystemResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestURI = request.getRequestURI();
        // Drops the leading "/", so "/system/index.html" becomes "system/index.html". This
        // relative form is used for the redirect checks, the file lookup under WEB-INF/classes,
        // the classpath lookup and the extension match.
        String resourcePath = requestURI.substring(1);

        // 安全检查：防止 ../ 路径遍历
        if (resourcePath.contains("..")) {
            // Any occurrence of "..", including inside a file name such as "a..b.js", is rejected
            // with 400 and an empty body.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // 入口路由：直接访问子目录时重定向到 index.html
        if ("system/cmd-console".equals(resourcePath) || "system/cmd-console/".equals(resourcePath)) {
            // Each console directory is matched with and without a trailing slash, so both
            // "/system/cmd-console" and "/system/cmd-console/" land on its index page. Redirecting
            // rather than serving index.html in place means relative links inside the page resolve
            // against the directory.
            response.sendRedirect(request.getContextPath() + "/system/cmd-console/index.html");
            return;
        }
        if ("system/base-data-console".equals(resourcePath) || "system/base-data-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/base-data-console/index.html");
            return;
        }
        if ("system/system-setting-console".equals(resourcePath) || "system/system-setting-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/system-setting-console/index.html");
            return;
        }
        if ("system/schedule-console".equals(resourcePath) || "system/schedule-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/schedule-console/index.html");
            return;
        }
        // This check comes after the console checks, but the strings are exact matches, so the
        // order does not change which one fires.
        if ("system".equals(resourcePath) || "system/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/index.html");
            return;
        }

        InputStream is = null;
        // The file system copy under WEB-INF/classes takes priority, so an unpacked file there
        // wins over a resource of the same path inside a jar. Directories are skipped by the
        // isFile test and fall through to the classpath lookup.
        File serverFile = new File(RuntimeUtil.getWebAppRootWEBINFClassesPath(), resourcePath);
        if (serverFile.exists() && serverFile.isFile()) {
            is = new FileInputStream(serverFile);
        }

        if (is == null) {
            // 尝试从 classpath 加载
            is = this.getClass().getClassLoader().getResourceAsStream(resourcePath);
        }

        // Reached when neither source has the path. The path is HTML-escaped before it is echoed
        // into the 404 page, so it shows as literal text.
        if (is == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<h1>404 - Resource not found: " + StringEscapeUtils.escapeHtml4(resourcePath) + "</h1>");
            return;
        }

        // 设置 Content-Type
        String contentType = getContentType(resourcePath);
        // The type is chosen only from the extension; the file's contents are never inspected.
        response.setContentType(contentType);

        // 文本文件使用字符输出流（自动处理编码），二进制文件使用字节输出流（避免损坏）
        if (contentType.startsWith("text/") || contentType.equals("application/javascript") || contentType.equals("application/json")) {
            // Closing the reader also closes the underlying stream, so the file or classpath
            // stream is released on this branch too. The bytes are decoded as UTF-8, which matches
            // the charset declared by getContentType for every type that reaches this branch.
            try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                 PrintWriter writer = response.getWriter()) {
                char[] buffer = new char[2048];
                int len;
                while ((len = isr.read(buffer)) != -1) {
                    writer.write(buffer, 0, len);
                }
            }
        } else {
            // Only binary responses (images, icons, unknown types) get a one-hour cache lifetime;
            // text, scripts and JSON are sent without this header.
            response.setHeader("Cache-Control", "max-age=3600");
            // Rebinding is into the try-with-resources so the input stream is closed even if
            // copying to the response fails.
            try (InputStream source = is;
                 OutputStream os = response.getOutputStream()) {
                byte[] buffer = new byte[2048];
                int len;
                while ((len = source.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * The suffix match is case-sensitive and tried in order, so "logo.PNG" falls through to
     * "application/octet-stream" and is served as binary with caching. "app.json" does not end in
     * ".js", so it still reaches the JSON case.
     */
    private String getContentType(String path) {
        if (path.endsWith(".html")) return "text/html;charset=UTF-8";
        if (path.endsWith(".css")) return "text/css;charset=UTF-8";
        if (path.endsWith(".js")) return "application/javascript;charset=UTF-8";
        if (path.endsWith(".json")) return "application/json;charset=UTF-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    // ==================== cmd-console ====================

    /**
     * CMD 监控统计查询
     * operation: getAllCommands / getRealTimeCmdLogs / getAllAgentIp
     */
    @RequestMapping(value = "/system/cmd-console/{operation:.+}", method = RequestMethod.POST)
    @ResponseBody
    public Object cmdPost(@PathVariable String operation, HttpServletRequest request,
                          HttpServletResponse response, @RequestBody Map<String, Object> requestBody) throws IOException {

        // Operation names are compared exactly; any other name returns null, which gives an empty
        // response body.
        if (operation.equals("getAllCommands")) {
            String ip = (String) requestBody.get("ip");
            return CommandStatisticsService.getInstance().getAllCommands(ip);
        } else if (operation.equals("getRealTimeCmdLogs")) {
            String ip = (String) requestBody.get("ip");
            // page and pageSize must be present JSON integers: the cast unboxes an Integer, so an
            // absent value or a non-integer such as 1.5 fails the request with an exception
            // instead of falling back to a default.
            int page = (int) requestBody.get("page");
            int pageSize = (int) requestBody.get("pageSize");
            return CommandStatisticsService.getInstance().getRealTimeCmdLogs(ip, page, pageSize);
        } else if (operation.equals("getAllAgentIp")) {
            return SystemCommonService.getInstance().getAllAgentIp();
        }
        return null;
    }

    // ==================== base-data-console ====================

    /**
     * 服务器机器基础数据管理
     * operation: list / save / getServerTypes / getServerNames / getServerPorts / getInstallPaths / getMachines / getTasks
     */
    @RequestMapping(value = "/system/base-data-console/{operation:.+}", method = RequestMethod.POST)
    @ResponseBody
    public Object baseDataPost(@PathVariable String operation, @RequestBody Map<String, Object> requestBody) {
        // All branches share the one service instance, and each read-only option query takes at
        // most one string filter from the body.
        ServerMachineManageService service = ServerMachineManageService.getInstance();
        switch (operation) {
            case "list":
                return service.listActiveMachines();
            case "save": {
                // Only these six string fields are copied from the body; any other keys are
                // ignored. A missing field stays null on the entity.
                ServerMachine dto = new ServerMachine();
                dto.setServerType((String) requestBody.get("serverType"));
                dto.setServerName((String) requestBody.get("serverName"));
                dto.setMachineId((String) requestBody.get("machineId"));
                dto.setTaskId((String) requestBody.get("taskId"));
                dto.setServerPort((String) requestBody.get("serverPort"));
                dto.setInstallPath((String) requestBody.get("installPath"));
                boolean success = service.saveServerMachine(dto);
                // The boolean is wrapped as {"success": true|false} so the page always gets a JSON
                // object.
                return Collections.singletonMap("success", success);
            }
            case "getServerTypes":
                return service.getServerTypeOptions();
            case "getServerNames":
                return service.getServerNamesByType((String) requestBody.get("serverType"));
            case "getServerPorts":
                return service.getServerPortsByName((String) requestBody.get("serverName"));
            case "getInstallPaths":
                return service.getInstallPathsByName((String) requestBody.get("serverName"));
            case "getMachines":
                return service.getMachineOptions();
            case "getTasks":
                return service.getTaskOptions();
            default:
                return null;
        }
    }

    // ==================== system-setting-console ====================

    /**
     * 系统配置管理
     * operation: getConfig / generateKey / save / addCustom
     */
    @RequestMapping(value = "/system/system-setting-console/{operation:.+}", method = RequestMethod.POST)
    @ResponseBody
    public Object systemSettingPost(@PathVariable String operation, @RequestBody Map<String, Object> requestBody) {
        switch (operation) {
            case "getConfig":
                return SystemSettingConsoleService.getInstance().getConfig();
            case "generateKey":
                return SystemSettingConsoleService.getInstance().generateKey();
            case "save": {
                // 提取 key 和 code，其余作为配置项
                String key = String.valueOf(requestBody.remove("_verifyKey"));
                String code = String.valueOf(requestBody.remove("_verifyCode"));
                // 将 Object 值转为 String
                Map<String, String> params = new HashMap<>();
                // Every remaining key becomes a setting. For example,
                // {"a":1,"b":null,"_verifyKey":"k"} gives params {"a":"1","b":""}, key "k" and
                // code "null".
                for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
                    params.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                }
                return SystemSettingConsoleService.getInstance().save(params, key, code);
            }
            case "addCustom": {
                // Removes the same two fields as in save. Only "key" and "value" are then read,
                // and they must be strings or the casts fail.
                String key = String.valueOf(requestBody.remove("_verifyKey"));
                String code = String.valueOf(requestBody.remove("_verifyCode"));
                return SystemSettingConsoleService.getInstance().addCustomConfig(
                        (String) requestBody.get("key"), (String) requestBody.get("value"),
                        key, code);
            }
            default:
                return null;
        }
    }

    // ==================== schedule-console ====================

    /**
     * 定时任务管理 API
     * 操作：getMasterJobs / getAgents / getAgentJobs / generateKey /
     *       updateSchedule / toggleJob / triggerJob /
     *       getExecutionLogs / getExecutionLogServers /
     *       getLogEnable / setLogEnable
     */
    @RequestMapping(value = "/system/schedule-console/{operation:.+}", method = RequestMethod.POST)
    @ResponseBody
    public Object schedulePost(@PathVariable String operation, @RequestBody Map<String, Object> requestBody) {
        // The target field chooses between the local ("master") scheduler and a remote agent. For
        // an agent, the target string itself is passed on as the agent identifier.
        ScheduleManageService service = ScheduleManageService.getInstance();
        switch (operation) {
            case "getMasterJobs":
                return service.getMasterJobList();
            case "getAgents":
                return service.getAvailableAgents();
            case "getAgentJobs":
                return service.getAgentJobsByIp((String) requestBody.get("ip"));
            case "generateKey":
                return service.generateKey();
            case "updateSchedule": {
                String target = (String) requestBody.get("target");
                String jobId = (String) requestBody.get("jobId");
                String groupName = (String) requestBody.get("jobGroup");
                String scheduleType = (String) requestBody.get("scheduleType");
                String cronExpression = (String) requestBody.get("cronExpression");
                // Goes through parseLong, so the interval may arrive as a JSON number or a numeric
                // string. Anything else becomes null and is handed to the service as such.
                Long intervalMs = parseLong(requestBody.get("intervalMs"));
                // Unlike the settings console, these are read with get() and cast. Absent fields
                // stay Java null, and a non-string value fails the cast.
                String key = (String) requestBody.get("_verifyKey");
                String code = (String) requestBody.get("_verifyCode");
                // Master results are boolean and get wrapped as {"success": ...}. Agent calls
                // return whatever object the service builds, unwrapped.
                if ("master".equals(target)) {
                    boolean success = service.updateMasterSchedule(jobId, groupName, scheduleType, cronExpression, intervalMs, key, code);
                    return Collections.singletonMap("success", success);
                } else {
                    return service.updateAgentSchedule(target, jobId, groupName, scheduleType, cronExpression, intervalMs, key, code);
                }
            }
            case "toggleJob": {
                String target = (String) requestBody.get("target");
                String jobId = (String) requestBody.get("jobId");
                String groupName = (String) requestBody.get("jobGroup");
                // Only a case-insensitive "true" (or JSON true) pauses; a missing value becomes
                // the string "null" and parses as false, which means resume.
                boolean pause = Boolean.parseBoolean(String.valueOf(requestBody.get("pause")));
                String key = (String) requestBody.get("_verifyKey");
                String code = (String) requestBody.get("_verifyCode");
                if ("master".equals(target)) {
                    boolean success = service.toggleMasterJob(jobId, groupName, pause, key, code);
                    return Collections.singletonMap("success", success);
                } else {
                    return service.toggleAgentJob(target, jobId, groupName, pause, key, code);
                }
            }
            case "triggerJob": {
                String target = (String) requestBody.get("target");
                String jobId = (String) requestBody.get("jobId");
                String groupName = (String) requestBody.get("jobGroup");
                String key = (String) requestBody.get("_verifyKey");
                String code = (String) requestBody.get("_verifyCode");
                if ("master".equals(target)) {
                    boolean success = service.triggerMasterJob(jobId, groupName, key, code);
                    return Collections.singletonMap("success", success);
                } else {
                    return service.triggerAgentJob(target, jobId, groupName, key, code);
                }
            }
            case "getExecutionLogs":
                // The whole body is passed through, so the service decides which filter and paging
                // fields it reads.
                return service.queryExecutionLogs(requestBody);
            case "getExecutionLogServers":
                // The list and the flag are wrapped under "servers" and "enabled" so the page
                // receives a JSON object, not a bare array or boolean.
                return Collections.singletonMap("servers", service.queryExecutionLogServers());
            case "getLogEnable":
                return Collections.singletonMap("enabled", service.isLogEnabled());
            case "setLogEnable": {
                boolean enabled = Boolean.parseBoolean(String.valueOf(requestBody.get("enabled")));
                String key = (String) requestBody.get("_verifyKey");
                String code = (String) requestBody.get("_verifyCode");
                boolean success = service.setLogEnabled(enabled, key, code);
                Map<String, Object> result = new HashMap<>();
                result.put("success", success);
                if (!success) {
                    // The message is added only on failure, so a successful response is just
                    // {"success": true}.
                    result.put("msg", "验证码错误或已过期，请重新获取");
                }
                return result;
            }
            default:
                return null;
        }
    }

    // ==================== utils ====================

    private Long parseLong(Object obj) {
        // Accepts a Number or anything whose string form parses as a long. For example, 1.9
        // becomes 1 (truncated by longValue), "500" becomes 500, and "abc" or "" becomes null
        // rather than throwing.
        if (obj == null) return null;
        try {
            if (obj instanceof Number) return ((Number) obj).longValue();
            return Long.parseLong(String.valueOf(obj));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @RequestMapping(value = "/system/cmd-console/exportAll", method = RequestMethod.GET)
    @ResponseBody
    public Object exportAll(HttpServletRequest request, HttpServletResponse response,
                            @RequestParam Map<String, Object> params) throws Throwable {
        // The ip comes straight from the query string. If it is absent, it is concatenated as the
        // text "null".
        String ip = request.getParameter("ip");
        // Removing spaces, colons and hyphens from the formatted timestamp leaves only digits,
        // which keeps the zip name usable as a file name. The same string is handed to packing.
        String dateString = DateTime.now().toStringDefaultTimeZone()
                .replace(" ", "").replace(":", "").replace("-", "");

        String filename = "CMD_" + ip + "_" + dateString + ".zip";
        // The check covers the ip part of the name, so an ip containing ".." is rejected with 400
        // before any file is created.
        if(StringUtils.isBlank(filename) || filename.contains("..")){
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        // The zip is placed in the "system" folder under the web application root. normalize()
        // collapses any "." segments before the File is built.
        String downLoadPath = Paths.get(RuntimeUtil.getWebAppRootPath(), "system", filename).normalize().toString();

        File file = new File(downLoadPath);

        // Packing runs before the existence check. If no file is produced at that path, the branch
        // below only logs and the client gets an empty response.
        CommandStatisticsService.getInstance().packing(ip, file, dateString);

        try {
            if (file.exists()) {
                // The content type is set both as a raw header and through setContentType. The
                // name is URL-encoded as UTF-8 so characters outside ASCII survive in the
                // attachment header.
                response.setHeader("content-type", "application/octet-stream");
                response.setContentType("application/octet-stream");
                response.setHeader("Content-Disposition",
                        "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
                byte[] buffer = new byte[1024];
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(file);
                    // The length is taken from available() on the freshly opened stream, before
                    // any bytes are read.
                    response.setHeader("Content-Length", String.valueOf(fis.available()));
                    bis = new BufferedInputStream(fis);
                    OutputStream outputStream = response.getOutputStream();

                    // The copy runs in 1 KB chunks until read returns -1. The response output
                    // stream is not closed here and is left to the container.
                    for (int i = bis.read(buffer); i != -1; i = bis.read(buffer)) {
                        outputStream.write(buffer, 0, i);
                    }
                } finally {
                    try {
                        // Closing the buffered stream also closes fis. The second close is still
                        // attempted in case the wrapper was never created or its close failed.
                        if (bis != null) bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fis != null) fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                log.error("file DownLog Err, " + filename);
            }
        } catch (Throwable e) {
            // Any failure from streaming or closing is logged with the file name and then
            // rethrown, so the container still sees the error.
            log.error("customPost error, " + filename, e);
            e.printStackTrace();
            throw e;
        }
        return null;
    }

}
