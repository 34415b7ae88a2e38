package weaver.monitor.dbmanager.core;

/**
 * 菜单/命令行中的一个操作
 */
public interface Command {

    void execute() throws Exception;

    String getName();

    String getDescription();
}
