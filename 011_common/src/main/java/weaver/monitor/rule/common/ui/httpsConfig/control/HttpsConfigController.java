/*
 * Dispatches HTTPS setup POST operations by name to HttpsConfigService: an environment check,
 * certificate upload, key upload and port submission. The upload and submit branches turn the
 * service's string result into JSON. An exact "success" gives status "1" and a fixed message, and
 * anything else gives status "0" with the returned text as the message. Operations with other
 * names return null.
 */
package weaver.monitor.rule.common.ui.httpsConfig.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.httpsConfig.services.HttpsConfigService;

public class HttpsConfigController extends BaseControl {


    /**
     * One service instance serves every call on this controller.
     */
    HttpsConfigService httpsConfigService = new HttpsConfigService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) {
        if ("HttpsConfigEnvCheck.json".equals(operation)) {
            return HttpResponse.createInstance(httpsConfigService.envCheck());
        }else if ("uploadHttpsCertificate.json".equals(operation)) {
            String res =  httpsConfigService.uploadHttpsCertificate(request);
            JSONObject obj = new JSONObject();
            // Only the exact string "success" counts, and any other text is shown to the user as
            // the error.
            if (res.equals("success")) {
                obj.put("status","1");
                obj.put("msg","上传证书成功");
            }else {
                obj.put("status","0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }else if ("uploadHttpsKey.json".equals(operation)) {
            String res =  httpsConfigService.uploadHttpsKey(request);
            JSONObject obj = new JSONObject();
            if (res.equals("success")) {
                obj.put("status","1");
                obj.put("msg","上传秘钥成功");
            }else {
                obj.put("status","0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }else if ("submitHttpsConfig.json".equals(operation)) {
            JSONObject obj = new JSONObject();
            // A missing httpsPort reaches the service as null, and a numeric JSON value is passed
            // as its string form.
            Object httpsPortObj = requestBody.get("httpsPort");
            String httpsPort = httpsPortObj != null ? httpsPortObj.toString() : null;
            String res =  httpsConfigService.submitHttpsConfig(httpsPort);
            if (res.equals("success")) {
                obj.put("status","1");
                // The success message tells the user that the new HTTPS settings take effect only
                // after all business services and nginx are restarted by hand.
                obj.put("msg","配置Https成功，请合适时间点手动重启所有业务服务，和nginx，重启后https配置生效");
            }else {
                obj.put("status","0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }

        return null;
    }
}
