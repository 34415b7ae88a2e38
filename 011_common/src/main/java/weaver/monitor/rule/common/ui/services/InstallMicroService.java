/*
 * Micro-service install support used by the upgrade centre: analysisWesFileFromUpgrade reads the
 * install packages that an upgrade package carries under public/install/package (the .wes
 * packages, or their .zip form) and returns the services they install, one per package file.
 * The install wizard that goes on from there is not part of this code base.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;

public class InstallMicroService {

    private static final Logger logger = Logger.getLogger(InstallMicroService.class);

    /**
     * @param unzipPath 升级包解压目录
     * @return {status, msg, packages: [{name, serverName, path, length}]}
     */
    public JSONObject analysisWesFileFromUpgrade(String unzipPath) {
        JSONObject result = new JSONObject();
        File packageDir = new File(unzipPath + File.separator + "public" + File.separator + "install" + File.separator + "package");
        File[] files = packageDir.listFiles(f -> f.isFile() && (f.getName().endsWith(".wes") || f.getName().endsWith(".zip")));
        if (files == null || files.length == 0) {
            result.put("status", "0");
            result.put("msg", "升级包中没有安装包：" + packageDir.getAbsolutePath());
            return result;
        }
        Arrays.sort(files);
        JSONArray packages = new JSONArray();
        for (File file : files) {
            String name = file.getName();
            JSONObject pg = new JSONObject();
            pg.put("name", name);
            pg.put("serverName", name.substring(0, name.lastIndexOf('.')));
            pg.put("path", file.getAbsolutePath());
            pg.put("length", file.length());
            packages.add(pg);
        }
        logger.info("升级包中的安装包：" + packages.toJSONString());
        result.put("status", "1");
        result.put("msg", "解析安装包成功");
        result.put("packages", packages);
        return result;
    }
}
