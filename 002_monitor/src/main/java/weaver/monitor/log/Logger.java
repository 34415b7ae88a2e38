package weaver.monitor.log;

import org.slf4j.LoggerFactory;

/**
 * 监控端日志，占位符写法同 slf4j：{}
 */
public class Logger {

    private final org.slf4j.Logger log;

    private Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LoggerFactory.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(LoggerFactory.getLogger(name));
    }

    public static Logger getLogger(LoggerType type) {
        return new Logger(LoggerFactory.getLogger("weaver.monitor." + type.name().toLowerCase()));
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(Object msg) {
        if (msg instanceof Throwable) {
            log.debug(String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            log.debug(String.valueOf(msg));
        }
    }

    public void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public void info(Object msg) {
        if (msg instanceof Throwable) {
            log.info(String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            log.info(String.valueOf(msg));
        }
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void warn(Object msg) {
        if (msg instanceof Throwable) {
            log.warn(String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            log.warn(String.valueOf(msg));
        }
    }

    public void warn(String msg, Object... args) {
        log.warn(msg, args);
    }

    public void error(Object msg) {
        if (msg instanceof Throwable) {
            log.error(String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            log.error(String.valueOf(msg));
        }
    }

    public void error(String msg, Throwable e) {
        log.error(msg, e);
    }

    public void error(String msg, Object... args) {
        log.error(msg, args);
    }
}
