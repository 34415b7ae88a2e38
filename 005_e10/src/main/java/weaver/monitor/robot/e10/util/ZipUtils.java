/*
 * Writes log files into a caller-supplied ZipOutputStream for log download, optionally limited to
 * a time range, and separately builds a zip from whole folders. compressbyType is the entry point:
 * a path with "*" goes to compressFuzzy, a file goes to compressFile, and a directory goes to
 * compressDir, which calls compressFile for each child. compressFile either copies the bytes as
 * they are, or, when needCheck is set with the "Resin" key, keeps a time window through
 * GetLogFileUtils or picks whole files by date. The static fields logString, messageStr and merge
 * are shared by all calls, and no method here clears them. addZip and its two helpers open and
 * close their own archive, independent of the rest.
 */
package weaver.monitor.robot.e10.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.e10.action.log.SystemLogServer;

/**
 * @Classname ZipUtils
 */
public class ZipUtils {

    /**
     * Collects the names of .log files that were cut down to their tail, each one preceded by "、".
     */
    private static StringBuilder messageStr = new StringBuilder("");
    private static Logger logger = LogManager.getLogger(ZipUtils.class);

    /**
     * Names already archived by compressbyType. Because this set is static, every later call uses
     * it to skip or mark repeats.
     */
    public static Set<String> logString = new HashSet<String>();
    /**
     * Set to true once compressFuzzy compresses a matching file.
     */
    private static Boolean merge = false;
    /**
     * 将单个文件写入压缩包，需要检查时按时间范围筛选
     * @param oldFile
     * @param fs
     * @param file
     * @param zos
     * @param baseDir
     * @throws IOException
     */
    public static void compressFile(String oldFile, List<String> fs, Boolean needCheck, File file, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {
        if (!file.exists())
            return;
        logger.info("日志下载:downloadFileName:" + file.getPath() + " " + file.getName());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the "Resin" key with needCheck takes the time-filtered path. Every other file is
        // copied whole, apart from the size cap below.
        if (!(needCheck && key.equals("Resin"))) {
            // 直接写入文件内容
            RandomAccessFile fileRead = null;
            try {
                fileRead = new RandomAccessFile(file, "r");
                long fileLength = fileRead.length();
                // A .log file longer than 1 GiB minus 4 bytes keeps only its last 1073741820
                // bytes. A file of 1073741900 bytes is read from offset 80.
                if (file.getName().endsWith(".log") && fileLength > 1024 * 1024 * 1024 - 4){
                    // 过大的.log文件只读取末尾部分
                    messageStr.append("、").append(file.getName());
                    fileRead.seek(fileLength - (1024 * 1024 * 1024 - 4));
                } else {
                    fileRead.seek(0);
                }
                // The entry is left open here; ZipOutputStream finishes it at the next
                // putNextEntry or when the stream is closed.
                ZipEntry entry = new ZipEntry(baseDir + file.getName());
                zos.putNextEntry(entry);
                byte[] buf = new byte[1024];
                int hasRead = 0;
                while ((hasRead = fileRead.read(buf)) != -1) {
                    zos.write(buf, 0, hasRead);
                }
            } finally {
                try {
                    if (fileRead != null) {
                        fileRead.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 解压Resin的gz日志，构造压缩包中的条目名
            if (needCheck && key.equals("Resin")&&!(file.getName().endsWith("log.gz")||file.getName().endsWith("out.gz"))) {
                String oldFileName = file.getName();
                String newFile = UncompressFileGZIP.doUncompressFile(file.getPath(), file.getParentFile() + UUID.randomUUID().toString() + ".log");
                ZipEntry entry = null;
                if (!StringUtils.isEmpty(newFile)) {
                    file = new File(newFile);
                    if (fs != null) {
                        StringBuilder fileNames = new StringBuilder();
                        fileNames.append(fs.get(0));
                        fileNames.append(oldFile);
                        // The entry name is built from the pattern pieces. Pattern "jvm-*.log.gz"
                        // gives pieces [jvm-, .log.gz], and "jvm-2.log.gz" becomes "jvm-2.log".
                        fileNames.append(fs.get(1).substring(0, fs.get(1).length() - 3));
                        // When the trimmed wildcard part is "1", the entry is the original name
                        // minus its last three characters, so "jvm-1.log.gz" becomes "jvm-1.log".
                        if (!"1".equals(oldFile)) {
                            entry = new ZipEntry(baseDir + fileNames.toString());
                        } else {
                            entry = new ZipEntry(baseDir + oldFileName.substring(0, oldFileName.length() - 3));
                        }
                    } else {
                        // Outside wildcard matching, the entry keeps the file name with any
                        // trailing ".gz" removed.
                        entry = new ZipEntry(baseDir + StringUtils.removeEnd(oldFileName, ".gz"));
                    }
                } else {
                    // If decompression gave no file, the original name is used and the original
                    // file is scanned.
                    entry = new ZipEntry(baseDir + oldFileName);
                }
                // 获取时间范围内的起始位置
                try {
                    // A result of -1 makes the method return before any entry is created, so the
                    // file is left out of the archive.
                    Long indexStartTime = GetLogFileUtils.getIndexFindTime(startStr, endStr, file, "");
                    logger.info("日志下载:获取到insexStartTime" + indexStartTime);
                    if (fs == null && indexStartTime == -1) {
                    }
                    // For a tar.gz name reached with no oldFile, the entry name drops the last 20
                    // characters of the file name. This is the same cut that compressbyType uses
                    // for its repeat keys.
                    if (oldFile == null && oldFileName.contains("tar.gz")) {
                        String oldFileNameSub = oldFileName.substring(0, oldFileName.length() - 20);
                        entry = new ZipEntry(baseDir + oldFileNameSub);
                    }
                    if (indexStartTime == -1)
                        return;
                    zos.putNextEntry(entry);
                    // Level 1 is set on the whole stream, so it stays in effect for every entry
                    // written after this one.
                    zos.setLevel(1);
                    if (indexStartTime == -1) {
                        GetLogFileUtils.getIndexListByKeys(0L, endStr, file, zos, startStr);
                    } else {
                        // Streams the file from the found offset into the open entry, passing the
                        // range strings along.
                        GetLogFileUtils.getIndexListByKeys(indexStartTime, endStr, file, zos, startStr);
                    }
                    logger.info("日志下载:getListindex" + indexStartTime);
                    if (!StringUtils.isEmpty(newFile)) {
                        file.delete();
                    }
                } catch (Exception e) {
                    // The exception is logged and rethrown, and the finally block still deletes
                    // the decompressed copy.
                    logger.info("日志下载:downloadFileName:" + e);
                    throw e;
                } finally {
                    if (!StringUtils.isEmpty(newFile)) {
                        file.delete();
                    }
                }
            } else {
                // Date-named files are picked through SystemLogServer.stringMapMap, keyed first by
                // the date part and then by the prefix. A known prefix with a count of 5 or less
                // is added whole, and a count above 5 leaves the file out. An unknown date or
                // prefix falls back to the modification-time check.
                String[] info = LogFileCounterUtils.extractInfoFromFilename(file.getName());
                if (info != null){
                    System.out.println("  " + file.getName() + " -> 前缀: " + info[0] + ", 日期: " + info[1]);
                    assert info != null;
                    Map<String, Integer> stringIntegerMap = SystemLogServer.stringMapMap.get(info[1]);
                    if (stringIntegerMap != null){
                        Integer i = stringIntegerMap.get(info[0]);
                        if (i == null){
                            compressFileByDate (file, zos, baseDir, startStr, endStr);
                        }else if (i <= 5){
                            insertZip(file, zos, baseDir);
                        }
                    }else {
                        compressFileByDate (file, zos, baseDir, startStr, endStr);
                    }
                }else {
                    // A file whose name does not match is added whole when its last-modified time
                    // lies strictly between startStr and endStr, in either order. A time equal to
                    // a bound, or a string that does not parse as "yyyy-MM-dd HH:mm:ss", leaves
                    // the file out without any message.
                    System.out.println("  " + file.getName() + " -> 格式不匹配");
                    long creationTime = file.lastModified();
                    Date date = new Date(creationTime);
                    try {
                        int i1 = date.compareTo(dateFormat.parse(startStr)) ;
                        int i2 = date.compareTo(dateFormat.parse(endStr)) ;
                        if ((i1 > 0 && i2 < 0) || (i1 < 0 && i2 > 0)){
                            insertZip(file, zos, baseDir);
                        }
                    }catch (Exception e){
                    }
                }
            }
        }
    }

    /**
     * Adds the whole file when its last-modified time lies strictly inside the range. Any
     * exception is swallowed, including an IOException from insertZip.
     */
    private static void compressFileByDate(File file, ZipOutputStream zos, String baseDir, String startStr, String endStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long creationTime = file.lastModified();
        Date date = new Date(creationTime);
        try {
            int i1 = date.compareTo(dateFormat.parse(startStr)) ;
            int i2 = date.compareTo(dateFormat.parse(endStr)) ;
            if ((i1 > 0 && i2 < 0) || (i1 < 0 && i2 > 0)){
                insertZip(file, zos, baseDir);
            }
        }catch (Exception e){
        }
    }

    /**
     * Copies the whole file into a new entry named baseDir plus the file name, then closes the
     * entry. The input stream is closed even when writing fails.
     */
    private static void insertZip(File file, ZipOutputStream zos, String baseDir) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
        try {
            zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        } finally {
            fileInputStream.close();
        }
        zos.closeEntry();
    }

    /**
     * 文件夹类型
     * @param dir
     * @throws IOException
     */
    public static void compressDir(Boolean needCheck, File dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {
        // Each direct child is handed to compressFile with no wildcard pieces, in the order that
        // listFiles returns them.
        if (!dir.exists())
            return;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // TopCpu files go under a TopCpu folder. Other keys use the directory's own name,
            // joined with '/'.
            if (key.equals("TopCpu")) {
                compressFile(null, null, needCheck, file, zos, baseDir + "TopCpu" + "/", startStr, endStr, key);
            } else {
                compressFile(null, null, needCheck, file, zos, baseDir + dir.getName() + "/", startStr, endStr, key);
            }
        }
    }
    /**
     * 模糊查询
     * @param dir
     * @throws IOException
     */
    public static void compressFuzzy(Boolean needCheck, String dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws IOException {
        // Splits the path at its last "/" into a folder and a pattern, then splits the pattern at
        // each "*". "logs/jvm-*.log.gz" gives folder "logs" and pieces [jvm-, .log.gz].
        File file = new File(dir.substring(0, dir.lastIndexOf("/")));
        String filesname = dir.substring(dir.lastIndexOf("/") + 1);
        List<String> fS = Arrays.asList(filesname.split("\\*"));
        if (!file.exists())
            return;
        File[] files = file.listFiles();
        //排序
        paiXu1(files);
        String oldFile = null;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean flag = true;
            oldFile = f.getName();
            // A file matches when its name contains every piece and ends with the second piece, so
            // "jvm-2.log.gz" matches and "jvm-2.log" does not.
            for (String s : fS) {
                if (!f.getName().contains(s)) {
                    flag = false;
                    break;
                }
                if (!f.getName().endsWith(fS.get(1))) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                continue;
            } else {
                merge = true;
                // Trimming each piece leaves the wildcard part: "jvm-2.log.gz" becomes "2.log.gz"
                // and then "2", which compressFile uses for the entry name. Entries go into a
                // folder named after the pattern itself.
                for (String s : fS) {
                    oldFile = trimStr(oldFile, s);
                }
                if (filesname.contains(".gz")) {
                    compressFile(oldFile, fS, needCheck, f, zos, baseDir + filesname + "/", startStr, endStr, key);
                } else {
                    compressFile(oldFile, fS, needCheck, f, zos, baseDir + filesname + "/", startStr, endStr, key);
                }
                continue;
            }
        }
    }

    /**
     * Sorts the array in place, ascending by File.compareTo (pathname order), by swapping
     * out-of-order pairs. The cost grows with the square of the file count.
     */
    public static void paiXu1(File[] ll) {
        File fe;
        for (int i = 0; i < ll.length; i++) {
            for (int j = i + 1; j < ll.length; j++) {
                if (ll[i].compareTo(ll[j]) > 0) {
                    fe = ll[i];
                    ll[i] = ll[j];
                    ll[j] = fe;
                }
            }
        }
    }

    /**
     * Removes indexStr from str. If it sits at the start, the prefix is dropped; if it sits at the
     * end, the suffix is dropped; if it sits in the middle, everything from its first occurrence
     * on is cut. "jvm-2.log.gz" with "jvm-" gives "2.log.gz", and "a-b-c" with "-b" gives "a". A
     * null str gives null.
     */
    public static String trimStr(String str, String indexStr) {
        if (str == null)
            return null;
        StringBuilder newStr = new StringBuilder(str);
        if (newStr.indexOf(indexStr) == 0) {
            newStr = new StringBuilder(newStr.substring(indexStr.length()));
        }else if (newStr.indexOf(indexStr) == newStr.length() - indexStr.length()) {
            newStr = new StringBuilder(newStr.substring(0, newStr.lastIndexOf(indexStr)));
        }else if (newStr.indexOf(indexStr) < newStr.length() - indexStr.length()) {
            newStr = new StringBuilder(newStr.substring(0, newStr.indexOf(indexStr)));
        }
        return newStr.toString();
    }

    /**
     * An empty src does nothing. A wildcard path is compressed by compressFuzzy and is then still
     * checked as a literal path, which normally does not exist and so returns.
     */
    public static void compressbyType(Boolean needCheck, String src, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) throws Exception {
        if (UtilString.isEmpty(src))
            return;
        if (src.contains("*")) {
            compressFuzzy(needCheck, src, zos, baseDir, startStr, endStr, key);
        }
        File srcFile = new File(src);
        if (!srcFile.exists())
            return;
        if (srcFile.isFile()) {
            // Under weaver-im, every file is archived, and a repeat is marked by passing its key
            // as oldFile. For tar.gz the key is the name minus its last 20 characters; otherwise
            // it is the full name. A passed oldFile also stops compressFile from renaming the
            // tar.gz entry.
            if (src.contains("weaver-im")) {
                if (srcFile.getName().endsWith("tar.gz")) {
                    String substring = srcFile.getName().substring(0, srcFile.getName().length() - 20);
                    if (logString.contains(substring)) {
                        compressFile(substring, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    } else {
                        logString.add(substring);
                        compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    }
                } else {
                    if (logString.contains(srcFile.getName())) {
                        compressFile(srcFile.getName(), null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    } else {
                        logString.add(srcFile.getName());
                        compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
                    }
                }
            } else {
                // Elsewhere, a file whose name was already archived is skipped even if it sits in
                // another folder, because logString holds bare names.
                if (logString.contains(srcFile.getName())) {
                    return;
                }
                logString.add(srcFile.getName());
                compressFile(null, null, needCheck, srcFile, zos, baseDir, startStr, endStr, key);
            }
        } else if (srcFile.isDirectory()) {
            compressDir(needCheck, srcFile, zos, baseDir, startStr, endStr, key);
        }
    }

    /**
     * Builds a new zip at zipFile from the given paths, creating missing parent folders first. A
     * folder is stored under its own name with its subfolders nested inside. A plain file gets an
     * empty parent, so its entry name is "/" plus its name. An IOException is printed, not thrown.
     */
    public static void addZip(List<String> sourceFolders, String zipFile) {
        try {
            createParentDirectory(zipFile);
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            try {
                for (String folderPath : sourceFolders) {
                    File file = new File(folderPath);
                    if (file.isDirectory()) {
                        addFolderToZip(file, file.getName(), zos);
                    } else {
                        addFileToZip(file, "", zos);
                    }
                }
            } finally {
                zos.close();
                fos.close();
            }
            System.out.println("ZIP 文件创建成功！");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into subfolders, adding "/" and the folder name to the entry prefix each time.
     * Empty folders add no entry.
     */
    private static void addFolderToZip(File folder, String parentFolder, ZipOutputStream zos) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addFolderToZip(file, parentFolder + "/" + file.getName(), zos);
            } else {
                addFileToZip(file, parentFolder, zos);
            }
        }
    }
    /**
     * Copies one file into an entry named parentFolder, then "/", then the file name, and closes
     * the entry before closing the input stream.
     */
    private static void addFileToZip(File file, String parentFolder, ZipOutputStream zos) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ZipEntry zipEntry = new ZipEntry(parentFolder + "/" + file.getName());
            zos.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        } finally {
            fis.close();
        }
    }
    /**
     * Creates every missing folder above filePath.
     */
    private static void createParentDirectory(String filePath) throws IOException {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
    }
}
