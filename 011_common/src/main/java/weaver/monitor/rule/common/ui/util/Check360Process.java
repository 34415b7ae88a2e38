package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import weaver.monitor.util.SecurityProcessProxy;

/**
 * 检测360安全卫士和杀毒软件进程
 */
public class Check360Process {

    // 360安全卫士进程关键字
    private static final Set<String> SECURITY_360_KEYWORDS = new HashSet<String>(){
        {
            add("360tray");
            add("360safe");

        }
    };

    // 360杀毒软件进程关键字
    private static final Set<String> ANTIVIRUS_360_KEYWORDS = new HashSet<String>(){{add("360sd");}};

    //火绒
    private static final Set<String> HUORONG_KEYWORDS = new HashSet<String>(){{add("hipstray");
    add("usysdiag");
    }};

    /**
     * 检查360安全卫士是否正在运行
     * @return true=运行中, false=未运行
     */
    public static boolean is360SecurityRunning() {
        try {
            return checkProcessRunning(SECURITY_360_KEYWORDS);

        } catch (IOException e) {
            // Checked exceptions are rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    public static boolean is360AntivirusRunning() {
        try {
            return checkProcessRunning(ANTIVIRUS_360_KEYWORDS);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 检查火绒相关进程是否正在运行
     */
    public static boolean isHuorongRunning() {
        try {
            return checkProcessRunning(HUORONG_KEYWORDS);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查360相关进程是否正在运行
     */
    public static boolean is360ProcessRunning() throws IOException, InterruptedException {
        // Each check starts its own tasklist run. The second runs only if the first finds nothing.
        return is360SecurityRunning() || is360AntivirusRunning();
    }


    /**
     * 通用进程检测方法
     * @param keywords 进程关键字集合
     * @return 是否找到匹配进程
     */
    private static boolean checkProcessRunning(Set<String> keywords)
            throws IOException, InterruptedException {
        // 创建进程构建器
        ProcessBuilder pb = new ProcessBuilder(
                "cmd.exe", "/c", "tasklist", "/nh", "/fo", "csv"
        );
        // Error output is merged into the same stream, so its lines are scanned like process
        // lines.
        pb.redirectErrorStream(true);

        // 启动进程
        Process process = SecurityProcessProxy.processStart(pb);

        // 读取输出流（处理中文编码）
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "GBK")
        )) {

            String line;
            while ((line = br.readLine()) != null) {
                // 解析CSV格式进程信息
                String[] parts = line.replace("\"", "").split(",");
                if (parts.length > 0) {
                    String processName = parts[0].toLowerCase();

                    // 检查进程名是否包含关键字
                    for (String keyword : keywords) {
                        // Both sides are lowercased and matched by substring, so "360Tray.exe"
                        // matches "360tray".
                        if (processName.contains(keyword.toLowerCase())) {
                            // Returns on the first match without reading further output or waiting
                            // for tasklist to exit.
                            return true;
                        }
                    }
                }
            }
        }

        // Reached only when no line matched.
        process.waitFor();
        return false;
    }

    public static void main(String[] args) {
        // 测试检测功能
        try {
            boolean hasSecurity = is360SecurityRunning();
            boolean hasAntivirus = is360AntivirusRunning();

            if (hasSecurity) {
                System.out.println("检测到360安全卫士正在运行！");
            }
            if (hasAntivirus) {
                System.out.println("检测到360杀毒软件正在运行！");
            }
            if (!hasSecurity && !hasAntivirus) {
                System.out.println("未检测到360相关程序运行。");
            }

        } catch (Exception e) {
            System.err.println("检测进程时发生错误：" + e.getMessage());
            e.printStackTrace();
        }
    }
}
