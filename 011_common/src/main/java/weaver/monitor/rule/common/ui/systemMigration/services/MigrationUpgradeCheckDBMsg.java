/*
 * Captures this host's network identity (sorted, comma-joined MAC addresses, IPv4 addresses and
 * interface names of the interfaces that pass a filter). It then compares that identity with, or
 * appends it to, a single database table. A static initializer resolves JdbcTemplate from the
 * Spring context and creates the table when the class loads, and every public method depends on
 * that having run. initMachineRecordIfEmpty seeds a baseline row into an empty table, and
 * checkAndRecord compares the live identity with the row that has the highest id.
 * upgradeConfirmForMacIpNetCheck appends a row and trims the table to the newest MAX_RECORDS rows.
 * Each public method catches its exceptions, logs them and returns false.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 机器身份记录服务
 * <p>
 * 核心功能：记录、查询和管理服务器的 MAC/IP/NIC 等机器身份信息，
 * 可通过此服务判断机器身份是否变更。
 * </p>
 * <p>
 * 调用方：
 * <ul>
 *   <li>upgradeE10 / installE10 / normalMigrationE10: 合法调用方，可调用 checkAndRecord 与 upgradeConfirmForMacIpNetCheck</li>
 *   <li>startup: initMachineRecordIfEmpty 写入基准记录时使用的标识</li>
 * </ul>
 * </p>
 * <p>
 * 公共方法均为 static，JdbcTemplate 通过静态字段获取，可直接通过类名调用，例如：
 * {@code if (MigrationUpgradeCheckDBMsg.checkAndRecord("installE10")) { ... }}
 * </p>
 */
@DependsOn("springContextUtil") // the static initializer reads JdbcTemplate through SpringContextUtil
@Component
public class MigrationUpgradeCheckDBMsg {

	/**
	 * Assigned during class initialization; the static block below reads it, and static
	 * initializers run in textual order, so this declaration has to stay above that block.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * 表名
	 */
	private static final String TABLE_NAME = "MACHINE_RECORD_UPGRADE";

	/**
	 * 保留最新的记录条数
	 */
	private static final int MAX_RECORDS = 2000;

	/**
	 * 合法的调用方集合
	 */
	private static final Set<String> VALID_CALLERS = new HashSet<>(
			Arrays.asList("upgradeE10", "installE10", "normalMigrationE10"));

	/**
	 * startup 调用方标识（用于初始化场景）
	 */
	private static final String CALLER_INIT = "startup";

	/**
	 * 静态初始化：确保表存在
	 */
	static {
		// Runs once, when the class is first initialized, using the jdbcTemplate assigned above.
		createTableIfNotExists();
	}

	/**
	 * 如果表不存在则创建
	 */
	private static void createTableIfNotExists() {
		try {
			// Both sides are uppercased so the match does not depend on how the database stores
			// identifier case.
			String checkSql = "SELECT 1 FROM INFORMATION_SCHEMA.Tables WHERE UPPER(Table_Name)=UPPER('" + TABLE_NAME
					+ "')";
			List<Map<String, Object>> result = jdbcTemplate.queryForList(checkSql);
			// DDL runs only when the lookup finds no table, so later loads never try to recreate
			// it.
			if (result.isEmpty()) {
				jdbcTemplate.execute(CREATE_TABLE_SQL);
				SystemMigrationLogger.info("创建表 " + TABLE_NAME + " 成功");
			}
		} catch (Exception e) {
			// Failures are only logged, so class loading still succeeds; later queries against a
			// missing table then fail inside their own catch blocks.
			SystemMigrationLogger.info("创建表 " + TABLE_NAME + " 异常：" + e.toString());
		}
	}

