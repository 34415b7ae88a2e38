package weaver.monitor.dbmanager.core;

/**
 * 数据库服务：导出、导入、连接测试与数据库控制台
 */
public interface DatabaseService {

    /**
     * 把需要备份的表导出为 dataDir 下的 CSV 文件（<表名>_<起始行>_<结束行>.csv）
     */
    boolean exportData(String dataDir) throws Exception;

    /**
     * 导入目录下全部 CSV 文件，每个表在第一个文件导入前清空，导入后校验行数
     */
    boolean importDataByDir(String dataDir) throws Exception;

    /**
     * 导入单个 CSV 文件，truncateTbl 为true时先清空表
     */
    boolean importDataByFile(String dataFile, boolean truncateTbl) throws Exception;

    boolean testConnection() throws Exception;

    boolean openDBConsole() throws Exception;

    String getServiceName();

    /**
     * 数据库中还没有运维平台的表（需要先启动一次运维平台完成初始化）
     */
    boolean isNeedInitDatabase();
}
