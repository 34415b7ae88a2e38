/*
 * Lists named commands, each pairing a fixed string with an integer code that getName and getValue
 * return unchanged.
 */
package weaver.monitor.robot.e10.constant;

/**
 * Codes are not unique: 11 is shared by COLLECT, GETDISHLIST, GETFILELIST and ANALYSEASPROFLOG,
 * and 48 by the five constants from CREATE_LINUXSH to GET_JDK. A code alone therefore cannot pick
 * out a single constant, and a lookup by code can find more than one match.
 */
public enum ConstantECologyCmd {
	LOADAGENT("LOADAGENT", 28),
	LOADAGENTSTATUS("LOADAGENTSTATUS", 37),
	START("START", 1),
	STOP("STOP", 2),
	INFO("INFO", 3),
	RESINCHANGE("RESINCHANGE",23),
	STATUS("STATUS", 4),
	ACCESS("ACCESS", 13),

	/**
	 * Codes in this group overlap the first block: saveURLProtectStatus has 28 like LOADAGENT, and
	 * getCodePath has 37 like LOADAGENTSTATUS.
	 */
	saveURLProtectStatus("saveURLProtectStatus",28),
	delURLProtect("delURLProtect",29),
	saveURLProtect("saveURLProtect",30),
	getURlProtect("getURlProtect",31),
	getURlProtectList("getURlProtectList",32),
	HttpUrl("HttpUrl", 33),
	getApmMonitorList("getApmMonitorList",34),
	getSqlList("getSqlList",35),
	interceptMonitor("interceptMonitor",36),

	getCodePath("getCodePath",37),
	getCodeInfo("getCodeInfo",38),
	getShowLogPath("getShowLogPath",39),
	getLogInfo("getLogInfo",40),

	joinCluster("joinCluster",41),
	syncEcologyClusterState_queryLocalRealTime("syncEcologyClusterState_queryLocalRealTime",42),

	getResinPid("getResinPid",43),

	attachAgent("attachAgent",44),

	CONN("CONN", 14),
	ACCESSLOG("ACCESSLOG", 15),
	EXP("EXP", 16),
	DISKINFO("DISKINFO", 17),
	LOGS("LOGS", 18),
	LOGSDELETE("LOGSDELETE", 19),
	DUMP("DUMP", 20),
	DUMPLOAD("DUMPLOAD", 21),
	COMMCACHE("COMMCACHE", 25),
	WEBXMLCHECK("WEBXMLCHECK", 26),
	DISKCHECK("DISKCHECK", 27),

	WEAVERPROP("WEAVERPROP", 5),
	MEM("MEM", 6),
	POOL("POOL", 7),
	CPU("CPU", 8),

	KILLTHREADS("KILLTHREADS", 24),

	THREAD("THREAD", 9),
	TIME("TIME", 10),
	COLLECT("COLLECT", 11),
	ATTACH("ATTACH", 12),

	GETDISHLIST("GETDISHLIST", 11),
	GETFILELIST("GETFILELIST", 11),

	ANALYSEASPROFLOG("ANALYSEASPROFLOG", 11),

	COLLECTLOAD("COLLECTLOAD", 22),
	DWONLOAD("DWONLOAD", 12),
	CHECKFILE("CHECKFILE", 13),

	/**
	 * SQLCache repeats 44 from attachAgent, and UPDATE_LOG and RESTART_STATUS both use 47.
	 */
	SQLCache("SQLCache", 44),
	SQLCacheSet("SQLCacheSet", 46),
	DELOG("DELOG", 45),
	UPDATE_LOG("UPDATE_LOG", 47),
	RESTART_STATUS("RESTART_STATUS", 47),
	CREATE_LINUXSH("CREATE_LINUXSH", 48),//创建linux.sh
	SHCATALINA("SHCATALINA", 48),
	DO_LINUXSH("DO_LINUXSH", 48),//执行linux.sh
	DO_fILE("DO_fILE", 48),

	GET_JDK("GET_JDK", 48),

	DO_LINUXSHELL("DO_LINUXSHELL", 49),//执行linux_shell
	CLEAR_LOG("CLEAR_LOG", 49),//清理日志


	DO_LINUXByDF("DO_LINUXByDF", 50),//查询linux磁盘空间
	GETFREEMEM("GETFREEMEM", 50),//查询剩余内存
	DO_LINUXCPUTOP("DO_LINUXCPUTOP", 50),//查询linux CPU占用靠前的程序
	NGINXSTATUS("NGINXSTATUS", 50),//查询linux nginx状态

	CREATE_JSTACK("CREATE_JSTACK", 47),//生成jstack
	CHECK_SIZEFILE("CHECK_SIZEFILE", 47),//检查文件大小
	DELETE_OS("DELETE_OS", 47),
	GETSTARTTIME("GETSTARTTIME", 47),//获取linux中服务启动时间
	CREATETopCpuLOG("CREATETopCpuLOG", 52),

	CHECKWINDEFEND("CHECKWINDEFEND", 51);// 检测windows defender是否开启



	/**
	 * Each constant passes its own identifier here, character for character. getName therefore
	 * returns the same text as name(), including mixed case such as DO_fILE.
	 */
	private final String name;

	private final int value;

	ConstantECologyCmd(String name, int value) {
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
