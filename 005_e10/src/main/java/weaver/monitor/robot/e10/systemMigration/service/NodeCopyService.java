/*
 * Moves a service node from one machine to another in two halves. On the source machine,
 * packageNode zips the install directory into a migration folder under the robot root, leaving out
 * logs, temp, data and similar paths. For gateways it first copies the systemd unit file into that
 * directory, and for Tomcat-style apps it also tars the JDK named by JAVA_HOME in catalina.sh. On
 * the target machine, robotNodeCopyHandler unpacks the zip and rewrites ports, install paths and
 * dubbo/escheduler host addresses in the scripts by literal text replacement through
 * replaceFileStr. Port helpers call lsof and step upward until they find a free port, and external
 * commands run through runCommand.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.util.UtilShell;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * Has no fields, so any instance can be used and every method depends only on its arguments, the
 * file system and the commands it runs.
 */
public class NodeCopyService {

    /** systemd unit 目录：robot.properties 的 weaver.monitor.robot.systemdUnitPath（同 ControllerServer），未配置时为 defaultPath */
    private static String systemdUnitPath(String defaultPath) {
        // The configured value is cast straight to String, so an entry of any other type raises
        // ClassCastException instead of falling back to the default.
        Object path = UtilProperties.getInstance().get("weaver.monitor.robot.systemdUnitPath");
        return path == null ? defaultPath : (String) path;
    }

