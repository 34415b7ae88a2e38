/*
 * Copies database driver archives from one server's WEB-INF/lib into the directory of the jar this
 * class is loaded from, and deletes driver jars there that lib no longer holds. init picks the
 * first enabled E10_MICRO server whose IP passes IPUtil.decideIp and whose name is not in
 * specialServer, and runs removal before copying. A file counts as a driver only when its name
 * contains a known fragment and ZipUtils finds one of thirteen driver class entries in it. Copying
 * also needs a size over 50 KB and a file that opens as a jar, and zip drivers land under a .jar
 * name. init catches every Throwable and only logs it.
 */
package weaver.monitor.robot.e10.db;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.util.IPUtil;
import weaver.monitor.robot.core.util.ZipUtils;

public class InitDbDriverJar {
	private static Logger logger = LogManager.getLogger(InitDbDriverJar.class.getName());
	/**
	 * Server names left out of the choice in init, compared by exact, case-sensitive name.
	 */
	List<String> specialServer = new ArrayList<String>(){
		{
			add("ecode-ide");
			add("weaver-serverless");
			add("weaver-im");
			add("weaver-im-leveldb");
			add("weaver-gateway");
			add("weaver-open-gateway");
			add("weaver-intunifyauth-backserver");
		}
	};

	//微软
	private static final String DRIVER_SQL_SERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	//oracle
	private static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
	//mysql
	private static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	//db2
	private static final String DRIVER_DB2 = "COM.ibm.db2.jdbc.net.DB2Driver";
	//达梦
	private static final String DRIVER_DM = "dm.jdbc.driver.DmDriver";
	//金仓
	private static final String DRIVER_JC = "com.kingbase8.Driver";
	//神通
	private static final String DRIVER_ST = "com.oscar.Driver";
	//南通
	private static final String DRIVER_NT = "com.gbase.jdbc.Driver";
	//高斯
	private static final String DRIVER_GS = "com.huawei.gauss.jdbc.ZenithDriver";
	//oceanbase
	private static final String DRIVER_OB = "com.alipay.oceanbase.jdbc.Driver";
	//pg
	private static final String DRIVER_PG = "org.postgresql.Driver";
	//瀚高
	private static final String DRIVER_HG = "com.highgo.jdbc.Driver";
	//华为dws
	private static final String DRIVER_OG = "com.huawei.gauss200.jdbc.Driver";

	//微软
	private static final String CLASS_SQL_SERVER = DRIVER_SQL_SERVER.replace(".","/")+".class";
	//oracle
	private static final String CLASS_ORACLE = DRIVER_ORACLE.replace(".","/")+".class";
	//mysql
	private static final String CLASS_MYSQL = DRIVER_MYSQL.replace(".","/")+".class";
	//db2
	private static final String CLASS_DB2 = DRIVER_DB2.replace(".","/")+".class";
	//达梦
	private static final String CLASS_DM = DRIVER_DM.replace(".","/")+".class";
	//金仓
	private static final String CLASS_JC = DRIVER_JC.replace(".","/")+".class";
	//神通
	private static final String CLASS_ST = DRIVER_ST.replace(".","/")+".class";
	//南通
	private static final String CLASS_NT = DRIVER_NT.replace(".","/")+".class";
	//高斯
	private static final String CLASS_GS = DRIVER_GS.replace(".","/")+".class";
	//oceanbase
	private static final String CLASS_OB = DRIVER_OB.replace(".","/")+".class";
	//pg
	private static final String CLASS_PG = DRIVER_PG.replace(".","/")+".class";
	//瀚高
	private static final String CLASS_HG = DRIVER_HG.replace(".","/")+".class";
	//华为dws
	private static final String CLASS_OG = DRIVER_OG.replace(".","/")+".class";

