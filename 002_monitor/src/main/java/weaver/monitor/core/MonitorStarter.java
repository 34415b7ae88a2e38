package weaver.monitor.core;

import java.io.File;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * Spring 容器就绪后启动：建好运行根目录下的下载目录，接收机器人推送的 netty 服务（端口 monitor.netty.port）与规则引擎
 */
@Component
public class MonitorStarter {
    private static final Logger logger = Logger.getLogger(MonitorStarter.class);

    private final RuleEngine ruleEngine;

    @Value("${monitor.netty.port}")
    private int nettyPort;

    public MonitorStarter(RuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() throws Exception {
        new File(GCONSTUClient.downloadPath).mkdirs();
        int port = NettyServer.getInstance().start(nettyPort);
        logger.info("netty 服务已启动, 端口 {}", port);
        ruleEngine.start();
    }

    @PreDestroy
    public void stop() {
        NettyServer.getInstance().stop();
    }
}
