package weaver.monitor.upgrade.microup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.BaseControl;

/**
 * 升级中心接口：POST /cp/emonitorUp_upcenter_&lt;操作&gt; 交给 UpCenterHandler 的同名方法。
 * 请求体各参数放入请求属性（不覆盖已有属性，如上传文件 file），返回该方法的 JSON。
 */
public class UpCenterControl extends BaseControl {

    private static final Logger logger = Logger.getLogger(UpCenterControl.class);

    private static final String UPCENTER_PREFIX = "emonitorUp_upcenter_";

    private final UpCenterHandler upCenterHandler = new UpCenterHandler();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if (operation == null || !operation.startsWith(UPCENTER_PREFIX)) {
            return null;
        }
        String op = operation.substring(UPCENTER_PREFIX.length());
        Method method;
        try {
            method = UpCenterHandler.class.getMethod(op, HttpServletRequest.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (method.getReturnType() != JSONObject.class) {
            return null;
        }
        if (requestBody != null) {
            for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
                if (request.getAttribute(entry.getKey()) == null && entry.getValue() != null) {
                    request.setAttribute(entry.getKey(), entry.getValue());
                }
            }
        }
        try {
            return method.invoke(upCenterHandler, request);
        } catch (InvocationTargetException e) {
            logger.error("升级中心操作异常: " + op, e.getCause());
            return UpHelper.failed("操作异常：" + e.getCause());
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
