/*
 * Points Dockerfile base images at a new registry after an image archive has been loaded.
 * parseLoadedImages pulls image references out of docker load output, and createImageMapping maps
 * each one under SOURCE_PREFIX to the same path under the target repository. prepareImages then
 * renames and, optionally, pushes each mapped image through callbacks supplied by the caller.
 * updateDirectory rewrites the FROM lines of every flagged Dockerfile with update. The methods are
 * static and share no fields; the only state is on disk, as per-directory update flags and the
 * completion marker, which let an interrupted run be repeated.
 */
package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class DockerfileImageUpdater {
    /**
     * Created in the Dockerfile root after a successful rewrite, so a later run that finds no
     * flagged directories returns quietly instead of failing.
     */
    private static final String COMPLETE_MARKER = ".dockerfile-update-complete";
    private static final String SOURCE_PREFIX = "registry.example/e10/";
    private static final String LOADED_PREFIX = "Loaded image: ";
    /**
     * Case-insensitive and multiline. Group 1 keeps the indentation, the FROM keyword and an
     * optional --platform flag, and group 2 is the image reference up to the next whitespace. A
     * trailing "AS stage" therefore survives a rewrite untouched.
     */
    private static final Pattern FROM = Pattern.compile(
            "(?im)^([\\t ]*FROM[\\t ]+(?:--platform=\\S+[\\t ]+)?)([^\\s]+)");

    private DockerfileImageUpdater() {
    }

    /**
     * Entries whose source and target are equal are skipped. A false result from either callback
     * throws IllegalStateException naming the image, which stops the loop and leaves the earlier
     * entries already renamed or pushed. When saveImageOnly is true, push is never called.
     */
    static void prepareImages(Map<String, String> upgradedImages, boolean saveImageOnly,
                              BiPredicate<String, String> rename, Predicate<String> push) {
        for (Map.Entry<String, String> image : upgradedImages.entrySet()) {
            if (image.getKey().equals(image.getValue())) continue;
            if (!rename.test(image.getKey(), image.getValue())) {
                throw new IllegalStateException(
                        "\u91cd\u547d\u540d\u57fa\u7840\u955c\u50cf\u5931\u8d25: " + image.getKey());
            }
            if (!saveImageOnly && !push.test(image.getValue())) {
                throw new IllegalStateException(
                        "\u63a8\u9001\u57fa\u7840\u955c\u50cf\u5931\u8d25: " + image.getValue());
            }
        }
    }

    /**
     * Works in two phases: every new Dockerfile text is computed before any file is written, so an
     * exception from update leaves all files unchanged. If no directory is flagged, the method
     * throws unless the completion marker exists. A rerun after the marker was written but before
     * the flags were deleted rewrites again, which update accepts because it maps the target
     * repository onto itself.
     */
    static void updateDirectory(Path dockerFilePath, Map<String, String> upgradedImages) throws IOException {
        Map<Path, String> updates = new LinkedHashMap<>();
        try (Stream<Path> paths = Files.list(dockerFilePath)) {
            // Files.list is not recursive, so only immediate subdirectories that hold an entry
            // named update are considered.
            List<Path> directories = paths.filter(Files::isDirectory)
                    .filter(dir -> Files.exists(dir.resolve("update"))).collect(Collectors.toList());
            if (directories.isEmpty()) {
                if (!Files.exists(completionMarker(dockerFilePath))) {
                    throw new IllegalStateException(
                            "\u672a\u627e\u5230\u5e26 update \u6807\u8bb0\u7684 Dockerfile\uff0c\u4fdd\u7559\u57fa\u7840\u955c\u50cf\u7b49\u5f85\u91cd\u8bd5");
                }
                return;
            }
            for (Path directory : directories) {
                // Each flagged directory must contain a Dockerfile; otherwise readAllBytes throws
                // an IOException before anything is written.
                Path dockerfile = directory.resolve("Dockerfile");
                String content = new String(Files.readAllBytes(dockerfile), StandardCharsets.UTF_8);
                updates.put(dockerfile, update(content, upgradedImages));
            }
            // Files are written in directory-listing order. A write failure partway through leaves
            // the earlier files rewritten while every flag is still present.
            for (Map.Entry<Path, String> update : updates.entrySet()) {
                Files.write(update.getKey(), update.getValue().getBytes(StandardCharsets.UTF_8));
            }
            // Files.createFile throws if the file already exists, hence the check first.
            if (!Files.exists(completionMarker(dockerFilePath))) {
                Files.createFile(completionMarker(dockerFilePath));
            }
            // Only the directories that carried an update marker get it removed
            for (Path directory : directories) {
                Files.delete(directory.resolve("update"));
            }
        }
    }

    static Path completionMarker(Path dockerFilePath) {
        return dockerFilePath.resolve(COMPLETE_MARKER);
    }

    /**
     * Example: "Loaded image: registry.example/e10/jdk:17" yields "registry.example/e10/jdk:17".
     * Lines such as "Loaded image ID: ..." do not match, because the prefix requires the colon
     * directly after "image". Output with no matching line throws, since no tag can then be known.
     */
    static List<String> parseLoadedImages(List<String> output) {
        List<String> images = new ArrayList<>();
        for (String line : output) {
            String trimmed = line.trim();
            if (trimmed.startsWith(LOADED_PREFIX)) {
                images.add(trimmed.substring(LOADED_PREFIX.length()).trim());
            }
        }
        if (images.isEmpty()) {
            throw new IllegalStateException(
                    "docker load \u672a\u8fd4\u56de\u5e26\u540d\u79f0\u548c tag \u7684\u955c\u50cf\uff0c\u65e0\u6cd5\u786e\u5b9a\u57fa\u7840\u955c\u50cf\u7248\u672c");
        }
        return images;
    }

    /**
     * Returns a source-to-target map in load order. Example: repository " repo.local/ns// "
     * becomes prefix "repo.local/ns/", so "registry.example/e10/jdk:17" maps to
     * "repo.local/ns/jdk:17". Images outside SOURCE_PREFIX are skipped. The same image listed
     * twice is tolerated, but two different tags of one repository throw. An empty result also
     * throws.
     */
    static Map<String, String> createImageMapping(List<String> loadedImages, String imageRepository) {
        if (imageRepository == null || imageRepository.trim().isEmpty()) {
            throw new IllegalArgumentException("\u955c\u50cf\u4ed3\u5e93\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a");
        }
        String targetPrefix = imageRepository.trim().replaceAll("/+$", "") + "/";
        Map<String, String> images = new LinkedHashMap<>();
        Map<String, String> repositories = new LinkedHashMap<>();
        for (String image : loadedImages) {
            if (!image.startsWith(SOURCE_PREFIX)) continue;
            String repository = repository(image);
            // Keyed by the tag-less repository name, so a different earlier value means a second
            // tag of the same repository.
            String previous = repositories.put(repository, image);
            if (previous != null && !previous.equals(image)) {
                throw new IllegalStateException(
                        "\u5b89\u88c5\u5305\u4e2d\u57fa\u7840\u955c\u50cf\u5b58\u5728\u591a\u4e2a tag: " + previous + ", " + image);
            }
            images.put(image, targetPrefix + image.substring(SOURCE_PREFIX.length()));
        }
        if (images.isEmpty()) {
            throw new IllegalStateException(
                    "\u5b89\u88c5\u5305\u672a\u52a0\u8f7d " + SOURCE_PREFIX + " \u4e0b\u7684\u57fa\u7840\u955c\u50cf");
        }
        return images;
    }

    /**
     * Each replacement is keyed by the repository of both the source and the target, and both map
     * to the exact target. Example: {registry.example/e10/jdk:17 -> repo.local/ns/jdk:17} turns
     * both "FROM registry.example/e10/jdk:11 AS b" and "FROM repo.local/ns/jdk:8" into the :17
     * target. An unmatched reference under SOURCE_PREFIX throws, any other is left as is, and zero
     * rewrites throw.
     */
    static String update(String content, Map<String, String> images) {
        Map<String, String> replacements = new LinkedHashMap<>();
        for (Map.Entry<String, String> image : images.entrySet()) {
            replacements.put(repository(image.getKey()), image.getValue());
            replacements.put(repository(image.getValue()), image.getValue());
        }
        Matcher matcher = FROM.matcher(content);
        // StringBuffer is the type that Matcher.appendReplacement and appendTail accept here.
        StringBuffer result = new StringBuffer();
        int updated = 0;
        while (matcher.find()) {
            String original = matcher.group(2);
            String target = replacements.get(repository(original));
            if (target == null) {
                if (original.startsWith(SOURCE_PREFIX)) {
                    throw new IllegalStateException(
                            "\u672c\u6b21\u5b89\u88c5\u5305\u672a\u63d0\u4f9b Dockerfile \u6240\u9700\u57fa\u7840\u955c\u50cf: " + original);
                }
                continue;
            }
            // quoteReplacement stops a "$" or "\" in the reference from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + target));
            updated++;
        }
        matcher.appendTail(result);
        if (updated == 0) {
            throw new IllegalStateException(
                    "Dockerfile \u7684 FROM \u672a\u5339\u914d\u5230\u672c\u6b21\u5b89\u88c5\u5305\u7684\u57fa\u7840\u955c\u50cf");
        }
        return result.toString();
    }

    /**
     * Strips a digest after "@", then a tag after the last ":" only when that colon follows the
     * last "/". This keeps a registry port: "host:5000/app" stays unchanged, while
     * "host:5000/app:1.0@sha256:x" becomes "host:5000/app".
     */
    private static String repository(String image) {
        int digestIndex = image.indexOf('@');
        String reference = digestIndex < 0 ? image : image.substring(0, digestIndex);
        int tagIndex = reference.lastIndexOf(':');
        return tagIndex > reference.lastIndexOf('/') ? reference.substring(0, tagIndex) : reference;
    }
}
