package weaver.monitor.dbmanager.command;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.service.ServiceFactory;

/**
 * 打开数据库控制台（MySQL: docker部署时进入容器中的mysql客户端；H2: H2 SQL Shell）
 */
public class DBConsoleCommand implements Command {

    @Override
    public void execute() throws Exception {
        ServiceFactory.createService(Config.getInstance()).openDBConsole();
    }

    @Override
    public String getName() {
        return "数据库控制台";
    }

    @Override
    public String getDescription() {
        return "打开当前数据库的命令行控制台";
    }
}