    /**
     * Target-side half of the copy. It returns the literal "success" or a readable error message,
     * many of them prefixed with this host's inner IP, so callers must treat any other value as
     * failure. Steps that fail after the unpack are only logged, except for the checks that return
     * early.
     */
    public String robotNodeCopyHandler(String installPath, String zipFileName,String serverPort,String javaPath,String serverName,String sourcePort,String sourceInstallPath,String sourceIp){
        String nowServerInstallPtah = "";
        // This inner IP appears in the error messages and also becomes the new dubbo and
        // escheduler host written into the scripts.
        String ip = IPUtil.getInnerIp();
        // The archive is checked before anything is unpacked, so a missing zip leaves the disk
        // untouched.
        if (!new File(zipFileName).exists() || !new File(zipFileName).isFile()){
            SystemMigrationLogger.info("robotNodeCopyHandler--->找不到该文件" + zipFileName + ",请联系管理员");
            return ip + "找不到该文件" + zipFileName + ",请联系管理员";
        }
        SystemMigrationLogger.info("开始解压文件....");
        // File.getName ignores a trailing separator. For example, source "/data/e10/ecology/" with
        // installPath "/opt/" trims to "/opt" and gives "/opt/ecology/".
        String dirName = new File(sourceInstallPath).getName();
        if (installPath.endsWith(File.separator)){
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        nowServerInstallPtah=installPath + File.separator + dirName;
        // The target path copies the source's trailing-separator style so that the later equality
        // test and text replacements compare like with like.
        if (sourceInstallPath.endsWith(File.separator)){
            nowServerInstallPtah=nowServerInstallPtah+File.separator;
        }
        SystemMigrationLogger.info("当前服务所在文件夹："+nowServerInstallPtah);
        // For weaver-im the installPath argument is ignored. It unpacks into the source's parent
        // directory, so the node lands at the same absolute path it had on the source machine.
        if (serverName.equals("weaver-im")){
            installPath = new File(sourceInstallPath).getParent();
        }
        // packageNode writes entries under the folder's own name, so unpacking into installPath
        // recreates installPath/dirName.
        ZipUtils.unpack(new File(zipFileName), new File(installPath));
        if (serverName.equals("weaver-im")){
            nowServerInstallPtah = sourceInstallPath;
        }
        // An archive whose top folder name differs from the source directory name stops the method
        // here.
        if (!new File(nowServerInstallPtah).exists() || !new File(nowServerInstallPtah).isDirectory()){
            SystemMigrationLogger.info("无法获取解压后的文件信息:" + nowServerInstallPtah);
            return "无法获取解压后的文件信息:" + nowServerInstallPtah;
        }

        SystemMigrationLogger.info("文件解压完成:" + zipFileName + ",开始修改catalina.sh中的配置");
        //查看服务类型
        if (serverName.contains("gateway")){
            String  registerSh=nowServerInstallPtah+File.separator+"regist.sh";
            if (new File(registerSh).exists() && new File(registerSh).isFile()){
                //存在:修改列表中的数据
                replaceFileStr(registerSh,sourceInstallPath,nowServerInstallPtah);
                replaceFileStr(registerSh,sourcePort,serverPort);
                String lastDubboIp="dubbo.protocol.host="+sourceIp;
                String nowDubboIp="dubbo.protocol.host="+ip;
                replaceFileStr(registerSh,lastDubboIp,nowDubboIp);
            }else {
                SystemMigrationLogger.info("找不到register.sh，可能网关服务版本较高,不需要改文件");
            }
            String  startSh=nowServerInstallPtah+File.separator+"start.sh";
            // start.sh and stop.sh are required. If either is missing the method returns, but
            // regist.sh may already have been rewritten by then.
            if (!new File(startSh).exists() || !new File(startSh).isFile()){
                SystemMigrationLogger.info(ip+"该文件找不到，"+startSh+"，严重异常，请联系管理员");
                return ip+"该文件找不到，"+startSh+"，严重异常，请联系管理员";
            }
            replaceFileStr(startSh,sourceInstallPath,nowServerInstallPtah);
            replaceFileStr(startSh,sourcePort,serverPort);

            String  stop_sh=nowServerInstallPtah+File.separator+"stop.sh";
            if (!new File(stop_sh).exists() || !new File(stop_sh).isFile()){
                SystemMigrationLogger.info(ip+"该文件找不到，"+stop_sh+"，严重异常，请联系管理员");
                return ip+"该文件找不到，"+stop_sh+"，严重异常，请联系管理员";
            }
            replaceFileStr(stop_sh,sourceInstallPath,nowServerInstallPtah);
            replaceFileStr(stop_sh,sourcePort,serverPort);
            // packageNode puts the unit file into the install directory under
            // serverName_port.service, for example weaver-gateway_8080.service. It is only handled
            // when that file exists.
            String sourceServicePath = nowServerInstallPtah + File.separator+serverName+"_"+sourcePort+".service";
            if (new File(sourceServicePath).exists() && new File(sourceServicePath).isFile()){
                //查看端口是否有变更
                if (!sourcePort.equals(serverPort)){
                    boolean flag = FileUtil.copyFileUsingFileChannels(sourceServicePath, nowServerInstallPtah + File.separator+serverName+"_"+serverPort+".service");
                    // Both the copy result and the file's existence must hold before the method
                    // continues.
                    if (!flag || !new File(nowServerInstallPtah + File.separator+serverName+"_"+serverPort+".service").exists()){
                        SystemMigrationLogger.info(ip+"修改网关注册文件变更端口号失败");
                        return ip+"修改网关注册文件变更端口号失败";
                    }
                }
                String nowServiceath = nowServerInstallPtah + File.separator+serverName+"_"+serverPort+".service";
                replaceFileStr(nowServiceath,sourcePort,serverPort);
                replaceFileStr(nowServiceath,sourceInstallPath,nowServerInstallPtah);

                // The default directory here is /lib/systemd/system, while packageNode reads from
                // /usr/lib/systemd/system by default. Setting the property makes both sides use
                // one directory.
                String newServicePath = systemdUnitPath("/lib/systemd/system") + File.separator+serverName+"_"+serverPort+".service";
                boolean newFlag = FileUtil.copyFileUsingFileChannels(nowServiceath, newServicePath);
                if (!newFlag){
                    SystemMigrationLogger.info(ip+"复制文件失败:" + newServicePath);
                    return ip+"复制文件失败:" + newServicePath;
                }
                // A daemon-reload makes systemd pick up the new unit. The service is not enabled
                // or started in this method.
                String systemctlShell = "systemctl  daemon-reload";
                UtilShell.doLinuxShellByJava(systemctlShell);
                //更新/lib/systemd/system/的service文件 以及reload文件
            }
        }else if(serverName.contains("weaver-im")){
            // For weaver-im this method only logs; it edits no files.
            SystemMigrationLogger.info("weaver-im.properties中的list参数修改放到主线程操作");
        }else {
            //标准 as ws应用
            String  catalinaPath=nowServerInstallPtah+File.separator+"bin"+File.separator+"catalina.sh";
            String  startSh=nowServerInstallPtah+File.separator+"bin"+File.separator+"startup.sh";
            String serverXmlPort=nowServerInstallPtah+File.separator+"conf"+File.separator+"server.xml";
            if (!new File(catalinaPath).exists() || !new File(catalinaPath).isFile()){
                SystemMigrationLogger.info(ip+"无法获取解压后的文件信息:"+catalinaPath);
                return ip+"无法获取解压后的文件信息:"+catalinaPath;
            }
            //检测并修改catalina中的dubbo端口
            try {
                // If the dubbo port in catalina.sh is already taken on this machine,
                // handlerDubboPort moves it first. An exception from either call is logged and the
                // copy continues.
                handlerDubboPort(catalinaPath);
                ZipFolderService.replaceShutDown(-1,serverXmlPort);
            }catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("检测处理dubbo端口异常"+e.toString());
            }
            // Port replacement runs after handlerDubboPort, so a dubbo port that was just
            // rewritten is not undone here.
            replaceFileStr(catalinaPath,sourcePort,serverPort);
            replaceFileStr(serverXmlPort,sourcePort,serverPort);
            SystemMigrationLogger.info("nowServerInstallPtah:" + nowServerInstallPtah+"//sourceInstallPath:"+sourceInstallPath+"///catalinaPath:"+catalinaPath);
            // Path rewriting is skipped when source and target paths are the same string,
            // including their trailing separators.
            if (!sourceInstallPath.equals(nowServerInstallPtah)){
                //替换路径 去掉最后的 / 为避免出现因/被替换导致更换失败
                String sourceStr=sourceInstallPath;
                String targetStr=nowServerInstallPtah;
                // The trailing separator is dropped so the replacement also matches the path where
                // it is written without a slash. For example, "/data/ecology/" becomes
                // "/data/ecology", which matches both "/data/ecology/bin" and "/data/ecology". The
                // target is trimmed only when the source was.
                if (sourceInstallPath.endsWith(File.separator)){
                    sourceStr = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
                    if (nowServerInstallPtah.endsWith(File.separator)){
                        targetStr = nowServerInstallPtah.substring(0, nowServerInstallPtah.length() - 1);
                    }
                }
                // Only the catalina.sh result decides failure; the outcome for startup.sh is
                // ignored.
                boolean relpacleFlag = replaceFileStr(catalinaPath, sourceStr, targetStr);
                SystemMigrationLogger.info("替换路径结果："+relpacleFlag);
                replaceFileStr(startSh,sourceStr,targetStr);
                if (!relpacleFlag){
                    SystemMigrationLogger.info(ip+"替换路径失败，sourceInstallPath："+sourceInstallPath+"//nowServerInstallPtah:"+nowServerInstallPtah);
                    return ip+"替换路径失败，sourceInstallPath："+sourceInstallPath+"//nowServerInstallPtah:"+nowServerInstallPtah;
                }
            }

            //替换地址
            String lastDubboIp="dubbo.protocol.host="+sourceIp;
            String nowDubboIp="dubbo.protocol.host="+ip;
            // replaceFileStr returns true even when nothing matched, so false here means only that
            // the file could not be read or written.
            boolean dubboFlag = replaceFileStr(catalinaPath, lastDubboIp, nowDubboIp);
            if (!dubboFlag){
                SystemMigrationLogger.info("替换dubbo地址失败,请查看日志"+ip);
                return ip+"替换dubbo地址失败,请查看日志";
            }
            //替换escheduler地址
            String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + sourceIp;
            String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + ip;
            // The escheduler replacement result is not checked.
            replaceFileStr(catalinaPath, lastEschedulePrefix, nowEschedulePrefix);

            //自动解压JDK包并设置JAVA_HOME（处理jdk存放位置冲突）
            String jdkPackagePath = zipFileName.substring(0, zipFileName.length() - ".zip".length()) + "_jdk.tar.gz";
            String targetJdkPath = javaPath;
            if (new File(jdkPackagePath).exists() && new File(jdkPackagePath).isFile()) {
                // This can return a fallback directory inside the new install when the source JDK
                // path is already in use on this machine.
                targetJdkPath = unpackJdkWithConflict(jdkPackagePath, javaPath, nowServerInstallPtah);
            } else {
                SystemMigrationLogger.info("未找到JDK包:" + jdkPackagePath + "，使用源JDK路径:" + javaPath);
            }
            // JAVA_HOME is written even when no package was found, using the source machine's
            // path. The result is only logged.
            boolean exportJavaHomePath = MigratonE10Service.exportJavaHomePath(targetJdkPath, catalinaPath);
            SystemMigrationLogger.info("设置JDK地址:" + exportJavaHomePath + "//targetJdkPath:" + targetJdkPath);
        }
        // logs is left out of the archive by getEmonitorExcludePath, so it is recreated here.
        String logsDir=nowServerInstallPtah+File.separator+"logs";
        if (!new File(logsDir).isDirectory()){
            new File(logsDir).mkdirs();
        }
        try {
            // A chmod failure or non-zero exit does not change the "success" result, because the
            // command's output is discarded.
            runCommand("chmod", "-R", "755", nowServerInstallPtah);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("修改文件权限异常:" + e.toString());
        }


        return "success";
    }

