package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 系统迁移的打包：源环境的服务、nginx、jdk、nacos 配置打成 zip 放到 &lt;robot&gt;/migration/&lt;uuid&gt;，
 * 以及 catalina.sh / server.xml 中端口的改写。
 */
public class ZipFolderService {

    /** 迁移包目录 */
    public static final String MIGRATION_DIR = MonitroConfig.init().resinHome + File.separator + "migration";

    /** 更换IP前的配置备份目录 */
    public static final String BAK_DB_IP_BAK = MonitroConfig.init().resinHome + File.separator + "bak_db_ip_bak";

    /** 主控同步过来的已打包服务 */
    private static volatile String alreadyPackServer = "0";

    /** zipFileByIp 打出的包 */
    public String zip_robot_path;

    public static void setAlreadyPackServer(String value) {
        alreadyPackServer = value;
    }

    private static File uuidDir(String migrationUuid) {
        File dir = new File(MIGRATION_DIR, migrationUuid);
        dir.mkdirs();
        return dir;
    }

    /**
     * 递归压缩，excludePaths 中的路径（文件或目录，前缀匹配）跳过
     */
    public void compressFolderV2(File source, String baseName, ZipOutputStream zos, String[] excludePaths) throws IOException {
        String abs = source.getAbsolutePath();
        if (excludePaths != null) {
            for (String ex : excludePaths) {
                if (ex == null || ex.isEmpty()) {
                    continue;
                }
                String exAbs = new File(ex).getAbsolutePath();
                if (abs.equals(exAbs) || abs.startsWith(exAbs.endsWith(File.separator) ? exAbs : exAbs + File.separator)) {
                    return;
                }
            }
        }
        if (source.isDirectory()) {
            File[] files = source.listFiles();
            if (files == null || files.length == 0) {
                zos.putNextEntry(new ZipEntry(baseName + "/"));
                zos.closeEntry();
                return;
            }
            for (File f : files) {
                compressFolderV2(f, baseName + "/" + f.getName(), zos, excludePaths);
            }
        } else if (source.isFile()) {
            zos.putNextEntry(new ZipEntry(baseName));
            try (InputStream in = new FileInputStream(source)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
            }
            zos.closeEntry();
        }
    }

    /** 把 srcPath 打进 zipFile，条目名相对 basePath */
    public boolean zipForMigration(String srcPath, String zipFile, String basePath) {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        String rel = new File(basePath).toURI().relativize(src.toURI()).getPath();
        new File(zipFile).getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (rel.isEmpty()) {
                File[] files = src.listFiles();
                if (files != null) {
                    for (File f : files) {
                        compressFolderV2(f, f.getName(), zos, null);
                    }
                }
            } else {
                compressFolderV2(src, rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel, zos, null);
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("打包" + srcPath + "失败:" + e);
            return false;
        }
    }

    private String zipDir(String dir, File zipFile, String[] exclude) {
        File src = new File(dir);
        if (!src.isDirectory()) {
            SystemMigrationLogger.info("打包目录不存在:" + dir);
            return "";
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            compressFolderV2(src, src.getName(), zos, exclude);
            return zipFile.getAbsolutePath();
        } catch (Exception e) {
            SystemMigrationLogger.info("打包" + dir + "失败:" + e);
            return "";
        }
    }

    public String collectNacosConfigStandAnlone(String sourcePath) {
        File dir = new File(MIGRATION_DIR, "nacos");
        dir.mkdirs();
        return zipDir(sourcePath, new File(dir, "nacosConfig.zip"), null);
    }

    public String packageNginxConfigDir(String nginxConfigDir, String migrationUuid) {
        return zipDir(nginxConfigDir, new File(uuidDir(migrationUuid), "nginx_conf.d.zip"), null);
    }

    public String packageJDK17(String jdk17Path, String migrationUuid) {
        return zipDir(jdk17Path, new File(uuidDir(migrationUuid), "jdk17.zip"), null);
    }

    public String nginxPackageLogic(String installPath, String migrationUuid, String nginxZipName) {
        String name = nginxZipName.endsWith(".zip") ? nginxZipName : nginxZipName + ".zip";
        return zipDir(installPath, new File(uuidDir(migrationUuid), name),
                new String[]{installPath + File.separator + "logs", installPath + File.separator + "temp"});
    }

