package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * E10 服务根目录名：第 i 个为 e10-server&lt;i&gt;（如 /opt/weaver/e10-server0/weaver-demo 的根目录 /opt/weaver/e10-server0）
 */
public class ServerNameUtil {

    private static final Pattern SERVER_ROOT = Pattern.compile("^(.*?/" + InstallConstant.SERVERPATH + "\\d+)(/.*)?$");

    private ServerNameUtil() {
    }

    public static String getServerNameByIndex(int index) {
        return InstallConstant.SERVERPATH + index;
    }

    /**
     * 服务安装路径所在的 E10 服务根目录；路径中没有 e10-server&lt;n&gt; 时取上级目录
     */
    public static String getE10ServerInstallPath(String serverInstallPath) {
        String path = XcUtils.beautyPath(serverInstallPath);
        Matcher matcher = SERVER_ROOT.matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return XcUtils.beautyPath(new File(path).getParent());
    }
}
