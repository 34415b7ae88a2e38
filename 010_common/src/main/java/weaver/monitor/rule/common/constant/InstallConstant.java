package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 安装相关的目录、配置文件与文件名。目录常量以分隔符结尾。
 */
public class InstallConstant {

    private InstallConstant() {
    }

    /** 安装包目录 &lt;root&gt;/package/ */
    public static final String PACKAGE_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator;

    /** 安装配置（deploy、jdk_dir、needTotalMem 等） */
    public static final String INSTALL_CONFIG_PATH = RuntimeUtil.getAppConfPath() + File.separator + "installConfig.properties";

    /** 数据库配置（pgDbName 等） */
    public static final String DB_CONFIG_PATH = RuntimeUtil.getAppConfPath() + File.separator + "dbConfig.properties";

    /** 初始化 sql 目录 */
    public static final String UP_SQLFILE_PATH = PACKAGE_PATH + "sql" + File.separator;

    /** 文件中转目录 */
    public static final String TRANSFER_DIR = RuntimeUtil.getAppPath() + File.separator + "transfer" + File.separator;

    /** 预置下载文件目录 */
    public static final String PRE_DOWNLOAD = RuntimeUtil.getAppDownLoadPath();

    /** 工具目录（tomcat 等） */
    public static final String ECOLOGY_TOOLS = PACKAGE_PATH + "tools" + File.separator;

    /** 信创工具目录 */
    public static final String XC_TOOLS_XC = PACKAGE_PATH + "xcTools" + File.separator + "xc" + File.separator;

    /** 中间件目录名 */
    public static final String TOMCAT = "tomcat";

    /** 服务安装目录名前缀（e10-server0、e10-server1 ...），也用作拆分安装路径的正则 */
    public static final String SERVERPATH = "e10-server";

    /** 鉴权服务名 */
    public static final String LICENSE_SERVER = "weaver-security-framework-service";

    /** 信创迁移随中间件下发的文件 */
    public static final String E10MONITOR_JAR = PACKAGE_PATH + "xcMigration" + File.separator + "e10monitor.jar";
    public static final String SERVER_JAR = PACKAGE_PATH + "xcMigration" + File.separator + "server.jar";
    public static final String BES_WEBSOCKET = PACKAGE_PATH + "xcMigration" + File.separator + "bes-websocket.jar";
    public static final String infor_WEBSOCKET = PACKAGE_PATH + "xcMigration" + File.separator + "infor-websocket.jar";
}
