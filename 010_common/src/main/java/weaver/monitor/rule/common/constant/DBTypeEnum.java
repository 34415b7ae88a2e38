/*
 * Maps each supported database type to the settings the install and monitor code needs for it.
 * These settings are its JDBC driver class, a connection URL template, the identifier quote
 * character, the SQL script delimiter, a validation query and the error texts to tolerate when
 * replaying scripts. Callers resolve a constant from its lowercase name through nameOf, or from
 * its constant name through typeOf, and hand it to the static lookups, which switch on the
 * constant. The URL builders fill ${ip}, ${port}, ${dbName}, ${service} and ${pgdbName}
 * placeholders, but a DbTypeInfo from DBUtil.getDbTypeInfo replaces both template and driver
 * before substitution. Outside state read here is the SSL settings from JdbcUtil, the SQL Server
 * login flag from DBUtil and two property files.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.ui.bean.DbSslProp;
import weaver.monitor.rule.common.ui.bean.DbTypeInfo;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;

/**
 * Each constant carries a lowercase lookup key, a label that matches the constant name when
 * upper-cased, and a dialect family (MYSQL, ORACLE, PG, SQLSERVER or DB2) that groups related
 * types; the four-argument constants leave showName, defaultsysUser and defaultDbname null.
 */
public enum DBTypeEnum {
	MYSQL("mysql","Mysql","MYSQL","com.mysql.cj.jdbc.Driver","Mysql","root","mysql"),
	ORACLE("oracle","Oracle","ORACLE", "oracle.jdbc.driver.OracleDriver","Oracle","sysdba",""),
	SQLSERVER("sqlserver","SQLServer","SQLSERVER", "com.microsoft.sqlserver.jdbc.SQLServerDriver","SQLServer","sa","master"),
	DB2("db2","DB2","DB2", ""),
	DM("dm","DM","ORACLE", "dm.jdbc.driver.DmDriver","DM","sysdba",""),
	ST("st","ST","ORACLE", "com.oscar.Driver","ST","sysdba","osrdb"),
	JC("jc","JC","ORACLE", ""),
	GS("gs","GS","ORACLE", ""),
	OB("ob","OB","MYSQL", "com.alipay.oceanbase.jdbc.Driver","Oceanbase(mysql租户)","root",""),
	TIDB("tidb","TIDB","MYSQL", "com.mysql.cj.jdbc.Driver","Tidb","root",""),
	OBORACLE("oboracle","OBORACLE","ORACLE", "com.alipay.oceanbase.jdbc.Driver"),
	NT("nt","NT","MYSQL", ""),
	PG("pg","PG","PG", "org.postgresql.Driver","PG(PostgreSQL、金仓、瀚高等)","postgres","postgres"),
	HG("hg","HG","PG", ""),
	OG("og","OG", "PG","org.opengauss.Driver","opengauss(海量、南大通用、mogdb、opengauss-pg、gaussdb等)","omm","postgres"),
	OGORACLE("ogoracle","OGORACLE","PG", "org.opengauss.Driver","opengauss-A","omm",""),
	GOLDENDB("goldendb","goldendb","MYSQL", "com.goldendb.jdbc.Driver","goldendb","root",""),
	YAS("yas","YAS","ORACLE", "com.yashandb.jdbc.Driver","崖山","sys","sys"),
	POSTGRE("postgre","Postgre","PG", "");
	