    /**
     * Reads the whole file into memory with the platform default charset, replaces all literal
     * occurrences with String.replace, and writes the result back over the file. It returns true
     * whenever reading and writing succeed, even with zero matches, and false on any exception.
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            // 使用 FileReader 读取文件
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            // read returns -1 at end of file, which ends the loop.
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            // 替换内容
            String str = sb.toString().replace(sourceStr, targetStr);
            // 写入替换后的内容到文件
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return  true;
    }

    /**
     * Makes sure the install directory exists, creating missing parents. It returns true if the
     * path already exists.
     */
    public boolean checkEnv(String installPath){
        try {
            if (!new File(installPath).exists()){
                //文件夹不存在，则创建文件夹
                if (!new File(installPath).mkdirs() && !new File(installPath).isDirectory()) {
                    SystemMigrationLogger.info("创建文件夹失败:"+installPath);
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("创建文件夹失败:"+installPath);
        }
        return false;
    }

    /**
     * 检查并打包节点
     * @param installPath 文件夹路径
     * @param nodeCopyFileDir 存放文件夹路径(检查文件存在时需要)
     * @return
     */
    public String packageNode(String installPath,String serverName,String nodeCopyFileDir,String serverPort){
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            //检查文件存放目录 是否存在
            String name = new File(nodeCopyFileDir).getName();
            // Only the last path segment is kept. For example, "/tmp/copy123" becomes
            // "<robotRoot>/migration/copy123".
            nodeCopyFileDir = HelperRobot.getInstance().getRobotRootPath() +File.separator +"migration"+File.separator + name;
            if (!new File(nodeCopyFileDir).exists() || !new File(nodeCopyFileDir).isDirectory()) {
                //不存在则创建文件夹
                SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:" + nodeCopyFileDir);
               new File(nodeCopyFileDir).mkdirs();
            }
            // The unit file is copied into the install directory before zipping so it travels
            // inside the archive. Here the names are matched exactly, whereas the target side uses
            // contains("gateway").
            if (serverName.equals("weaver-gateway")){
                //如果是网关应用复制service文件
                String fileName="weaver-gateway"+"_"+serverPort+".service";
                String filePath = systemdUnitPath("/usr/lib/systemd/system") + File.separator + fileName;
                if (new File(filePath).exists()){
                    String destFilePath = installPath + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                    SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                }
            }else if (serverName.equals("weaver-open-gateway")){
                String fileName="weaver-open-gateway"+"_"+serverPort+".service";
                String filePath = systemdUnitPath("/usr/lib/systemd/system") + File.separator + fileName;

                if (new File(filePath).exists()){
                    String destFilePath = installPath + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath,destFilePath);
                    SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                }
            }
            // An earlier zip for the same serverName in this folder is overwritten.
            String zipFileName=nodeCopyFileDir + File.separator + serverName + ".zip";
            fos = new FileOutputStream(zipFileName);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(installPath);
            SystemMigrationLogger.info("开始压缩文件--->" + installPath + "///:" + zipFileName);
            // Entries are prefixed with the folder name and the excluded paths are skipped. The
            // target side relies on this prefix to find installPath/dirName.
            new ZipFolderService().compressFolderV2(sourceFile, sourceFile.getName(), zos,getEmonitorExcludePath(installPath));
            // The JDK is packaged only for standard nodes, beside the zip. If packaging fails, the
            // result is ignored and the target falls back to the source javaPath.
            if (!serverName.contains("weaver-im") && !serverName.contains("gateway")) {
                String catalinaShPath = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                String jdkPath = getJdkPathFromCatalina(catalinaShPath);
                if (null != jdkPath && !jdkPath.isEmpty() && !"null".equals(jdkPath)) {
                    packageJdkDir(jdkPath, nodeCopyFileDir + File.separator + serverName + "_jdk.tar.gz");
                }
            }
            // finally runs after this return and closes zos, which finishes writing the zip. The
            // file is complete only once the method has returned.
            return zipFileName;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("打包服务异常："+e.toString());
        }finally {
            try {
                if (zos != null) {
                    zos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // A close failure is rethrown unchecked and replaces whatever value would have
                // been returned.
                throw new RuntimeException(e);
            }
        }
        return "faild";
    }


    public String[] getEmonitorExcludePath(String installPath){
        // The trailing separator is removed so the joined paths contain no doubled separator. Some
        // entries end with a separator and others do not.
        if (installPath.endsWith(File.separator)){
            installPath= installPath.substring(0, installPath.length() - 1);
        }

        String[] arrResult = new String[]{installPath + File.separator + "logs",
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator
                , installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "temp" + File.separator,
                installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log"
        };

        return arrResult;
    }


    /**
     * 查询端口进程并递归获取可用端口
     * @param port 待查询端口
     * @return 可用端口
     */
    public static int getAvailablePort(int port) {
        //有进程输出则认为被占用
        String processInfo = getProcessUsingPort(port);
        if (processInfo != null) {
            SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
            port = port + 11;
            return getAvailablePort(port);
        } else {
            SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            return port;
        }
    }

    /**
     * Reads the first -Ddubbo.protocol.port value from catalina.sh. If that port is busy on this
     * machine, it picks a free one with getAvailablePort and writes it back with replaceRpc. If
     * there is no port value, or it is not positive, nothing changes.
     */
    public void handlerDubboPort(String catalinaShPath){
        String content = ZookeeperService.readFileToString(catalinaShPath);
        Integer port = parseDubboPort(content);
        SystemMigrationLogger.info("port:"+port);
        if (null != port && port > 0) {
            String processInfo = getProcessUsingPort(port);
            if (processInfo != null) {
                SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
                // getAvailablePort checks the same port again before stepping, so lsof runs twice
                // for it.
                port = getAvailablePort(port);
                ZipFolderService.replaceRpc(port,catalinaShPath);
            } else {
                SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            }
        }
    }



    /**
     * 从catalina.sh提取dubbo端口号
     * @param input 输入
     * @return 端口
     */
    public static Integer parseDubboPort(String input) {
        // 定义正则表达式
        String regex = "-Ddubbo\\.protocol\\.port=(\\d+)";

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);

        // 匹配输入字符串
        Matcher matcher = pattern.matcher(input);

        // 如果找到匹配项，则提取端口号
        if (matcher.find()) {
            // Only the first match is used. A digit run too long for an int makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(matcher.group(1));
        }

        // 如果没有找到匹配项，返回null
        return null;
    }

