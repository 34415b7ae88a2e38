package weaver.monitor.robot.e10.service.frontEle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;

/**
 * e10-front 前端元素配置（多路径/多域名、标题、微信脚本）写入 build 下的页面：
 * html 中写入 id 为 emonitor-ele-config 的脚本（window.__EMONITOR_ELE__）与 title，css 中的 /build/ 资源加上静态资源前缀。
 * 改动前按相对路径备份到 backDir，rollback 从 backDir 还原。
 */
public class FrontEleService {
    private static final Logger logger = LogManager.getLogger(FrontEleService.class.getName());

    static final String CONFIG_SCRIPT_ID = "emonitor-ele-config";

    private static final String[] CONFIG_KEYS = {"publicUrlstatic", "publicUrlapi", "publicUrlfileSource", "publicDomainstatic",
            "publicDomainapi", "publicDomainfileEcode", "publicDomainfileLocale", "publicDomainfileSource", "multiPathFlag"};

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private static String root(JSONObject config) {
        for (String key : new String[]{"buildPath", "baseProjectPath", "basePath", "installPath"}) {
            if (StringUtils.isNotBlank(config.getString(key))) {
                return config.getString(key);
            }
        }
        return null;
    }

    private static List<String> fileTypes(JSONObject config) {
        String types = StringUtils.defaultIfBlank(config.getString("fileTypes"), "html,htm,css");
        return Arrays.stream(types.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private static List<Path> files(File dir, List<String> types) throws IOException {
        if (!dir.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> types.contains(FileUtil.extName(p.toFile())))
                    .collect(Collectors.toList());
        }
    }

    /** 页面中写入配置脚本与标题 */
    static String applyHtml(String html, JSONObject config) {
        JSONObject ele = new JSONObject(true);
        for (String key : CONFIG_KEYS) {
            if (config.containsKey(key)) {
                ele.put(key, config.get(key));
            }
        }
        StringBuilder script = new StringBuilder("<script id=\"" + CONFIG_SCRIPT_ID + "\">window.__EMONITOR_ELE__=" + ele.toJSONString() + ";</script>");
        if ("1".equals(config.getString("enableWx")) || "true".equalsIgnoreCase(config.getString("enableWx"))) {
            if (StringUtils.isNotBlank(config.getString("wxScript"))) {
                script.append(config.getString("wxScript"));
            }
        }
        String out = html.replaceAll("(?s)<script id=\"" + CONFIG_SCRIPT_ID + "\">.*?</script>(<script[^>]*>.*?</script>)?", "");
        if (StringUtils.isNotBlank(config.getString("wxScriptOld"))) {
            out = out.replace(config.getString("wxScriptOld"), "");
        }
        if (StringUtils.isNotBlank(config.getString("title"))) {
            out = out.replaceAll("(?s)<title>.*?</title>", Matcher.quoteReplacement("<title>" + config.getString("title") + "</title>"));
        }
        int head = out.indexOf("</head>");
        return head < 0 ? script + out : out.substring(0, head) + script + out.substring(head);
    }

    /** css 中 url(/build/ 加上静态资源前缀 */
    static String applyCss(String css, JSONObject config) {
        String prefix = config.getString("publicUrlstatic");
        if (StringUtils.isBlank(prefix)) {
            return css;
        }
        String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        return css.replaceAll("url\\((['\"]?)/build/", "url($1" + Matcher.quoteReplacement(p) + "/build/");
    }

    private Map<String, Object> apply(File dir, JSONObject config) {
        if (!dir.isDirectory()) {
            return result(0, "目录不存在:" + dir, null);
        }
        String backDir = config.getString("backDir");
        List<String> changed = new ArrayList<>();
        try {
            for (Path p : files(dir, fileTypes(config))) {
                File f = p.toFile();
                String content = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                String ext = FileUtil.extName(f);
                String updated = "css".equals(ext) ? applyCss(content, config) : applyHtml(content, config);
                if (updated.equals(content)) {
                    continue;
                }
                if (StringUtils.isNotBlank(backDir)) {
                    File bak = new File(backDir, dir.toPath().relativize(p).toString());
                    if (!bak.exists()) {
                        FileUtil.copy(f, bak, true);
                    }
                }
                Files.write(p, updated.getBytes(StandardCharsets.UTF_8));
                changed.add(f.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("写入前端元素配置失败", e);
            return result(0, "写入前端元素配置失败:" + e.getMessage(), changed);
        }
        return result(1, "success", changed);
    }

    /** 只处理入口页面（build 根目录下的 html） */
    public Map<String, Object> triggerEleHtml(JSONObject config) {
        String root = root(config);
        if (root == null) {
            return result(0, "未传入build路径", null);
        }
        JSONObject htmlOnly = new JSONObject(new LinkedHashMap<>(config));
        htmlOnly.put("fileTypes", "html,htm");
        File dir = new File(root);
        if (!dir.isDirectory()) {
            return result(0, "目录不存在:" + root, null);
        }
        List<String> changed = new ArrayList<>();
        File[] pages = dir.listFiles(f -> f.isFile() && (f.getName().endsWith(".html") || f.getName().endsWith(".htm")));
        if (pages != null) {
            for (File page : pages) {
                try {
                    String content = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
                    String updated = applyHtml(content, htmlOnly);
                    if (StringUtils.isNotBlank(config.getString("backDir"))) {
                        File bak = new File(config.getString("backDir"), page.getName());
                        if (!bak.exists()) {
                            FileUtil.copy(page, bak, true);
                        }
                    }
                    Files.write(page.toPath(), updated.getBytes(StandardCharsets.UTF_8));
                    changed.add(page.getAbsolutePath());
                } catch (IOException e) {
                    logger.error("写入页面失败:" + page, e);
                    return result(0, "写入页面失败:" + page, changed);
                }
            }
        }
        return result(1, "success", changed);
    }

    /** 全局：build 下所有模块 */
    public Map<String, Object> triggerEleByGlobal(JSONObject config) {
        String root = root(config);
        return root == null ? result(0, "未传入build路径", null) : apply(new File(root), config);
    }

    /** 按模块：build/&lt;module&gt;，模块自己的配置（moduleData 中的）覆盖全局配置 */
    public Map<String, Object> triggerEleByModule(JSONObject config) {
        String root = root(config);
        String module = config.getString("module");
        if (root == null || StringUtils.isBlank(module)) {
            return result(0, "未传入build路径或模块", null);
        }
        JSONObject moduleConfig = new JSONObject(new LinkedHashMap<>(config));
        Object own = config.get(module);
        if (own instanceof Map) {
            ((Map<?, ?>) own).forEach((k, v) -> moduleConfig.put(String.valueOf(k), v));
        }
        return apply(new File(root, module), moduleConfig);
    }

    /** 回滚：backDir 中的备份拷回 build */
    public Map<String, Object> rollbackEleConfig(JSONObject config) {
        String root = root(config);
        String backDir = config.getString("backDir");
        if (root == null || StringUtils.isBlank(backDir) || !new File(backDir).isDirectory()) {
            return result(0, "备份目录不存在:" + backDir, null);
        }
        File target = StringUtils.isNotBlank(config.getString("module")) ? new File(root, config.getString("module")) : new File(root);
        FileUtil.copyContent(new File(backDir), target, true);
        return result(1, "success", target.getAbsolutePath());
    }

    /** build 下的模块目录 */
    public Map<String, Object> triggerEleDirList(JSONObject config) {
        String root = root(config);
        File[] dirs = root == null ? null : new File(root).listFiles(File::isDirectory);
        if (dirs == null) {
            return result(0, "目录不存在:" + root, null);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Arrays.sort(dirs);
        for (File d : dirs) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("module", d.getName());
            m.put("path", d.getAbsolutePath());
            list.add(m);
        }
        return result(1, "success", list);
    }

    /** 模块文件备份：srcPath 拷到 tarDir */
    public Map<String, Object> backFileByModule(String srcPath, String tarDir) {
        if (StringUtils.isBlank(srcPath) || StringUtils.isBlank(tarDir) || !new File(srcPath).exists()) {
            return result(0, "源路径不存在:" + srcPath, null);
        }
        File src = new File(srcPath);
        File target = new File(tarDir);
        if (src.isDirectory()) {
            FileUtil.copyContent(src, target, true);
        } else {
            FileUtil.copy(src, new File(target, src.getName()), true);
        }
        return result(1, "success", target.getAbsolutePath());
    }
}