    /**
     * 按 ip 打包本机服务：xcRobotServerInstallStr 为逗号分隔的安装目录，logs/temp 不打；
     * imMigrationFlag 为 1 时一并打包 IM 的 imConfig.txt 与 fileConfig.properties
     */
    public boolean zipFileByIp(String ip, String migrationUuid, String xcRobotServerInstallStr, String imMigrationFlag) throws IOException {
        if (xcRobotServerInstallStr == null || xcRobotServerInstallStr.trim().isEmpty()) {
            SystemMigrationLogger.info("没有需要打包的服务");
            return false;
        }
        File zip = new File(uuidDir(migrationUuid), ip + ".zip");
        boolean packed = false;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String installPath : xcRobotServerInstallStr.split(",")) {
                File dir = new File(installPath.trim());
                if (!dir.isDirectory()) {
                    SystemMigrationLogger.info("服务目录不存在:" + installPath);
                    continue;
                }
                compressFolderV2(dir, dir.getName(), zos, new String[]{dir + File.separator + "logs", dir + File.separator + "temp"});
                packed = true;
            }
            if ("1".equals(imMigrationFlag)) {
                String conf = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "importantConfig";
                for (String name : new String[]{"imConfig.txt", "fileConfig.properties"}) {
                    File f = new File(conf, name);
                    if (f.isFile()) {
                        compressFolderV2(f, "importantConfig/" + name, zos, null);
                    }
                }
            }
        }
        if (!packed) {
            SystemMigrationLogger.info("没有可打包的服务目录:" + xcRobotServerInstallStr);
            zip.delete();
            return false;
        }
        zip_robot_path = zip.getAbsolutePath();
        SystemMigrationLogger.info("按ip打包完成:" + zip_robot_path + "，已打包服务:" + alreadyPackServer);
        return true;
    }

    /** 更换IP前备份配置：安装目录（不含logs/temp）打进 BAK_DB_IP_BAK/dataStr/source/servername.zip */
    public boolean bakupReplaceConfig(String installPath, String servername, String dataStr) {
        File dir = new File(BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source");
        dir.mkdirs();
        String res = zipDir(installPath, new File(dir, servername + ".zip"),
                new String[]{installPath + File.separator + "logs", installPath + File.separator + "temp"});
        return res.length() > 1;
    }

    /** 单体环境 nacos 配置打包：E10 为 nacosData.zip，其他服务为 nacosData_&lt;服务名&gt;.zip */
    public boolean zipStandAloneMethod(String sourceNacosPath, String migrationUuid, String servername) {
        String name = "E10".equals(servername) ? "nacosData.zip" : "nacosData_" + servername + ".zip";
        return zipDir(sourceNacosPath, new File(uuidDir(migrationUuid), name), null).length() > 1;
    }

    private static boolean replaceInFile(String path, Pattern pattern, String replacement) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                SystemMigrationLogger.info("文件不存在:" + path);
                return false;
            }
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher m = pattern.matcher(content);
            if (!m.find()) {
                SystemMigrationLogger.info(path + "中没有匹配:" + pattern.pattern());
                return false;
            }
            Files.write(file.toPath(), m.replaceAll(replacement).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("修改" + path + "失败:" + e);
            return false;
        }
    }

    /** catalina.sh 中 dubbo 端口 -Ddubbo.protocol.port=N 改为 port */
    public static boolean replaceRpc(int port, String catalinaPath) {
        return replaceInFile(catalinaPath, Pattern.compile("-Ddubbo\\.protocol\\.port=\\d+"), "-Ddubbo.protocol.port=" + port);
    }

    /** server.xml 中 &lt;Server port="N" shutdown=...&gt; 的关闭端口改为 port（-1 即关闭） */
    public static boolean replaceShutDown(int port, String serverXmlPath) {
        return replaceInFile(serverXmlPath, Pattern.compile("(<Server\\s+port=\")-?\\d+(\")"), "$1" + port + "$2");
    }
}