	/**
	 * This is usable from the earlier static block only because it is a compile-time constant
	 * (literals plus the constant TABLE_NAME); a non-constant part would leave it null when
	 * createTableIfNotExists runs.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "  id INT AUTO_INCREMENT PRIMARY KEY,"
			+ "  mac_address VARCHAR(512)," + //存储所有网卡的macAddress
			"  ip_address VARCHAR(512)," + //存储所有网卡的ipAddress
			"  nic_name VARCHAR(256)," + //存储所有网卡的nicName
			"  caller VARCHAR(32)," + // 非法的调用方无法记录，因此长度32可以预留
			"  create_time VARCHAR(128)"
			+ ")";

	/**
	 * 检查机器身份是否变更（与最近一次记录比较）
	 *
	 * @param caller 调用方标识，必须为 "installE10" 或 "normalMigrationE10" 或 "upgradeE10"
	 * @return true=机器身份变更，false=未变更或校验失败
	 */
	public static boolean checkAndRecord(String caller) {

		try {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.checkAndRecord 开始，caller:" + caller);

			// 校验调用方
			if (caller == null || !VALID_CALLERS.contains(caller)) {

				SystemMigrationLogger.info("非法的调用方：" + caller);

				return false;
			}

			// 获取当前机器身份
			Map<String, String> currentIdentity = getMachineIdentity();
			// getMachineIdentity always returns all three keys, with empty strings when nothing
			// qualified, so these values are never null.
			String currentMac = currentIdentity.get("mac");
			String currentIp = currentIdentity.get("ip");
			String currentNic = currentIdentity.get("nic");

			// The MAC and IP lists are filled in step, so both are empty together. For example, a
			// host with only lo and docker0 yields "" for both and the method reports false.
			if (currentMac.isEmpty() && currentIp.isEmpty()) {

				SystemMigrationLogger.info("获取机器身份信息失败，未找到有效网卡");

				return false;
			}

			SystemMigrationLogger
					.info("当前机器身份 - MAC:" + currentMac + " IP:" + currentIp + " NIC:" + currentNic);

			// 查询最新的一条记录
			Map<String, String> previousIdentity = getLatestIdentity();

			boolean changed;
			// getLatestIdentity also returns null when its query fails, so a database error is
			// reported here the same way as an empty table.
			if (previousIdentity == null) {
				// 没有记录，判定为未变更
				changed = false;
				SystemMigrationLogger.info("首次记录，无历史数据，标记为未变更");
			} else {
				// 比较当前身份与最近一次记录
				String prevMac = previousIdentity.get("mac");
				String prevIp = previousIdentity.get("ip");
				String prevNic = previousIdentity.get("nic");

				// 任一字段不同即判定为变更
				changed = !Objects.equals(prevMac, currentMac) || !Objects.equals(prevIp, currentIp)
						|| !Objects.equals(prevNic, currentNic);
				// The whole joined strings are compared. Adding, removing or renaming any
				// qualifying interface therefore counts as a change, and Objects.equals copes with
				// null columns in the stored row.
				if (changed) {
					SystemMigrationLogger
							.info("机器身份已变更 - 上次 MAC:" + prevMac + " IP:" + prevIp + " NIC:" + prevNic);
				} else {
					SystemMigrationLogger.info("机器身份未变更");
				}
			}

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.checkAndRecord 完成，changed:" + changed);

			// The table is only read on this path; rows are written by
			// upgradeConfirmForMacIpNetCheck and initMachineRecordIfEmpty.
			return changed;
		} catch (Exception e) {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.checkAndRecord 异常：" + e.toString());

			return false;
		}
	}

