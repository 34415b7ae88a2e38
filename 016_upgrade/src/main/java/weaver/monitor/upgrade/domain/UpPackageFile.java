/*
 * Holds the metadata of one upgrade package file as a plain mutable bean: its identity and
 * checksums, the file paths it passes through, its type, category and status, its size in raw and
 * formatted form, and a per-service map of version rules. Nested UpPackageVersion carries those
 * rules as string sets, and nested PackageStatusEnum maps an integer status code to a constant.
 * The getters return the stored reference and the setters replace it, so lists, maps and sets
 * handed out are shared with the caller. No accessor here checks or converts a value.
 */
package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.upgrade.entity.PackageCategoryEnum;
import weaver.monitor.upgrade.entity.PackageTypeEnum;

/**
 * 升级包文件。
 */
public class UpPackageFile {
    private String id;
    private String pgCode; // 升级包编号
    private String md5Code; // md5校验码
    private String emonitorUpgPath; // 平台升级包路径
    private String forceUpgradeVer; //强制升级版本
    private String pgFileName; // 包文件名称
    private String pgFullPath; // 包文件完整路径
    private String decryptPgFullPath; // 升级包解密路径
    private String historyFullPath; // 历史包文件完整路径
    private String checkCode; // 升级包校验码
    private PackageTypeEnum pgType; // 升级包类型
    private String content; //描述
    private String lable; // 升级包编号
    /**
     * Has no initializer, unlike serverDirNames, so it stays null until setPackageVersionMap runs
     * and readers must null-check it. Keys are strings and values are UpPackageVersion entries.
     */
    private Map<String,UpPackageVersion> packageVersionMap; // 升级包内容
    private PackageCategoryEnum pgCategory; // 升级包归属
    private String rootDir; // 根目录
    /**
     * Neither setter updates the other field, so pglength and pglengthStr can drift apart. Whoever
     * sets the raw size must also set the formatted text.
     */
    private long pglength; // 升级包大小
    private String pglengthStr; // 格式化的升级包大小
    private PackageStatusEnum pgStatus; // 升级包状态
    private String createTime; // 升级包上传时间
    /**
     * Starts at 0 on a new instance, so a package counts as not passed until setCheckpass stores
     * another value.
     */
    private int checkpass = 0; // 是否通过校验
    /**
     * Starts at -1, so a new instance opts out of upgrading after install until
     * setUpgradeAfterInstall(1) is called.
     */
    private int upgradeAfterInstall = -1;// 安装后是否升级 1 为升级 -1 为不升级
    /**
     * Starts as an empty ArrayList, so getServerDirNames returns a non-null list on a new
     * instance. setServerDirNames can still store null.
     */
    private List<String> serverDirNames = new ArrayList<>(); // 服务目录名
    private String sysVersion; // 系统版本

    /**
     * Holds one service's version rules inside a package: the system versions it depends on, its
     * current and upgradable versions, and its dependencies on itself and on other services. Each
     * set starts empty, so its getter returns a non-null set until a setter stores null. A HashSet
     * keeps no order and drops duplicates, so adding "1.0" twice leaves one entry.
     */
    public static class UpPackageVersion{
    	private String serverName;
    	private Set<String>  depSysVer = new HashSet<> (); //系统依赖版本
        private Set<String>  curServiceVer = new HashSet<> (); //当前服务版本
        private Set<String>  preServiceVer = new HashSet<> (); //可升服务版本
        private Set<String>  depSelfVer = new HashSet<>(); // 自身依赖版本
        private Set<String> depOtherServiceVer = new HashSet<>(); // 其他服务依赖版本
        
		public String getServerName() {
			return serverName;
		}
		public void setServerName(String serverName) {
			this.serverName = serverName;
		}
		/**
		 * Returns the stored set itself, so adding to the result changes this object. The same
		 * holds for the other set getters in this class.
		 */
		public Set<String> getDepSysVer() {
			return depSysVer;
		}
		/**
		 * Stores the caller's set reference as is, so later changes the caller makes to that set
		 * show through this object. The other set setters here behave the same way.
		 */
		public void setDepSysVer(Set<String> depSysVer) {
			this.depSysVer = depSysVer;
		}
		public Set<String> getCurServiceVer() {
			return curServiceVer;
		}
		public void setCurServiceVer(Set<String> curServiceVer) {
			this.curServiceVer = curServiceVer;
		}
		public Set<String> getPreServiceVer() {
			return preServiceVer;
		}
		public void setPreServiceVer(Set<String> preServiceVer) {
			this.preServiceVer = preServiceVer;
		}
		public Set<String> getDepSelfVer() {
			return depSelfVer;
		}
		public void setDepSelfVer(Set<String> depSelfVer) {
			this.depSelfVer = depSelfVer;
		}
		public Set<String> getDepOtherServiceVer() {
			return depOtherServiceVer;
		}
		public void setDepOtherServiceVer(Set<String> depOtherServiceVer) {
			this.depOtherServiceVer = depOtherServiceVer;
		}
    }


