/*
 * Rewrites a Tomcat catalina.sh startup script in place, and copies the connector port from an old
 * server.xml into a new one. updateCatalinaScript first backs up the script. It then makes one
 * pass over the lines: it replaces the version command branch, adds any missing --add-opens
 * entries before the first export of JDK_JAVA_OPTIONS, and adds -Dsun.io.useCanonCaches=false
 * after the protocol-handler JAVA_OPTS line, before writing the result back. updateServerScript
 * reads the port with a DOM parser, substitutes it as text for a template port in the new file,
 * and rereads the file to verify. main drives only the script update.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 更新Catalina启动脚本
 */
public class TomcatScriptUpdater {

    /**
     * 主函数，用于命令行执行
     * 
     * @param args 命令行参数，第一个参数为文件路径
     */
    public static void main(String[] args) {
        // 默认文件路径
        String filePath = "/Users/someuser/Desktop/catalina.sh";
        
        // 如果有命令行参数，使用命令行指定的路径
        if (args.length > 0) {
            // The first argument overrides the default path, and any further arguments are
            // ignored.
            filePath = args[0];
        }
        
        try {
            // Failures are printed rather than rethrown, so main returns normally even when the
            // update fails.
            updateCatalinaScript(filePath);
            System.out.println("Catalina.sh 文件已成功更新！");
        } catch (Exception e) {
            System.err.println("更新文件时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 更新Catalina.sh脚本中的JDK_JAVA_OPTIONS部分和version命令部分
     * 
     * @param filePath 要更新的Catalina.sh文件路径
     */
    public static void updateCatalinaScript(String filePath) {
        // 备份原文件
        Path path = Paths.get(filePath);
        // The backup name ends with the current epoch milliseconds, so repeated runs keep separate
        // backups instead of overwriting one.
        Path backupPath = Paths.get(filePath + ".bak." + System.currentTimeMillis());
        FileUtil.copy(path, backupPath);
        System.out.println("已创建备份: " + backupPath);
        
        // 读取文件内容
        List<String> lines = FileUtil.readUtf8Lines(filePath);
        // The rewritten script is collected here and written back only after the whole pass, so
        // the file is never edited line by line.
        List<String> newLines = new ArrayList<>();
        
        // 标记是否找到并更新了特定部分
        boolean foundJdkOptionsStart = false;
        boolean updatedJdkOptions = false;
        boolean updatedVersion = false;
        // These flags reflect only lines read so far, so an option counts as present only if it
        // appears before or on the export line and outside the version branch.
        boolean hasLangInvoke = false;
        boolean hasLangReflect = false;
        boolean hasCanonCaches = false;
        
        // 正则表达式用于匹配相关行
        Pattern jdkOptionsPattern = Pattern.compile("JDK_JAVA_OPTIONS=.*--add-opens=java\\.base/java\\.lang.*");
        // 匹配行中任意位置的--add-opens参数（兼容带引号格式）
        Pattern langInvokePattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.invoke=ALL-UNNAMED.*");
        Pattern langReflectPattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.reflect=ALL-UNNAMED.*");
        Pattern exportJdkPattern = Pattern.compile("export JDK_JAVA_OPTIONS");
        // This must match the whole line exactly, including the quotes, for the canon-caches line
        // to be inserted after it.
        Pattern javaOptsProtocolPattern = Pattern.compile("JAVA_OPTS=\"\\$JAVA_OPTS -Djava\\.protocol\\.handler\\.pkgs=org\\.apache\\.catalina\\.webresources\"");
        Pattern javaOptsCanonCachesPattern = Pattern.compile(".*-Dsun\\.io\\.useCanonCaches=false.*");
        
        // 正则表达式用于匹配version部分
        Pattern versionStartPattern = Pattern.compile("elif \\[ \"\\$1\" = \"version\" \\] ; then");
        // version部分以单独一行的else结束
        Pattern versionEndPattern = Pattern.compile("\\s*else\\s*");
        
        // 标记是否在version部分
        boolean inVersionSection = false;
        // This is the replacement body for the version branch, which runs ServerInfo from
        // catalina.jar with $JAVA_OPTS. The Java escapes produce shell text such as eval
        // "\"$_RUNJAVA\"" "$JAVA_OPTS" \.
        List<String> newVersionSection = new ArrayList<>();
        newVersionSection.add("elif [ \"$1\" = \"version\" ] ; then");
        newVersionSection.add("");
        newVersionSection.add("   eval \"\\\"$_RUNJAVA\\\"\" \"$JAVA_OPTS\" \\");
        newVersionSection.add("         -classpath \"\\\"$CATALINA_HOME/lib/catalina.jar\\\"\" \\");
        newVersionSection.add("         org.apache.catalina.util.ServerInfo");
        newVersionSection.add("");
        
        // 遍历文件内容
        for (String line : lines) {
            // 检查是否进入version部分
            if (versionStartPattern.matcher(line).matches()) {
                // From here every line is dropped until a line holding only else and whitespace.
                // For example, the start line, three old body lines and then else become the six
                // replacement lines followed by that else.
                inVersionSection = true;
                // 不添加这一行，因为我们会替换整个部分
                continue;
            }
            
            // 检查是否退出version部分
            if (inVersionSection && versionEndPattern.matcher(line).matches()) {
                // 添加新的version部分
                newLines.addAll(newVersionSection);
                // 添加当前的else行
                newLines.add(line);
                // 更新标记
                inVersionSection = false;
                updatedVersion = true;
                continue;
            }
            
            // 如果在version部分，跳过原有内容
            if (inVersionSection) {
                // Skipping before the option checks means text inside the old version branch never
                // sets the has* flags.
                continue;
            }
            
            // 检查JDK_JAVA_OPTIONS部分起始
            if (jdkOptionsPattern.matcher(line).matches()) {
                foundJdkOptionsStart = true;
            }
            
            // 检查已有的参数（忽略引号差异）
            if (langInvokePattern.matcher(line).matches()) {
                hasLangInvoke = true;
            }
            if (langReflectPattern.matcher(line).matches()) {
                hasLangReflect = true;
            }
            if (javaOptsCanonCachesPattern.matcher(line).matches()) {
                hasCanonCaches = true;
            }
            
            // 在export JDK_JAVA_OPTIONS之前插入参数
            if (foundJdkOptionsStart && exportJdkPattern.matcher(line).matches() && !updatedJdkOptions) {
                // 检查并添加缺失的参数
                if (!hasLangInvoke) {
                    // The inserted lines append to the variable, so earlier options are kept. With
                    // neither option present, both lines go above the export line, invoke first.
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.invoke=ALL-UNNAMED\"");
                }
                if (!hasLangReflect) {
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.reflect=ALL-UNNAMED\"");
                }
                // This is set even when nothing was added, so only the first export following a
                // matching JDK_JAVA_OPTIONS line is handled.
                updatedJdkOptions = true;
            }
            
            // Every line outside the version branch keeps its original order, and inserts go
            // directly before or after it.
            newLines.add(line);
            
            // 在JAVA_OPTS -Djava.protocol.handler.pkgs 之后插入-Dsun.io.useCanonCaches=false
            if (javaOptsProtocolPattern.matcher(line).matches() && !hasCanonCaches) {
                // This is added only when the canon-caches option was not seen on an earlier line
                // or on this one.
                newLines.add("JAVA_OPTS=\"$JAVA_OPTS -Dsun.io.useCanonCaches=false\"");
            }
        }
        
        // 如果未找到或未正确更新JDK_JAVA_OPTIONS部分，输出警告
        if (!foundJdkOptionsStart || !updatedJdkOptions) {
            // Warnings do not stop the write, so the file is rewritten whether or not these parts
            // were updated.
            System.out.println("警告: 未找到合适的JDK_JAVA_OPTIONS区块进行更新，请检查文件格式是否发生变化。");
        }
        
        // 如果未找到或未正确更新version部分，输出警告
        if (!updatedVersion) {
            System.out.println("警告: 未找到version命令部分进行更新，请检查文件格式是否发生变化。");
        }
        
        // 写入更新后的内容到文件
        FileUtil.writeUtf8Lines(newLines, filePath);
    }
    
    /**
     * 复制老 server.xml 的端口配置，并写入新 server.xml
     *
     * @param oldFilePath 老 server.xml 路径
     * @param newFilePath 新 server.xml 路径
     */
    public static void updateServerScript(String oldFilePath, String newFilePath) {
        try {
            File oldServerXml = new File(oldFilePath);
            File newServerXml = new File(newFilePath);

            // Both paths must be regular files before any parsing, so a missing new file fails
            // before the old one is read.
            if (!oldServerXml.isFile()) {
                throw new IllegalStateException("原 server.xml 不存在: " + oldFilePath);
            }
            if (!newServerXml.isFile()) {
                throw new IllegalStateException("新 server.xml 不存在: " + newFilePath);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations and external entities are rejected, so an old server.xml
            // carrying a DOCTYPE fails to parse, and that failure is wrapped below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(oldServerXml);

            NodeList connectors = document.getElementsByTagName("Connector");
            String port = "";
            // The port comes from the first Connector in document order that has one. For example,
            // a connector without a port, then port="8080", then port="8443" yields 8080.
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.hasAttribute("port")) {
                    port = connector.getAttribute("port");
                    System.out.println("找到Connector端口: " + port);
                    break;
                }
            }
            if (StrUtil.isEmpty(port)) {
                throw new IllegalStateException("原 server.xml 未找到 Connector 端口: " + oldFilePath);
            }
            // The new file is edited as plain text rather than through the DOM, so its formatting
            // and comments stay as they were.
            String content = FileUtil.readUtf8String(newServerXml);

            // 查找模板端口 port="6666"，替换为原 server.xml 中的端口
            String templatePort = "port=\"6666\"";
            if (!content.contains(templatePort)) {
                throw new IllegalStateException("新 server.xml 未找到模板端口 6666: " + newFilePath);
            }
            String targetPort = "port=\"" + port + "\"";
            // String.replace swaps every occurrence, so each port="6666" anywhere in the new file
            // becomes the old port, for example port="8080".
            FileUtil.writeUtf8String(content.replace(templatePort, targetPort), newServerXml);
            // The file is reread from disk to confirm the written content, rather than relying on
            // the in-memory string.
            String writtenContent = FileUtil.readUtf8String(newServerXml);
            if (!writtenContent.contains(targetPort)) {
                throw new IllegalStateException("server.xml 端口写入后校验失败，目标端口: " + port);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions, including the IllegalStateExceptions thrown above, pass through
            // unwrapped.
            throw e;
        } catch (Exception e) {
            // Checked parser, configuration and I/O exceptions are wrapped here with their cause
            // kept.
            throw new IllegalStateException("更新 server.xml 失败: " + e.getMessage(), e);
        }
    }
}
