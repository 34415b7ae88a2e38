package weaver.monitor.robot.server.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 查找目录下最大的 N 个文件
 */
public class LargeSizeFinder {

    private static final Logger logger = LogManager.getLogger(LargeSizeFinder.class.getName());

    /**
     * root 下(递归，不跟随符号链接)最大的 topN 个普通文件，按大小降序；skipPaths 中的目录整体跳过。
     */
    public static List<LargeDirectoryFinder.DirectoryInfo> find(String root, int topN, List<LargeDirectoryFinder.DirectoryInfo> skipPaths) {
        List<LargeDirectoryFinder.DirectoryInfo> result = new ArrayList<>();
        Path start = Paths.get(root);
        if (!Files.isDirectory(start) || topN <= 0) {
            return result;
        }
        Set<Path> skip = new HashSet<>();
        if (skipPaths != null) {
            for (LargeDirectoryFinder.DirectoryInfo info : skipPaths) {
                if (info != null && info.getPath() != null) {
                    skip.add(Paths.get(info.getPath()).toAbsolutePath().normalize());
                }
            }
        }
        PriorityQueue<LargeDirectoryFinder.DirectoryInfo> top = new PriorityQueue<>((a, b) -> Long.compare(a.getSize(), b.getSize()));
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return skip.contains(dir.toAbsolutePath().normalize()) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        top.offer(new LargeDirectoryFinder.DirectoryInfo(file.toString(), attrs.size()));
                        if (top.size() > topN) {
                            top.poll();
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.error("查找大文件失败:" + root, e);
        }
        result.addAll(top);
        result.sort((a, b) -> Long.compare(b.getSize(), a.getSize()));
        return result;
    }
}
