package weaver.monitor.dbmanager.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 列出目录下（不含子目录）以 suffix 结尾的文件，按文件名排序；目录不存在时返回空列表。返回的列表可修改。
     */
    public static List<File> listFiles(String dir, String suffix) {
        List<File> result = new ArrayList<>();
        File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(suffix.toLowerCase()));
        if (files != null) {
            for (File f : files) {
                result.add(f);
            }
        }
        result.sort((a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }
}
