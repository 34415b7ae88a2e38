package weaver.monitor.robot.server.util;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查找占用空间超过阈值的目录
 */
public class LargeDirectoryFinder {

    private static final Logger logger = LogManager.getLogger(LargeDirectoryFinder.class.getName());

    /**
     * 目录(或文件)及其占用字节数
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DirectoryInfo {
        private String path;
        private long size;
    }

    /**
     * 遍历 root，返回总大小(含子目录)不小于 threshold 字节的目录，按大小降序。
     * 不跟随符号链接；currentPartitionOnly 为 true 时不进入与 root 不在同一分区的目录。
     */
    public static List<DirectoryInfo> find(String root, long threshold, boolean currentPartitionOnly) {
        List<DirectoryInfo> result = new ArrayList<>();
        Path start = Paths.get(root);
        if (!Files.isDirectory(start)) {
            return result;
        }
        try {
            FileStore rootStore = Files.getFileStore(start);
            Deque<long[]> sizes = new ArrayDeque<>();
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (currentPartitionOnly && !dir.equals(start) && !Objects.equals(Files.getFileStore(dir), rootStore)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    sizes.push(new long[]{0});
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && !sizes.isEmpty()) {
                        sizes.peek()[0] += attrs.size();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    long size = sizes.pop()[0];
                    if (!sizes.isEmpty()) {
                        sizes.peek()[0] += size;
                    }
                    if (size >= threshold) {
                        result.add(new DirectoryInfo(dir.toString(), size));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.error("查找大目录失败:" + root, e);
        }
        result.sort((a, b) -> Long.compare(b.getSize(), a.getSize()));
        return result;
    }
}