	/**
	 * 升级确认机器信息的mac和ip和net记录
	 *
	 * @param caller 调用方标识，必须为 "installE10" 或 "normalMigrationE10"或 "upgradeE10"
	 * @return true=记录成功，false=校验失败
	 */
	public static boolean upgradeConfirmForMacIpNetCheck(String caller) {

		try {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck 开始，caller:"
					+ caller);

			// 校验调用方
			if (caller == null || !VALID_CALLERS.contains(caller)) {

				SystemMigrationLogger.info("非法的调用方：" + caller);

				return false;
			}

			// 获取当前机器身份
			Map<String, String> currentIdentity = getMachineIdentity();
			String currentMac = currentIdentity.get("mac");
			String currentIp = currentIdentity.get("ip");
			String currentNic = currentIdentity.get("nic");

			if (currentMac.isEmpty() && currentIp.isEmpty()) {

				SystemMigrationLogger.info("获取机器身份信息失败，未找到有效网卡");

				return false;
			}

			// 插入确认记录
			insertRecord(currentMac, currentIp, currentNic, caller);

			// 添加记录后清理旧记录，只保留最新的 MAX_RECORDS 条
			trimRecords();

			// Reached only if insertRecord did not throw. insertRecord rethrows, so a failed
			// insert lands in the catch and returns false, while trimRecords swallows its own
			// errors, so a failed trim still reports success.
			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck 完成");

		} catch (Exception e) {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck 异常："
					+ e.toString());

