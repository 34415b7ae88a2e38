package weaver.monitor.netty.util;

/**
 * 文件变动监听的准备工作。监听用 JDK WatchService，不需要拷贝 JNotify 原生库，始终返回 true。
 */
public class WatchFileChangeUtil {

    private WatchFileChangeUtil() {
    }

    public static boolean copyJNotifyDllLib() {
        return true;
    }
}