	/**
	 * Accepts a file only if all of these hold: it is larger than 51,200 bytes, its lowercased
	 * name ends in .jar or .zip, that name contains one of the isDriverJarName fragments, and it
	 * opens as a JarFile. For example, a 40 KB x-jdbc.jar is rejected on size alone.
	 */
	private static final FileFilter JDBC_JAR_FILTER = new FileFilter() {
		@Override
		public boolean accept(File requestFile) {
			String name = requestFile.getName().toLowerCase();
			if(requestFile.length()>50*1024 && (name.endsWith(".jar") || name.endsWith(".zip")) &&
					(name.contains("jdbc") || name.contains("ora") || name.contains("mysql-connector")
							|| name.contains("gbase") || name.contains("dm7jdbc") || name.contains("oscarjdbc")
							|| name.contains("hgdb") || name.contains("db2java")
							|| name.contains("zenith") || name.contains("oceanbase") || name.contains("postgresql"))){
				// 能作为jar打开才算有效驱动包
				try(JarFile jarFile = new JarFile(requestFile)) {
					// The JarFile is opened only to test the format, and try-with-resources closes
					// it before the result is returned.
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			return false;
		}
	};

	private InitDbDriverJar(){}

	/**
	 * Holder idiom: the single instance is built the first time getInstance touches this class,
	 * and JVM class initialization makes that construction happen once across threads.
	 */
	private static class InitDbDriverJarHolder
	{
		private static final InitDbDriverJar HOLDER = new InitDbDriverJar();
	}

	public static InitDbDriverJar getInstance()
	{
		return InitDbDriverJarHolder.HOLDER;
	}


	public void init(){
		try {
			// If getServertype, getEnable or getMachineInfo returns null for any server, the
			// filter throws, and init ends in its catch without syncing.
			List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos().stream()
					.filter(serverInfo -> serverInfo.getServertype().contains("E10_MICRO") && !specialServer.contains(serverInfo.getServerName()) && serverInfo.getEnable().equals("1") && IPUtil.decideIp(serverInfo.getMachineInfo().getIp()))
					.collect(Collectors.toList());
			// 没有E10_MICRO资源
			if (serverInfos.isEmpty()) {
				return;
			}

			// Only one server is used. With several matches, the order returned by
			// getAllServerInfos decides whose lib is synced.
			ServerInfo serverInfo = serverInfos.get(0);
			String libPath = new File(serverInfo.getRootdir(), "WEB-INF/lib").getAbsolutePath();
			File targetDir = getCurrentPluginDir();
			if (targetDir == null || !targetDir.exists()) {
				logger.error("无法确定当前插件目录，跳过同步数据库驱动");
				return;
			}
			// Removal runs before copying. A .zip in lib is also recorded under its .jar name, so
			// its renamed copy is kept.
			syncRemoveMissingDrivers(libPath, targetDir);
			copyLocal(libPath,targetDir);
		} catch (Throwable t) {
			logger.error("InitDbDriverJar init fail !!!", t);
		}
	}

	/**
	 * Returns the parent directory when the code source is a file, as when loaded from a jar. A
	 * class directory gives null, and so does any exception, including a null code source or a bad
	 * URI. init treats null as a reason to skip.
	 */
	private File getCurrentPluginDir() {
		try {
			URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
			File f = new File(url.toURI());
			if (f.isFile()) {
				return f.getParentFile();
			}
			return null;
		} catch (Exception e) {
			logger.warn("通过 ProtectionDomain 获取插件目录失败", e);
		}
		return null;
	}

	/**
	 * Deletes a target jar or zip only when three things hold: its name matches isDriverJarName,
	 * its lowercased name is absent from lib, and it contains a known driver class. Both sides are
	 * lowercased, so case alone never causes a deletion.
	 */
	private void syncRemoveMissingDrivers(String libPath, File targetDir) {
		try {
			Set<String> e10JarNames = new HashSet<>();
			File libDir = new File(libPath);
			// If lib is missing or unreadable, nothing in the target is deleted.
			File[] files = libDir.listFiles(File::isFile);
			if (files == null) return;
			for (File f : files) {
				String name = f.getName().toLowerCase();
				e10JarNames.add(name);
				// Example: lib holding x-jdbc.zip adds both x-jdbc.zip and x-jdbc.jar, which is
				// the name copyFilesToDirectoryQuietly gives its copy.
				if (name.endsWith(".zip")) e10JarNames.add(name.substring(0, name.lastIndexOf(".")) + ".jar");
			}
			File[] targetFiles = targetDir.listFiles(file -> file.isFile() && (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".zip")));
			if (targetFiles == null) return;
			for (File f : targetFiles) {
				String name = f.getName().toLowerCase();
				// 只关注常见驱动jar的名称规则且含驱动类的jar（即 copyLocal 会拷来的），避免误删非数据库驱动jar
				if (isDriverJarName(name) && !e10JarNames.contains(name) && new DriverMatchState().tryMatch(f, new ArrayList<>())) {
					logger.info("同步删除插件目录下缺失的jar:" + f.getName());
					if (!f.delete()) {
						logger.warn("删除插件目录下jar失败:" + f.getName());
					}
				}
			}
		} catch (Throwable t) {
			logger.error("syncRemoveMissingDrivers fail !!!", t);
		}
	}

	/**
	 * Uses the same fragments as JDBC_JAR_FILTER but applies no size, extension or jar check.
	 * Callers pass an already lowercased name.
	 */
	private static boolean isDriverJarName(String name) {
		return name.contains("jdbc") || name.contains("ora") || name.contains("mysql-connector") ||
				name.contains("gbase") || name.contains("dm7jdbc") || name.contains("oscarjdbc") ||
				name.contains("hgdb") || name.contains("db2java") ||
				name.contains("zenith") || name.contains("oceanbase") || name.contains("postgresql");
	}


	/**
	 * Copies every lib file that passes JDBC_JAR_FILTER and holds a known driver class, all in one
	 * pass. If the directory is missing or cannot be listed, nothing is copied.
	 */
	private void copyLocal(String e9Path, File targetDir){
		try {
			File e9Dir = new File(e9Path);
			if (!e9Dir.isDirectory()) return;
			// One state object is reused for every jar. It holds no fields, so reuse does not
			// affect results.
			DriverMatchState state = new DriverMatchState();
			List<File> toCopyFiles = new ArrayList<>();
			File[] jdbcs = e9Dir.listFiles(JDBC_JAR_FILTER);
			if (jdbcs == null) {
				return;
			}
			for(File jar:jdbcs) {
				logger.info("初始化jar:"+jar.getName());
				state.tryMatch(jar, toCopyFiles);
			}
			copyFilesToDirectoryQuietly(toCopyFiles, targetDir);
		} catch (Throwable t) {
			logger.error("copyLocal fail !!!",t);
		}
	}


	/**
	 * Skips a file when the destination already exists with the same byte length, so an unchanged
	 * driver is not recopied on each init. A different file of equal length is skipped too. Errors
	 * are swallowed per file, so one failure does not stop the rest.
	 */
	private void copyFilesToDirectoryQuietly(List<File> fs,File dir){
		if(fs == null || dir == null) return;
		for(File f:fs){
			try{
				String name = f.getName().toLowerCase();
				File destFile;
				// 非jar的驱动包（如zip）以.jar后缀复制
				if(!name.endsWith(".jar")){
					// Example: X-JDBC.ZIP becomes x-jdbc.jar, lowercased, whereas the .jar branch
					// keeps the original case of the name.
					destFile = new File(dir,name.substring(0,name.lastIndexOf(".")) + ".jar");
				}else {
					destFile = new File(dir,f.getName());
				}
				if(destFile.exists() && destFile.length() == f.length()) continue;
				if(!name.endsWith(".jar")){
					FileUtils.copyFile(f,destFile);
				} else {
					// copyFileToDirectory writes dir plus the original name, the same path
					// destFile holds in this branch.
					FileUtils.copyFileToDirectory(f, dir);
				}
			}catch (Throwable e){
			}
		}
	}


	/**
	 * Checks the driver class entries in a fixed order and stops at the first hit, so a jar is
	 * added to toCopyFiles at most once. With no hit it adds nothing and returns false, and a true
	 * result does not say which driver matched.
	 */
	private static class DriverMatchState {
		boolean tryMatch(File jar, List<File> toCopyFiles){
			if(ZipUtils.containsEntry(jar,CLASS_SQL_SERVER)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_ORACLE)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_MYSQL)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_DB2)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_DM)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_JC)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_ST)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_NT)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_GS)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_OB)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_PG)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_HG)){
				toCopyFiles.add(jar);
				return true;
			}
			if(ZipUtils.containsEntry(jar,CLASS_OG)){
				toCopyFiles.add(jar);
				return true;
			}
			return false;
		}
	}
}
