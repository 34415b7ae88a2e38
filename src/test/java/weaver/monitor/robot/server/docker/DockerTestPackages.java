package weaver.monitor.robot.server.docker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a Docker static package for tries: docker/ with the 8 engine binaries as small fake
 * 64-bit x86_64 ELF files that carry "STUB_VERSION=&lt;marker&gt;" (read by stubs/docker), packed
 * with GNU tar as docker-&lt;version&gt;-x86_64.tgz.
 */
public final class DockerTestPackages {

    public static final List<String> BINARIES = Arrays.asList("docker", "dockerd", "docker-init", "docker-proxy",
            "containerd", "containerd-shim-runc-v2", "ctr", "runc");

    private DockerTestPackages() {
    }

    public static void writeBinaries(File dir, String marker) throws Exception {
        dir.mkdirs();
        for (String name : BINARIES) {
            byte[] header = new byte[64];
            header[0] = 0x7f;
            header[1] = 'E';
            header[2] = 'L';
            header[3] = 'F';
            header[4] = 2;
            header[5] = 1;
            header[6] = 1;
            header[18] = 62;
            byte[] text = ("\nSTUB_VERSION=" + marker + "\n").getBytes(StandardCharsets.US_ASCII);
            byte[] content = Arrays.copyOf(header, header.length + text.length);
            System.arraycopy(text, 0, content, header.length, text.length);
            File file = new File(dir, name);
            Files.write(file.toPath(), content);
            file.setExecutable(true);
        }
    }

    /**
     * @return the package file docker-&lt;version&gt;-x86_64.tgz in target
     */
    public static File build(File work, File target, String version, String marker) throws Exception {
        File root = new File(work, "pkg-" + version + "-" + marker);
        writeBinaries(new File(root, "docker"), marker);
        target.mkdirs();
        File pkg = new File(target, "docker-" + version + "-x86_64.tgz");
        Process process = new ProcessBuilder("tar", "--format=gnu", "--owner=0", "--group=0", "-czf",
                pkg.getAbsolutePath(), "-C", root.getAbsolutePath(), "docker").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("tar failed");
        }
        return pkg;
    }

    public static String sha256(File file) throws Exception {
        return DockerEngineUpgradeService.DockerPackageInspector.sha256(file);
    }
}
