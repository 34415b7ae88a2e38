package weaver.monitor.rule.common.ui.services.secondev;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;

/**
 * 二开准入文件上传：保存到 PACKAGE_PATH/secondev/admittance/&lt;文件名&gt;，同名覆盖
 */
public class SecondevAdmittanceService {
    private static final Logger logger = Logger.getLogger(SecondevAdmittanceService.class);

    public static Object uploadAdmittance(HttpServletRequest request) {
        MultipartFile file = (MultipartFile) request.getAttribute("file");
        if (file == null || file.isEmpty()) {
            return HttpResponse.createFailed("未找到上传的准入文件");
        }
        String name = file.getOriginalFilename();
        if (name == null || !FileTypeDetector.isSafeFileName(name) || !FileTypeDetector.isSafePackageFileName(name)) {
            return HttpResponse.createFailed("文件名只能包含英文字母、数字、点、下划线、中划线和加号");
        }
        File dir = new File(InstallConstant.PACKAGE_PATH + "secondev" + File.separator + "admittance");
        File target = new File(dir, name);
        try {
            dir.mkdirs();
            file.transferTo(target.getAbsoluteFile());
        } catch (Exception e) {
            logger.error("保存二开准入文件失败", e);
            return HttpResponse.createFailed("保存准入文件失败: " + e.getMessage());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fileName", name);
        result.put("size", target.length());
        return HttpResponse.createInstance(result);
    }
}