	/**
	 * Lowercase key matched case-insensitively by nameOf and used as the key of getDbTypeEnumMap.
	 */
	private String dbName;
	/**
	 * Label whose upper-cased form equals the constant name, so typeOf can resolve it; it is also
	 * written lower-cased to the "dbtype" entry of the URL maps and into the unsupported-type log
	 * lines.
	 */
	private String orgindbType;
	/**
	 * Dialect family; getScriptbreak checks it to treat OB, TIDB, NT and GOLDENDB like MYSQL.
	 */
	private String dbType;
	private String driver;
	private String showName;
	private String defaultsysUser;
	private String defaultDbname;
	private String SQLscriptdirectory;
	/**
	 * Builds a new map on each call whose entries follow declaration order (LinkedHashMap), from
	 * lookup key to label, for example "ob" to "OB".
	 */
	public static LinkedHashMap<String,String> getDbTypeEnumMap(){
		LinkedHashMap<String,String> dbTypeEnumMap=new LinkedHashMap<String,String>();
		for (DBTypeEnum dbTypeEnum:values()) {
			dbTypeEnumMap.put(dbTypeEnum.dbName(), dbTypeEnum.orgindbType());
		}
		return dbTypeEnumMap;
	}
	/**
	 * Resolves by constant name rather than by lookup key, so "oboracle" and "OBORACLE" both give
	 * OBORACLE.
	 */
	public static DBTypeEnum typeOf(String orgindbTypeStr){
		DBTypeEnum dbTypeEnum=null;
		try {
			// An unknown name throws IllegalArgumentException and a null argument throws
			// NullPointerException; both are caught, printed, and leave the result null.
			dbTypeEnum = DBTypeEnum.valueOf(orgindbTypeStr.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbTypeEnum;
	}
	
	/**
	 * Linear scan in declaration order; a null or unknown name matches nothing and yields null,
	 * which the String overloads below then pass into a switch.
	 */
	public static DBTypeEnum nameOf(String dbName) {  
	    DBTypeEnum[] enumList = DBTypeEnum.values();  
	    for (DBTypeEnum enumInstance : enumList) {  
	        if (enumInstance.dbName().equalsIgnoreCase(dbName)) {  
	            return enumInstance;  
	        }  
	    }  
	    return null;   
	}

	/**
	 * Returns the first constant in declaration order whose driver matches, so shared drivers
	 * resolve to the earlier constant: the MySQL driver gives MYSQL rather than TIDB, and the
	 * OceanBase driver gives OB rather than OBORACLE.
	 */
	public static DBTypeEnum driverOf(String driver) {
		DBTypeEnum[] enumList = DBTypeEnum.values();
		for (DBTypeEnum enumInstance : enumList) {
			if (enumInstance.driver().equalsIgnoreCase(driver)) {
				return enumInstance;
			}
		}
		return null;
	}
	/**
	 * Short form for types with no display name, default system user or default database; those
	 * three fields stay null.
	 */
	DBTypeEnum(String dbName, String orgindbType, String dbType, String driver) {
		this.dbName = dbName;
		this.dbType = dbType;
		this.orgindbType = orgindbType;
		this.driver = driver;
	}
	DBTypeEnum(String dbName, String orgindbType, String dbType, String driver,String showName,String defaultsysUser,String defaultDbname) {
		this.dbName = dbName;
		this.dbType = dbType;
		this.orgindbType = orgindbType;
		this.driver = driver;
		this.showName=showName;
		this.defaultsysUser=defaultsysUser;
		this.defaultDbname=defaultDbname;
	}

	/**
	 * 根据数据库类型获取sql分隔符
	 * @param dbtype
	 */
	public static String getScriptbreak(String dbtype) {
		// Input is lower-cased and trimmed for the literal checks, while nameOf below gets the raw
		// argument, which it also matches case-insensitively.
		String orgindbtype=dbtype.toLowerCase().trim();
		String scriptbreak = "";
		// The Oracle group here is listed by name and does not use the dialect field, so DM, ST
		// and YAS are handled by their own branch or by the final else.
		boolean isoracle = orgindbtype.equals("oracle") || "jc".equals(orgindbtype)|| "gs".equals(orgindbtype)||"oboracle".equals(orgindbtype);
		boolean isdb2 = orgindbtype.equals("db2");
		// Any constant whose dialect family is MYSQL counts here. For example, "ob" is not the
		// literal "mysql", but nameOf("ob") has family MYSQL, so the result is ";".
		boolean ismysql = orgindbtype.equals("mysql")|| (nameOf(dbtype) != null && nameOf(dbtype).dbType.equalsIgnoreCase("mysql"));
		boolean isdm = orgindbtype.equals("dm");
		boolean isst = orgindbtype.equals("st");
		boolean issqlserver = orgindbtype.equals("sqlserver");
		if (isoracle) {
			scriptbreak = "/";
		} else if (isdb2) {
			scriptbreak = ";";
		} else if (ismysql) {
			scriptbreak = ";";
		} else if (isdm) {
			scriptbreak = "/";
		} else if (isst) {
			scriptbreak = "/";
		} else if (issqlserver) {
			scriptbreak = "GO";
		}else{
			scriptbreak ="/";
		}
		return scriptbreak;
	}
	
	public String dbtype(){
		return dbType;
	}
	public String  orgindbType(){
		return  orgindbType;
	}
	public String  dbName(){
		return  dbName;
	}
	public String  driver(){
		return  driver;
	}
	public String  showName(){
		return  showName;
	}
	public String  defaultsysUser(){
		return  defaultsysUser;
	}
	public String  defaultDbname(){
		return  defaultDbname;
	}

	/**
	 * The name is resolved through nameOf first, so callers must pass a known lookup key; a null
	 * constant makes the switch in the overload throw NullPointerException.
	 */
	public static Map<String,String> getUrlAndDriver(String dbType,String ip,String port, String dbName,String dbInstance){
		return getUrlAndDriver(nameOf(dbType),ip,port,dbName,dbInstance);
	}
	/**
	 * Same resolution as getUrlAndDriver; the difference lies in how ${pgdbName} is filled.
	 */
	public static Map<String,String> getsysUrlAndDriver(String dbType,String ip,String port, String dbName,String dbInstance){
		return getsysUrlAndDriver(nameOf(dbType),ip,port,dbName,dbInstance);
	}

	/**
	 *
	 * @param dbType 数据库类型
	 * @param ip  ip
	 * @param port 端口
	 * @param dbName 数据库名称
	 * @param dbInstance 数据库实例名称
	 */
	public static Map<String,String> getUrlAndDriver(DBTypeEnum dbType,String ip,String port, String dbName,String dbInstance){
		String url="";
		String driver = "";
		// First picks a built-in driver and template per constant; types without a case, such as
		// DB2, JC or HG, only log and keep an empty URL and driver unless a DbTypeInfo supplies
		// them.
		switch (dbType) {
		case MYSQL:
			driver = "com.mysql.cj.jdbc.Driver";
			url="jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			// When SSL is switched on, the whole MySQL template is swapped for one that requires
			// SSL and appends the keystore path and password taken from JdbcUtil.getDbSslProp().
			if (JdbcUtil.isOpenDbSSL()) {
				DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
				url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=true&verifyServerCertificate=true&requireSSL=true&trustCertificateKeyStoreUrl="
						+ dbSslProp.getKeyStorPath()
						+ "&trustCertificateKeyStorePassword="
						+ dbSslProp.getKeyStorePassword()
						+ "&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			}
			break;
		case ORACLE:
			driver = "oracle.jdbc.driver.OracleDriver";
			// ${service} is filled from dbInstance, not dbName, so this template takes the
			// instance or service name.
			url = "jdbc:oracle:thin:@${ip}:${port}/${service}";
			break;
		case SQLSERVER:
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			url="jdbc:sqlserver://${ip}:${port};DatabaseName=${dbName};SelectMethod=cursor";
			// The SQL Server integrated-login flag from DBUtil appends integratedSecurity=true to
			// the template.
			if (DBUtil.isSqlserverByWinUser()) {
				url += ";integratedSecurity=true";
			}
			break;
		case PG:
			 driver = "org.postgresql.Driver";
			 url = "jdbc:postgresql://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			 break;
		case DM:
			driver = "dm.jdbc.driver.DmDriver";
			url = "jdbc:dm://${ip}:${port}";
			break;
		case ST:
			driver = "com.oscar.Driver";
			url = "jdbc:oscar://${ip}:${port}/osrdb?anonymousSupportPrepare=true";
			break;
		case OBORACLE:
			driver = "com.alipay.oceanbase.jdbc.Driver";
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OB:
			driver = "com.alipay.oceanbase.jdbc.Driver";
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OG:
			driver = "org.opengauss.Driver";
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case OGORACLE:
			driver = "org.opengauss.Driver";
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case YAS:
			driver = "com.yashandb.jdbc.Driver";
			url = "jdbc:yasdb://${ip}:${port}/${dbName}?allowSemicolonTerminator=true&mapDateToTimestamp=true";
			break;
		case GOLDENDB:
			driver= "com.goldendb.jdbc.Driver";
			url = "jdbc:goldendb://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		case TIDB:
			driver= "com.mysql.cj.jdbc.Driver";
			url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		default:
			LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType);
			break;
		}
		// A DbTypeInfo for this label overrides the switch result wholesale, including any SSL
		// variant, so both its URL and its driver are used even when the switch chose something
		// else.
		DbTypeInfo dbTypeInfo = DBUtil.getDbTypeInfo(dbType.orgindbType);
		if (dbTypeInfo != null) {
			url = dbTypeInfo.getUrl();
			driver = dbTypeInfo.getDriver();
		}
		// Substitution runs only when a template exists. Placeholders whose value is blank stay in
		// the URL literally. For example, ORACLE with a blank dbInstance keeps "${service}".
		if (StringUtils.isNoneBlank(url)) {
			url = url.replace("${ip}", ip).replace("${port}", port);
			if (StringUtils.isNotBlank(dbInstance)) {
				url = url.replace("${service}", dbInstance);
			}
			// PG and OG templates take their database name from the pgDbName entry of the install
			// DB config, falling back to "ecology10", never from the dbName argument.
			String pgDbName = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "pgDbName");
			if (StringUtils.isBlank(pgDbName)) {
				pgDbName = "ecology10";
			}
			if (StringUtils.isNotBlank(pgDbName)) {
				url = url.replace("${pgdbName}", pgDbName);
			}
			if (StringUtils.isNotBlank(dbName)) {
				url = url.replace("${dbName}", dbName);
			}
		}
		// Returns three keys: "dbtype" is the lower-cased label, and "url" and "driver" may be
		// empty strings for unsupported types.
		Map<String,String> map=new HashMap<String,String>();
		String type = dbType.orgindbType;
		map.put("dbtype",type.toLowerCase());
		map.put("url", url);
		map.put("driver", driver);
		return  map;
	}
	/**
	 *
	 * @param dbType 数据库类型
	 * @param ip  ip
	 * @param port 端口
	 * @param dbName 数据库名称
	 * @param dbInstance 数据库实例名称
	 */
	public static Map<String,String> getsysUrlAndDriver(DBTypeEnum dbType,String ip,String port, String dbName,String dbInstance){
		String url="";
		String driver = "";
		// Same templates and override as getUrlAndDriver.
		switch (dbType) {
		case MYSQL:
			driver = "com.mysql.cj.jdbc.Driver";
			url="jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			if (JdbcUtil.isOpenDbSSL()) {
				DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
				url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=true&verifyServerCertificate=true&requireSSL=true&trustCertificateKeyStoreUrl="
						+ dbSslProp.getKeyStorPath()
						+ "&trustCertificateKeyStorePassword="
						+ dbSslProp.getKeyStorePassword()
						+ "&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			}
			break;
		case ORACLE:

			driver = "oracle.jdbc.driver.OracleDriver";
			url = "jdbc:oracle:thin:@${ip}:${port}/${service}";
			break;
		case SQLSERVER:
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			url="jdbc:sqlserver://${ip}:${port};DatabaseName=${dbName};SelectMethod=cursor";
			if (DBUtil.isSqlserverByWinUser()) {
				url += ";integratedSecurity=true";
			}
			break;
		case PG:
			 driver = "org.postgresql.Driver";
			 url = "jdbc:postgresql://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			 break;
		case DM:
			driver = "dm.jdbc.driver.DmDriver";
			url = "jdbc:dm://${ip}:${port}";
			break;
		case ST:
			driver = "com.oscar.Driver";
			url = "jdbc:oscar://${ip}:${port}/osrdb?anonymousSupportPrepare=true";
			break;
		case OBORACLE:
			driver = "com.alipay.oceanbase.jdbc.Driver";
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OB:
			driver = "com.alipay.oceanbase.jdbc.Driver";
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OG:
			driver = "org.opengauss.Driver";
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case OGORACLE:
			driver = "org.opengauss.Driver";
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case YAS:
			driver = "com.yashandb.jdbc.Driver";
			url = "jdbc:yasdb://${ip}:${port}/${dbName}?allowSemicolonTerminator=true&mapDateToTimestamp=true";
			break;
		case GOLDENDB:
			driver= "com.goldendb.jdbc.Driver";
			url = "jdbc:goldendb://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		case TIDB:
			driver= "com.mysql.cj.jdbc.Driver";
			url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		default:
			LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType);
			break;
		}
		DbTypeInfo dbTypeInfo = DBUtil.getDbTypeInfo(dbType.orgindbType);
		if (dbTypeInfo != null) {
			url = dbTypeInfo.getUrl();
			driver = dbTypeInfo.getDriver();
		}
		if (StringUtils.isNoneBlank(url)) {
			url = url.replace("${ip}", ip).replace("${port}", port);
			if (StringUtils.isNotBlank(dbInstance)) {
				url = url.replace("${service}", dbInstance);
			}
			// Here the caller's dbName fills both ${pgdbName} and ${dbName}, so PG and OG connect
			// to the named database instead of the configured pgDbName; a blank dbName leaves both
			// placeholders in place.
			if (StringUtils.isNotBlank(dbName)) {
				url = url.replace("${pgdbName}", dbName);
				url = url.replace("${dbName}", dbName);
			}
		}
		Map<String,String> map=new HashMap<String,String>();
		String type = dbType.orgindbType;
		map.put("dbtype",type.toLowerCase());
		map.put("url", url);
		map.put("driver", driver);
		return  map;
	}

