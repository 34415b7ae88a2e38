/*
 * Dispatches POST operations for the standalone config-center replacement flow to the shared
 * ConfigCenterReplaceService singleton: upload a ZIP for a batch, precheck that batch into a task,
 * execute the task, and query its state. The steps are linked by identifiers, with batchId tying
 * upload to precheck and taskId tying execute to query. Each branch checks its required
 * identifiers first, and most turn service exceptions into a logged failed response carrying the
 * exception message.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.configcenter.ConfigCenterReplaceService;
import weaver.monitor.rule.common.ui.services.configcenter.ConfigCenterReplaceTask;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ConfigCenterReplaceController extends BaseControl {

    private final ConfigCenterReplaceService replaceService = ConfigCenterReplaceService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("uploadStandaloneConfigCenterZip.json".equals(operation)) {
            String batchId = request.getParameter("batchId");
            String sourceKey = request.getParameter("sourceKey");
            // The ZIP is read from a request attribute, and only batchId and sourceKey are checked
            // before the service is called.
            MultipartFile file = (MultipartFile) request.getAttribute("file");
            if (StringUtils.isAnyBlank(batchId, sourceKey)) {
                return failed("batchId 和 sourceKey 不能为空");
            }
            try {
                return successed(replaceService.uploadZip(batchId, sourceKey, file));
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "上传 config-center ZIP 失败");
                return failed(e.getMessage());
            }
        }
        if ("precheckStandaloneConfigCenterReplace.json".equals(operation)) {
            String batchId = stringValue(requestBody, "batchId");
            if (StringUtils.isBlank(batchId)) {
                return failed("batchId 不能为空");
            }
            // Precheck has no try block, so a service exception propagates. The task is returned
            // either way and is wrapped as success only when its status is READY, so callers still
            // see the details of a failed precheck.
            ConfigCenterReplaceTask task = replaceService.precheck(batchId);
            return "READY".equals(task.getStatus()) ? successed(task) : failed(task);
        }
        if ("executeStandaloneConfigCenterReplace.json".equals(operation)) {
            String taskId = stringValue(requestBody, "taskId");
            String requestId = stringValue(requestBody, "requestId");
            if (StringUtils.isAnyBlank(taskId, requestId)) {
                return failed("taskId 和 requestId 不能为空");
            }
            try {
                // The operator name comes from the Spring Security context, and a missing,
                // unauthenticated or anonymous authentication stops the request before execute is
                // called.
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
                    return failed("登录状态已失效，请重新登录");
                }
                String operator = authentication.getName();
                return successed(replaceService.execute(taskId, requestId, operator, getRemoteIP(request)));
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "提交 config-center 批量替换任务失败");
                return failed(e.getMessage());
            }
        }
        if ("queryStandaloneConfigCenterReplace.json".equals(operation)) {
            String taskId = stringValue(requestBody, "taskId");
            // Query takes taskId from the JSON body and falls back to the request parameter when
            // the body value is blank.
            if (StringUtils.isBlank(taskId)) {
                taskId = request.getParameter("taskId");
            }
            if (StringUtils.isBlank(taskId)) {
                return failed("taskId 不能为空");
            }
            try {
                return successed(replaceService.query(taskId));
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "查询 config-center 批量替换任务失败");
                return failed(e.getMessage());
            }
        }
        // Unrecognised operations return null rather than a failed response.
        return null;
    }

    /**
     * Returns null for a null body or an absent key, otherwise the value's String.valueOf form
     * trimmed, so a numeric 42 becomes "42" and " abc " becomes "abc".
     */
    private String stringValue(Map<String, Object> requestBody, String key) {
        return requestBody == null || requestBody.get(key) == null ? null : String.valueOf(requestBody.get(key)).trim();
    }
}