    /**
     * 查询端口
     * @param port 端口
     * @return 结果
     */
    public static String getProcessUsingPort(int port) {
        Process process = null;
        try {
            // Only standard output is read; lsof error text is not captured. The method returns
            // null for empty output or any exception.
            process = SecurityProcessProxy.runtimeExec("lsof -i :" + port);
            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            }
            // Output is drained before waiting, so a full pipe cannot block the child process.
            process.waitFor();
            if (result.length() > 0) {
                return result.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    public static String getJdkPathFromCatalina(String catalinaShPath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(catalinaShPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line is skipped if it contains '#' anywhere, not only at its start.
                if (line.contains("#")) {
                    continue;
                }
                if (!line.contains("export JAVA_HOME=")) {
                    continue;
                }
                // The value runs from the first separator to the end of the line. For example,
                // "export JAVA_HOME=/opt/jdk1.8" gives "/opt/jdk1.8". The method returns "" when
                // no line matches or the read fails.
                int index = line.indexOf(File.separator);
                if (index > 0) {
                    return line.substring(index);
                }
            }
            reader.close();
            return "";
        } catch (Exception e) {
            SystemMigrationLogger.info("读取catalina.sh的JAVA_HOME异常:" + e.toString());
            return "";
        }
    }

    /**
     * JDK目录打包为tar.gz
     */
    public boolean packageJdkDir(String jdkPath, String tarGzPath) {
        try {
            File jdkDir = new File(jdkPath);
            if (!jdkDir.exists() || !jdkDir.isDirectory()) {
                SystemMigrationLogger.info("JDK目录不存在，跳过打包:" + jdkPath);
                return false;
            }
            String res = runCommand("tar", "-czf", tarGzPath, "-C", jdkPath, ".");
            SystemMigrationLogger.info("打包JDK目录:" + jdkPath + " 结果:" + res);
            return new File(tarGzPath).exists() && new File(tarGzPath).isFile();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包JDK目录异常:" + e.toString());
            return false;
        }
    }

    /**
     * 目标机器解压JDK包，并处理存放位置冲突
     */
    public String unpackJdkWithConflict(String jdkPackagePath, String sourceJdkPath, String nowServerInstallPtah) {
        String targetJdkPath = sourceJdkPath;
        File targetBinJava = new File(sourceJdkPath + File.separator + "bin" + File.separator + "java");
        if (targetBinJava.exists() && targetBinJava.isFile()) {
            // bin下已存在java则认为该路径被占用
            targetJdkPath = nowServerInstallPtah + File.separator + "jdk";
            SystemMigrationLogger.info("目标机器JDK路径已被占用:" + sourceJdkPath + "，回退到:" + targetJdkPath);
        }
        try {
            runCommand("mkdir", "-p", targetJdkPath);
            String res = runCommand("tar", "-xzf", jdkPackagePath, "-C", targetJdkPath);
            SystemMigrationLogger.info("解压JDK包到:" + targetJdkPath + " 结果:" + res);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("解压JDK包异常:" + e.toString());
        }
        return targetJdkPath;
    }

    /**
     * Arguments go straight to the process without a shell, so there is no globbing or quoting.
     * Standard error is merged into the returned output, and the exit code is not reported.
     */
    private static String runCommand(String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder result = new StringBuilder();
        // The output is read fully before waitFor, so the child cannot stall on a full output
        // buffer.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
        }
        process.waitFor();
        return result.toString();
    }

}