	/**
	 * Returns the raw template with every placeholder unfilled, and the DbTypeInfo override does
	 * not apply here.
	 */
	public static String getBaseUrl(DBTypeEnum dbType){
		String url="";
		switch (dbType) {
		case MYSQL:
			url="jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			if (JdbcUtil.isOpenDbSSL()) {
				DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
				url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=true&verifyServerCertificate=true&requireSSL=true&trustCertificateKeyStoreUrl="
						+ dbSslProp.getKeyStorPath()
						+ "&trustCertificateKeyStorePassword="
						+ dbSslProp.getKeyStorePassword()
						+ "&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			}
			break;
		case ORACLE:
			url = "jdbc:oracle:thin:@${ip}:${port}/${service}";
			break;
		case SQLSERVER:
			url="jdbc:sqlserver://${ip}:${port};DatabaseName=${dbName};SelectMethod=cursor";
			if (DBUtil.isSqlserverByWinUser()) {
				url += ";integratedSecurity=true";
			}
			break;
		case PG:
			 url = "jdbc:postgresql://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			 break;
		case DM:
			url = "jdbc:dm://${ip}:${port}";
			break;
		case ST:
			url = "jdbc:oscar://${ip}:${port}/osrdb?anonymousSupportPrepare=true";
			break;
		case OBORACLE:
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OB:
			url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
			break;
		case OG:
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case OGORACLE:
			url = "jdbc:opengauss://${ip}:${port}/${pgdbName}?connectTimeout=0&socketTimeout=0&stringtype=unspecified";
			break;
		case YAS:
			url = "jdbc:yasdb://${ip}:${port}/${dbName}?allowSemicolonTerminator=true&mapDateToTimestamp=true";
			break;
		case GOLDENDB:
			url = "jdbc:goldendb://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		case TIDB:
			url = "jdbc:mysql://${ip}:${port}/${dbName}?characterEncoding=utf8&useSSL=false&autoReconnect=true&failOverReadOnly=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&allowMultiQueries=true";
			break;
		default:
			LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType);
			break;
		}
		return  url;
	}


	/**
	 * Same resolution as the other String overloads: the name must be a known lookup key.
	 */
	public static String getDriver(String dbType){
		return getDriver(nameOf(dbType));
	}
	/**
	 * Uses the built-in driver table only, without the DbTypeInfo override that getUrlAndDriver
	 * applies, so the two can disagree when such an override exists.
	 */
	public static String getDriver(DBTypeEnum dbType){
		String driver="";
		switch (dbType) {
		case MYSQL:
			driver="com.mysql.cj.jdbc.Driver";
			break;
		case ORACLE:
			driver="oracle.jdbc.driver.OracleDriver";
			break;
		case SQLSERVER:
			driver="com.microsoft.sqlserver.jdbc.SQLServerDriver";
			break;
		case PG:
			 driver="org.postgresql.Driver";
			 break;
		case DM:
			driver="dm.jdbc.driver.DmDriver";
			break;
		case ST:
			driver="com.oscar.Driver";
			break;
		case OBORACLE:
			driver="com.alipay.oceanbase.jdbc.Driver";
			break;
		case OB:
			driver="com.alipay.oceanbase.jdbc.Driver";
			break;
		case OG:
			driver="org.opengauss.Driver";
			break;
		case OGORACLE:
			driver="org.opengauss.Driver";
			break;
		case YAS:
			driver = "com.yashandb.jdbc.Driver";
			break;
		case GOLDENDB:
			driver = "com.goldendb.jdbc.Driver";
			break;
		case TIDB:
			driver = "com.mysql.cj.jdbc.Driver";
			break;
		// Types without a case here log the label and return an empty string.
		default:
			LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType);
			break;
		}
		return  driver;
	}
	
	
	/**
	 * 各种数据库，字段名和关键字的属性字符不一样，下面根据数据库类型，获取字符属性。
	 * @param dbType
	 */
	public static String columStart(String  dbType) {
		return columStart(nameOf(dbType));
	}
	/**
	 * Returns the opening quote for identifiers: backtick for the MYSQL family, double quote for
	 * the Oracle-like types, "[" for SQLSERVER and nothing for PG.
	 */
	public static String columStart(DBTypeEnum dbType) {
		String start = "";
		switch (dbType) {
		case MYSQL:
			start = "`";
			break;
		case ORACLE:
			start = "\"";
			break;
		case SQLSERVER:
			start = "[";
			break;
		case PG:
			start = "";
			break;
		case DM:
			start = "\"";
			break;
		case ST:
			start = "\"";
			break;
		case OBORACLE:
			start = "\"";
			break;
		case OB:
			start = "`";
			break;
		// Unlisted types follow their dialect family: double quote for ORACLE, nothing for PG,
		// and a backtick otherwise.
		default:
			if ("ORACLE".equals(dbType.dbType)) {
				start = "\"";
			} else if ("PG".equals(dbType.dbType)) {
				start = "";
			} else {
				start = "`";
			}
			break;
		case TIDB:
			start = "`";
			break;
		}
		return start;
	}
	
	/**
	 * 获取执行sql时可忽略的错误关键字，配置文件中有配置时优先使用配置
	 * @param dbType
	 */
	public static String[] getIgnoreError(String dbType) {
		// The config file under PACKAGE_PATH is looked up on every call, and its key is the dbType
		// string exactly as passed.
		File file = new File(InstallConstant.PACKAGE_PATH + "config" + File.separator + "sqlIgnoerError.properties");
		if (file.exists()) {
			String properties = PropUtil.getProperties(file.getAbsolutePath(), dbType);
			if (StringUtils.isNotBlank(properties)) {
				// Full-width commas are turned into ASCII commas, then each piece is trimmed and
				// stripped of double quotes; for example a configured value a，"b" , c yields a, b
				// and c.
				properties = properties.replace("，", ",");
				String[] split = properties.split(",");
				List<String> list = new ArrayList<String>();
				for (String s : split) {
					list.add(s.trim().replace("\"", ""));
				}
				return list.toArray(new String[0]);
			}
		}
		// Reached when the file is missing or has no value for this key; the built-in list is then
		// chosen through nameOf.
		return getIgnoreError(nameOf(dbType));
	}

	/**
	 * Each entry is error-message text, in English or Chinese, that the script runner treats as
	 * harmless, such as errors about duplicate columns, indexes or primary keys, or about objects
	 * that already exist.
	 */
	public static String[] getIgnoreError(DBTypeEnum dbType) {
		String[] ignoreError;
		switch (dbType) {
			case MYSQL:
				ignoreError = new String [] {"already exists","Duplicate key","Duplicate column","Duplicate entry","Multiple primary key defined"};
				break;
			case ORACLE:
				ignoreError = new String [] {"此列列表已索引","表中已存在要添加的列","重复的列名","名称已由现有对象使用","set define off","set sqlblankline on","column being added already exists in table","ORA-00955:","ORA-01408:","ORA-02260: table can have only one primary key","ORA-01927: 无法对您未授权的权限进行 REVOKE","cannot REVOKE privileges"};
				break;
			case SQLSERVER:
				ignoreError = new String [] {"各表中的列名必须唯一","上已存在名称为","违反了 PRIMARY KEY 约束","数据库中已存在名为","已在列上绑定了 DEFAULT"};
				break;
			case PG:
				ignoreError = new String [] {"already exists","duplicate key","multiple primary keys","已经存在","重复键违反唯一约束","指定多个主键是不允许的"};
				break;
			case DM:
				ignoreError = new String [] {"Violate unique constraint on","唯一性约束","already exists","已存在","unique pk index already","此列列表已索引","无法对您未授权的权限进行回收","Cannot REVOKE privileges","already indexed"};
				break;
			case ST:
				ignoreError = new String [] {"already exists","表已经存在","列已经存在","插入重复键值","multiple primary keys for table","不能在相同列上重复建立索引"};
				break;
			case OBORACLE:
				ignoreError = new String [] {"name already used by an existing constraint","ORA-00955: name is already used by an existing object", "ORA-02264: name already used by an existing constraint","Duplicate column name","such column list already indexed","ORA-00001","ORA-01451","Duplicate key name","ORA-01442","Multiple primary key defined","cannot REVOKE privileges"};
				break;
			case OB:
				ignoreError = new String [] {"already exists","Duplicate key","Duplicate column","Duplicate entry","Duplicated primary key","Multiple primary key defined"};
				break;
			case OG:
				ignoreError = new String [] {"already exists","duplicate key","multiple primary keys","已经存在","重复键违反唯一约束","指定多个主键是不允许的"};
				break;
			case OGORACLE :
				ignoreError = new String [] {"already exists","duplicate key","multiple primary keys"};
				break;
			case YAS:
				ignoreError = new String [] {"already used","already exists","columns have been indexed","nonexistent constraint","table can have only one primary key","index does not exist","YAS-02030 unique constraint"};
				break;
			case GOLDENDB:
				ignoreError = new String [] {"already exists","Duplicate key","Duplicate column","Duplicate entry","Multiple primary key defined"};
				break;
			case TIDB:
				ignoreError = new String [] {"already exists","Duplicate key","Duplicate column","Duplicate entry","Multiple primary key defined"};
				break;
			// Types without a list, such as DB2, JC, GS, NT, HG and POSTGRE, get a one-element
			// array holding an empty string.
			default:
				ignoreError = new String [] {""};
				break;
		}
		return  ignoreError;
	}




	public static String getValidationQuery(String dbType){
		return getValidationQuery(nameOf(dbType));
	}
	
	/**
	 * Oracle-style types (ORACLE, DM, ST, YAS) select from DUAL; MYSQL, TIDB and the default have
	 * a trailing space, and SQLSERVER and PG have none.
	 */
	public static String getValidationQuery(DBTypeEnum dbType) {
		String validationQuery;
		switch (dbType) {
		case MYSQL:
			validationQuery = "SELECT 1 ";
			break;
		case ORACLE:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case SQLSERVER:
			validationQuery = "SELECT 1";
			break;
		case PG:
			validationQuery = "SELECT 1";
			break;
		case DM:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case ST:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case YAS:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case TIDB:
			validationQuery = "SELECT 1 ";
			break;
		default:
			validationQuery = "SELECT 1 ";
			break;
		}
		return validationQuery;
	}

	public static String getDirector(String dbType){
		return getDirector(nameOf(dbType));
	}
	/**
	 * Returns a fixed personal name per type; ORACLE and DM share one, and PG, ST and every other
	 * type share another through the default.
	 */
	public static String getDirector(DBTypeEnum dbType) {
		String directorName;
		switch (dbType) {
			case MYSQL:
				directorName = "张三";
				break;
			case ORACLE:
				directorName = "李四";
				break;
			case SQLSERVER:
				directorName = "王五";
				break;
			case PG:
				directorName = "赵六";
				break;
			case DM:
				directorName = "李四";
				break;
			case ST:
				directorName = "赵六";
				break;
			default:
				directorName = "赵六";
				break;
		}
		return directorName;
	}

}
