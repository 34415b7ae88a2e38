package weaver.monitor.dbmanager.core;

import java.util.Map;
import java.util.TreeMap;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 交互式菜单：输入编号执行对应操作，0 退出；输入无效时提示后重新选择
 */
public class Menu {

    private final Map<Integer, Command> commands = new TreeMap<>();

    public void registerCommand(int key, Command command) {
        commands.put(key, command);
    }

    public void show() {
        int maxKey = commands.isEmpty() ? 0 : ((TreeMap<Integer, Command>) commands).lastKey();
        while (true) {
            ConsoleOutput.println("");
            ConsoleOutput.println(AnsiUtil.borderedTitle(" 数据库管理菜单 ", 40));
            for (Map.Entry<Integer, Command> entry : commands.entrySet()) {
                ConsoleOutput.println("  [" + entry.getKey() + "] " + entry.getValue().getName() + " - "
                        + entry.getValue().getDescription());
            }
            ConsoleOutput.println("  [0] 退出");
            int choice;
            try {
                choice = InputUtil.getIntInput("请选择操作: ", 0, maxKey);
            } catch (IllegalStateException e) {
                // 输入已结束
                return;
            }
            if (choice == 0) {
                ConsoleOutput.println(AnsiUtil.info("已退出"));
                return;
            }
            Command command = commands.get(choice);
            if (command == null) {
                ConsoleOutput.println(AnsiUtil.error("无效选项: " + choice));
                continue;
            }
            try {
                command.execute();
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error(command.getName() + " 执行失败: " + e.getMessage()));
            }
        }
    }
}