			return false;
		}

		return true;
	}

	/**
	 * 初始化机器身份记录（基准点）：
	 * 如果 MACHINE_RECORD_UPGRADE 表为空，写入当前机器身份信息，
	 * 使 checkAndRecord 有可比较的记录。
	 *
	 * @return true=已写入基准记录或已有记录，false=写入失败
	 */
	public static boolean initMachineRecordIfEmpty() {

		try {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.initMachineRecordIfEmpty 开始");

			// 检查表中是否已有记录
			List<Map<String, Object>> countResult = jdbcTemplate
					.queryForList("SELECT COUNT(1) AS cnt FROM " + TABLE_NAME);

			// If the count query returns no row at all, execution falls through and a baseline is
			// inserted.
			if (!countResult.isEmpty()) {

				// Cast through Number because the JDBC type of COUNT differs between drivers
				// (Integer, Long or BigDecimal).
				int count = ((Number) countResult.get(0).get("cnt")).intValue();

				if (count > 0) {

					SystemMigrationLogger.info(TABLE_NAME + " 表已存在记录，无需初始化");

					return true;
				}
			}

			// 表为空，写入基准记录
			Map<String, String> currentIdentity = getMachineIdentity();
			String currentMac = currentIdentity.get("mac");
			String currentIp = currentIdentity.get("ip");
			String currentNic = currentIdentity.get("nic");

			if (currentMac.isEmpty() && currentIp.isEmpty()) {

				SystemMigrationLogger.info("获取机器身份信息失败，未找到有效网卡");

				return false;
			}

			// The baseline is tagged with CALLER_INIT, which is not in VALID_CALLERS, so only this
			// method writes that tag. No trim is needed because the table was empty.
			insertRecord(currentMac, currentIp, currentNic, CALLER_INIT);

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.initMachineRecordIfEmpty 完成，"
					+ "已写入基准记录");

		} catch (Exception e) {

			SystemMigrationLogger.info("MigrationUpgradeCheckDBMsg.initMachineRecordIfEmpty 异常："
					+ e.toString());

			return false;
		}

		return true;
	}

	// ── 辅助方法 ──

	/**
	 * 获取当前机器的身份信息（MAC 地址、IP 地址、网卡名称）。
	 * 遍历所有网络接口，过滤虚拟网卡和无效 IP，多个网卡用逗号分隔。
	 *
	 * @return Map 包含 "mac"、"ip"、"nic" 三个键
	 */
	private static Map<String, String> getMachineIdentity() {

		// Parallel lists filled from the sorted NicInfo list, so position i in each refers to the
		// same interface.
		List<String> macList = new ArrayList<>();
		List<String> ipList = new ArrayList<>();
		List<String> nicList = new ArrayList<>();

		try {

			List<NicInfo> nicInfoList = new java.util.ArrayList<>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {

				NetworkInterface ni = interfaces.nextElement();

				// 过滤掉虚拟网卡、docker接口、loopback接口
				String name = ni.getName();
				// Apart from the loopback prefix, this is a substring match, so any name containing
				// one of the listed fragments is skipped.
				if (isVirtualNic(name)) {

					continue;
				}

				// 获取硬件地址（MAC），无MAC则跳过
				byte[] mac = ni.getHardwareAddress();
				// Interfaces that report no hardware address are skipped even if they have an IPv4
				// address.
				if (mac == null) {

					continue;
				}

				// 获取该网卡的IPv4地址（取第一个非loopback的IPv4）
				java.util.Enumeration<InetAddress> addresses = ni.getInetAddresses();
				// Only the first non-loopback IPv4 address of each interface is kept. An interface
				// with only IPv6 addresses, or none, contributes nothing even though it has a MAC.
				while (addresses.hasMoreElements()) {

					InetAddress addr = addresses.nextElement();

					String ip = addr.getHostAddress();

					// 跳过loopback地址和IPv6地址
					if (addr.isLoopbackAddress() || ip.contains(":")) {

						continue;
					}

					// Textual IPv6 addresses always contain ':' and IPv4 ones never do, so the
					// check above leaves only IPv4 addresses to reach this line.
					nicInfoList.add(new NicInfo(name, formatMac(mac), ip));
					break;
				}
			}

			// 按网卡名称排序，确保多网卡 MAC/IP/NIC 一一对应
			nicInfoList.sort(java.util.Comparator.comparing(n -> n.nicName));
			for (NicInfo info : nicInfoList) {

				nicList.add(info.nicName);
				macList.add(info.mac);
				ipList.add(info.ip);
			}
		} catch (java.net.SocketException e) {

			// The SocketException can only come from the enumeration calls, which run before the
			// fill loop, so the three lists are still empty here and the caller sees an empty
			// identity.
			SystemMigrationLogger.info("获取机器身份信息异常：" + e.toString());
		}

		// 构建返回结果
		Map<String, String> identity = new java.util.LinkedHashMap<>();

		// An empty list joins to "", which is the value the callers test with isEmpty.
		identity.put("mac", String.join(",", macList));
		identity.put("ip", String.join(",", ipList));
		identity.put("nic", String.join(",", nicList));

		return identity;
	}

	/**
	 * 判断网卡是否为虚拟网卡（需要过滤）
	 *
	 * @param name 网卡名称
	 * @return true=虚拟网卡，应过滤；false=物理网卡
	 */
	private static boolean isVirtualNic(String name) {

		// Nameless interfaces are treated as virtual and skipped.
		if (name == null) {

			return true;
		}

		// Lowercasing makes the match case-insensitive, so "Docker0" is filtered like "docker0".
		String lower = name.toLowerCase();

		return lower.startsWith("lo") || lower.contains("docker") || lower.contains("veth")
				|| lower.contains("br-") || lower.contains("virbr") || lower.contains("vboxnet")
				|| lower.contains("vmnet") || lower.contains("vpn") || lower.contains("tunnel")
				|| lower.contains("vethernet");
	}

	/**
	 * 格式化MAC地址为标准格式（如 AA:BB:CC:DD:EE:FF）
	 *
	 * @param mac MAC字节数组
	 * @return 格式化后的MAC字符串
	 */
	private static String formatMac(byte[] mac) {

		StringBuilder sb = new StringBuilder(18);

		// Each byte becomes two uppercase hex digits; Formatter treats a negative byte as
		// unsigned, so (byte) -1 prints "FF". Six bytes give 17 characters, within the initial
		// capacity of 18.
		for (int i = 0; i < mac.length; i++) {

			if (i > 0) {

				sb.append(":");
			}

			sb.append(String.format("%02X", mac[i]));
		}

		return sb.toString();
	}

	/**
	 * 网卡信息辅助类（用于排序）
	 */
	private static class NicInfo {

		/**
		 * Keeps name, MAC and IP together so that sorting moves them as one unit.
		 */
		final String nicName;
		final String mac;
		final String ip;

		NicInfo(String nicName, String mac, String ip) {

			this.nicName = nicName;
			this.mac = mac;
			this.ip = ip;
		}
	}

	/**
	 * 查询最新的一条记录（按 id 降序取最新）
	 *
	 * @return Map 包含 "mac"、"ip"、"nic" 三个键，无记录返回 null
	 */
	private static Map<String, String> getLatestIdentity() {

		try {

			// "Newest" means the highest AUTO_INCREMENT id, not create_time.
			String sql = "SELECT mac_address, ip_address, nic_name " + "FROM " + TABLE_NAME
					+ " ORDER BY id DESC LIMIT 1";

			List<Map<String, Object>> records = jdbcTemplate.queryForList(sql);

			if (records.isEmpty()) {

				return null;
			}

			Map<String, Object> row = records.get(0);
			Map<String, String> identity = new java.util.LinkedHashMap<>();

			// Columns are cast to String; NULL columns stay null and are handled by the
			// Objects.equals comparison in checkAndRecord.
			identity.put("mac", (String) row.get("mac_address"));
			identity.put("ip", (String) row.get("ip_address"));
			identity.put("nic", (String) row.get("nic_name"));

			return identity;
		} catch (Exception e) {

			SystemMigrationLogger.info("查询最新身份记录异常：" + e.toString());

			// Returning null makes a query failure look like an empty table to checkAndRecord.
			return null;
		}
	}

	/**
	 * 插入一条记录
	 *
	 * @param mac    MAC地址
	 * @param ip     IP地址
	 * @param nic    网卡名称
	 * @param caller 调用方标识
	 */
	private static void insertRecord(String mac, String ip, String nic, String caller) {

		try {

			String sql = "INSERT INTO " + TABLE_NAME + " (mac_address, ip_address, nic_name, caller, create_time) "
					+ "VALUES (?, ?, ?, ?, ?)";

			// create_time is stored as whatever string TimeUtil produces, so it is not used for
			// ordering anywhere in this class.
			String createTime = TimeUtil.getCurrentTimeString();

			jdbcTemplate.update(sql, new Object[]{mac, ip, nic, caller, createTime});

			SystemMigrationLogger.info("插入记录成功，caller:" + caller + "，time:" + createTime);
		} catch (Exception e) {

			SystemMigrationLogger.info("插入记录异常：" + e.toString());

			// Rethrown so that upgradeConfirmForMacIpNetCheck skips trimRecords and returns false.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 清理旧记录，只保留最新的 MAX_RECORDS 条
	 */
	private static void trimRecords() {

		try {

			List<Map<String, Object>> countResult = jdbcTemplate
					.queryForList("SELECT COUNT(1) AS cnt FROM " + TABLE_NAME);

			if (countResult.isEmpty()) {

				return;
			}

			int count = ((Number) countResult.get(0).get("cnt")).intValue();

			// Nothing is deleted until the count exceeds MAX_RECORDS, so a table holding exactly
			// 2000 rows is left alone.
			if (count > MAX_RECORDS) {

				// 删除多余的旧记录
				int keepCount = MAX_RECORDS;

				// With descending order and OFFSET keepCount - 1, the query returns the id of the
				// 2000th newest row. For example, with ids 1..2001 the offset 1999 selects id 2.
				String thresholdSql = "SELECT id FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT 1 OFFSET "
						+ (keepCount - 1);

				List<Map<String, Object>> rows = jdbcTemplate.queryForList(thresholdSql);

				if (!rows.isEmpty()) {

					int thresholdId = ((Number) rows.get(0).get("id")).intValue();
					// Strict "<" keeps the threshold row itself. In the example only id 1 is
					// deleted, leaving 2000 rows, and gaps in ids do not matter because the
					// threshold is a real row.
					jdbcTemplate.execute("DELETE FROM " + TABLE_NAME + " WHERE id < " + thresholdId);

					SystemMigrationLogger.info("清理旧记录完成，保留id>=" + thresholdId);
				}
			}
		} catch (Exception e) {

			// Trim errors are only logged, so the caller still reports the confirmation as
			// recorded.
			SystemMigrationLogger.info("清理旧记录异常：" + e.toString());
		}
	}
}