    public boolean deletePackage(String pgCode){//TODO 删除升级包
        return false;
    }
    
    /**
     * 升级包状态
     */
    public static enum PackageStatusEnum {
        /**
         * Each status pairs a display text with an integer code from 0 to 3. Because parse matches
         * on the code, the codes must stay unique.
         */
        DELETED("已删除", 0), NORMAL("正常", 1), LOSE("已丢失", 2),AUTO_CLEAR("自动清理", 3);
        private String info;
        private int code;

        PackageStatusEnum(String info, int code) {
            this.code = code;
            this.info = info;
        }

        public int getCode() {
            return code;
        }

        public String getInfo() {
            return info;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals the
         * argument, so parse(2) gives LOSE. A code with no match, such as 4 or -1, yields null
         * rather than an exception, so callers must handle null.
         */
        public static PackageStatusEnum parse(int code) {
            PackageStatusEnum[] enums = PackageStatusEnum.values();
            for (PackageStatusEnum statusEnum : enums) {
                if (statusEnum.getCode() == code) {
                    return statusEnum;
                }
            }
            return null;
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPgCode() {
        return pgCode;
    }

    public void setPgCode(String pgCode) {
        this.pgCode = pgCode;
    }

    public String getPgFileName() {
        return pgFileName;
    }

    public void setPgFileName(String pgFileName) {
        this.pgFileName = pgFileName;
    }

    public String getPgFullPath() {
        return pgFullPath;
    }

    public void setPgFullPath(String pgFullPath) {
        this.pgFullPath = pgFullPath;
    }

    public String getDecryptPgFullPath() {
        return decryptPgFullPath;
    }

    public void setDecryptPgFullPath(String decryptPgFullPath) {
        this.decryptPgFullPath = decryptPgFullPath;
    }

    public String getHistoryFullPath() {
        return historyFullPath;
    }

    public void setHistoryFullPath(String historyFullPath) {
        this.historyFullPath = historyFullPath;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public PackageTypeEnum getPgType() {
        return pgType;
    }

    public void setPgType(PackageTypeEnum pgType) {
        this.pgType = pgType;
    }
    
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public List<String> getServerDirNames() {
        return serverDirNames;
    }

    public void setServerDirNames(List<String> serverDirNames) {
        this.serverDirNames = serverDirNames;
    }

    public long getPglength() {
        return pglength;
    }

    public void setPglength(long pglength) {
        this.pglength = pglength;
    }

    public String getPglengthStr() {
        return pglengthStr;
    }

    public void setPglengthStr(String pglengthStr) {
        this.pglengthStr = pglengthStr;
    }

	public String getMd5Code() {
		return md5Code;
	}

	public void setMd5Code(String md5Code) {
		this.md5Code = md5Code;
	}

	public PackageCategoryEnum getPgCategory() {
		return pgCategory;
	}

	public void setPgCategory(PackageCategoryEnum pgCategory) {
		this.pgCategory = pgCategory;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public PackageStatusEnum getPgStatus() {
		return pgStatus;
	}

	public void setPgStatus(PackageStatusEnum pgStatus) {
		this.pgStatus = pgStatus;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Map<String, UpPackageVersion> getPackageVersionMap() {
		return packageVersionMap;
	}

	public void setPackageVersionMap(Map<String, UpPackageVersion> packageVersionMap) {
		this.packageVersionMap = packageVersionMap;
	}


	public int getCheckpass() {
		return checkpass;
	}

	public void setCheckpass(int checkpass) {
		this.checkpass = checkpass;
	}

	public String getEmonitorUpgPath() {
		return emonitorUpgPath;
	}

	public void setEmonitorUpgPath(String emonitorUpgPath) {
		this.emonitorUpgPath = emonitorUpgPath;
	}

	public String getForceUpgradeVer() {
		return forceUpgradeVer;
	}

	public void setForceUpgradeVer(String forceUpgradeVer) {
		this.forceUpgradeVer = forceUpgradeVer;
	}

	public int getUpgradeAfterInstall() {
		return upgradeAfterInstall;
	}

	public void setUpgradeAfterInstall(int upgradeAfterInstall) {
		this.upgradeAfterInstall = upgradeAfterInstall;
	}


	public String getSysVersion() {
		return sysVersion;
	}


	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}
	
}
