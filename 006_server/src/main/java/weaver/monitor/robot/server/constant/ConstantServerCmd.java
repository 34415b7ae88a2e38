package weaver.monitor.robot.server.constant;

/**
 * 服务器插件(e-monitor-robot-server)的主机指标命令名。
 */
public enum ConstantServerCmd {
	CPU("CPU", 1),
	MEM("MEM", 2),
	IO("IO", 3),
	USER("USER", 4),
	PORT("PORT", 5),
	THREAD("THREAD", 6),
	NET("NET", 7),
	LOADAVG("LOADAVG", 8),
	TIME("TIME", 9),
	DISK("DISK", 10);

	private final String name;

	private final int value;

	ConstantServerCmd(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}
}
