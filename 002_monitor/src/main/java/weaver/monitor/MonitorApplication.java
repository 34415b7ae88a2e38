package weaver.monitor;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * 监控服务启动类。
 * 运行根目录取系统属性 weaver.monitor.home（dbmanager 用 emonitor.root，两者互相补齐），未设置时为当前目录。
 */
@SpringBootApplication
@ComponentScan(basePackages = "weaver.monitor",
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX,
                pattern = {"weaver\\.monitor\\.robot\\..*", "weaver\\.monitor\\.dbmanager\\..*"}))
@MapperScan(basePackages = "weaver.monitor", markerInterface = BaseMapper.class)
public class MonitorApplication {

    public static void main(String[] args) {
        initHome();
        SpringApplication.run(MonitorApplication.class, args);
    }

    static void initHome() {
        String home = System.getProperty("weaver.monitor.home");
        String root = System.getProperty("emonitor.root");
        if (isBlank(home) && !isBlank(root)) {
            System.setProperty("weaver.monitor.home", root);
        } else if (!isBlank(home) && isBlank(root)) {
            System.setProperty("emonitor.root", home);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
