package weaver.monitor.controller;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.ResponseUtil;

/**
 * POST /&lt;control&gt;/&lt;operation&gt; 分发到 BaseControl 控制器。
 * control 与控制器类的对应取配置 monitor.control.&lt;control&gt;=&lt;类名&gt;；
 * JSON 请求体解析为 Map，multipart 请求的参数作为 Map、上传文件放入请求属性 file。
 * 控制器抛出的 BaseException 以失败的 HttpResponse（其错误码与提示信息）返回。
 * GET /cd/downloadFile?fileName=... 下载 GCONSTUClient.downloadPath 中的文件。
 */
@Controller
public class ControlDispatcher {
    private static final Logger logger = Logger.getLogger(ControlDispatcher.class);

    private final Environment environment;

    private final Map<String, BaseControl> controls = new ConcurrentHashMap<>();

    public ControlDispatcher(Environment environment) {
        this.environment = environment;
    }

    @RequestMapping(value = "/{control}/{operation:.+}", method = RequestMethod.POST)
    @ResponseBody
    public Object dispatch(@PathVariable("control") String control, @PathVariable("operation") String operation,
                           HttpServletRequest request, HttpServletResponse response,
                           @RequestBody(required = false) String body) {
        BaseControl baseControl = getControl(control);
        if (baseControl == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        Map<String, Object> requestBody = new HashMap<>();
        if (request instanceof MultipartHttpServletRequest) {
            MultipartHttpServletRequest multipart = (MultipartHttpServletRequest) request;
            MultipartFile file = multipart.getFile("file");
            if (file == null && !multipart.getFileMap().isEmpty()) {
                file = multipart.getFileMap().values().iterator().next();
            }
            request.setAttribute("file", file);
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                requestBody.put(entry.getKey(), entry.getValue().length == 1 ? entry.getValue()[0] : entry.getValue());
            }
        } else if (StringUtils.isNotBlank(body) && body.trim().startsWith("{")) {
            requestBody = JSON.parseObject(body);
        }
        try {
            return baseControl.doPost(operation, request, response, requestBody);
        } catch (BaseException e) {
            logger.warn(control + "/" + operation + ": " + e.getMsg());
            return ResponseUtil.fail(e.getCode(), e.getMsg());
        }
    }

    @RequestMapping(value = "/cd/downloadFile", method = RequestMethod.GET)
    public ResponseEntity<Resource> downloadFile(@RequestParam("fileName") String fileName) {
        File dir = new File(GCONSTUClient.downloadPath).getAbsoluteFile();
        File file = new File(dir, fileName);
        // 文件名不能离开下载目录
        if (!file.toPath().normalize().startsWith(dir.toPath().normalize())) {
            return ResponseEntity.badRequest().build();
        }
        if (!file.isFile()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.attachment().filename(file.getName(), StandardCharsets.UTF_8).build().toString())
                .body(new FileSystemResource(file));
    }

    private BaseControl getControl(String control) {
        String className = environment.getProperty("monitor.control." + control);
        if (StringUtils.isBlank(className)) {
            return null;
        }
        return controls.computeIfAbsent(control, c -> {
            try {
                return (BaseControl) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                logger.error("控制器加载失败: " + className, e);
                return null;
            }
        });
    }
}
