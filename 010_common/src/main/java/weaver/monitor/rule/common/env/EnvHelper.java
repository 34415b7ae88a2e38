package weaver.monitor.rule.common.env;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.util.ContainerUtil;

/**
 * 部署环境判断
 */
public class EnvHelper {

    private EnvHelper() {
    }

    /**
     * 服务全部以容器部署（升级设置 containerType 为 docker 或 k8s）
     */
    public static boolean isAllContainer() {
        return ContainerUtil.isContainerDeploy();
    }

    /**
     * 检查信创安装包：迁移目标为 tomcat 时 tools 目录下要有 apache-tomcat 包，否则要有中间件目录与随中间件下发的工具包；
     * 齐全时返回空串，否则返回缺少的文件
     */
    public static String checkXcPag() {
        List<String> missing = new ArrayList<>();
        if (StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget) || PlatformConfigHelper.isServicesTomcat()) {
            File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
            if (tomcatFiles == null || tomcatFiles.length == 0) {
                missing.add(InstallConstant.ECOLOGY_TOOLS + "apache-tomcat*");
            }
        } else {
            if (!new File(MiddlewareContext.getMiddlewareSourceDir()).isDirectory()) {
                missing.add(MiddlewareContext.getMiddlewareSourceDir());
            }
            for (String file : Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR, InstallConstant.BES_WEBSOCKET,
                    InstallConstant.infor_WEBSOCKET)) {
                if (!new File(file).isFile()) {
                    missing.add(file);
                }
            }
        }
        return missing.isEmpty() ? "" : "信创安装包不完整，缺少:" + String.join(",", missing);
    }
}
