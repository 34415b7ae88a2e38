package weaver.monitor.rule.common.ui.services.aroundService.impl;

import java.io.File;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 只校验升级包的中间件升级器（JDK、Nacos、Redis、Nginx）：校验 {type}-update 目录下的升级包。
 * 代理端没有这些中间件的替换动作，升级包校验通过后明确拒绝自动升级，由运维人员按升级包说明手动替换。
 */
public abstract class PackageOnlyUpgrader implements MiddlewareUpgrader {

    private final String type;

    private final String label;

    protected PackageOnlyUpgrader(String type, String label) {
        this.type = type;
        this.label = label;
    }

    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行" + label + "升级环境检查");
        File dir = new File(ConfigPath.TEMP_DIR_PATH + getType() + "-update");
        if (!dir.isDirectory()) {
            throw new BaseException("500", "未找到" + label + "升级包目录，请先上传升级包: " + dir.getAbsolutePath());
        }
        LoggerUtil.writeInfoLog(label + "升级环境检查完成");
    }

    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        if (!FileTypeDetector.isSafePackageFileName(fileName)) {
            throw new BaseException("500", "文件名只能包含英文字母、数字、点、下划线和中划线，不能包含空格或特殊字符");
        }
        String packageFile = ConfigPath.TEMP_DIR_PATH + getType() + "-update" + File.separator + fileName;
        if (!FileUtil.isFile(packageFile)) {
            throw new BaseException("500", "升级包文件不存在: " + packageFile);
        }
        LoggerUtil.writeInfoLog(label + "升级包已就绪: " + packageFile + "，当前版本不支持自动升级");
        throw new BaseException("500", label + "暂不支持自动升级，请按升级包说明手动替换: " + packageFile);
    }

    @Override
    public String getType() {
        return type;
    }
}
