package weaver.monitor.robot.e10.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cn.hutool.crypto.SecureUtil;
import weaver.monitor.robot.e10.entity.FileMonitorDetail;

/**
 * 安装目录下配置文件（xml/properties/conf/yml/yaml）的 MD5 清单
 */
public class FileMonitorService {

    private static final String[] CONF_SUFFIX = {".xml", ".properties", ".conf", ".yml", ".yaml"};

    public ArrayList<FileMonitorDetail> scannedMd5WebConf(String installPath) throws IOException {
        ArrayList<FileMonitorDetail> details = new ArrayList<>();
        Path root = Paths.get(installPath);
        if (!Files.isDirectory(root)) {
            return details;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).filter(p -> isConf(p.getFileName().toString())).sorted().collect(Collectors.toList());
        }
        for (Path p : files) {
            File f = p.toFile();
            details.add(new FileMonitorDetail(f.getAbsolutePath(), SecureUtil.md5(f), f.lastModified(), f.length()));
        }
        return details;
    }

    private static boolean isConf(String name) {
        for (String suffix : CONF_SUFFIX) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
