package weaver.monitor.netty.common;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 把请求包交给 handler：在给定的包（按顺序）下找简单类名为 packet.handler 的类，
 * 创建一次并缓存，调用其 run(DataPacket)，结果放入回复包。
 */
public class PacketDispatcher {

    private static final Logger logger = LogManager.getLogger(PacketDispatcher.class.getName());

    private final List<String> handlerPackages;

    private final Map<String, Object[]> handlers = new ConcurrentHashMap<>();

    public PacketDispatcher(List<String> handlerPackages) {
        this.handlerPackages = handlerPackages;
    }

    public DataPacket dispatch(DataPacket request) {
        DataPacket response = new DataPacket();
        response.setId(request.getId());
        response.setType(DataPacket.TYPE_RESPONSE);
        response.setRule(request.getRule());
        response.setHandler(request.getHandler());
        String name = request.getHandler();
        if (name == null || name.isEmpty() || name.contains(".")) {
            response.setStatus(0);
            response.setMsg("handler name error: " + name);
            return response;
        }
        try {
            Object[] handler = handlers.computeIfAbsent(name, this::load);
            if (handler.length == 0) {
                response.setStatus(0);
                response.setMsg("handler not found: " + name);
                return response;
            }
            Object result = ((Method) handler[1]).invoke(handler[0], request);
            response.setBody(result);
            response.setStatus(1);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            logger.error("netty handler {} error", name, cause);
            response.setStatus(0);
            response.setMsg("handler error: " + cause.getMessage());
        }
        return response;
    }

    private Object[] load(String name) {
        for (String pkg : handlerPackages) {
            try {
                Class<?> clazz = Class.forName(pkg + "." + name);
                Method run = clazz.getMethod("run", DataPacket.class);
                return new Object[]{clazz.getDeclaredConstructor().newInstance(), run};
            } catch (ClassNotFoundException e) {
                // 下一个包
            } catch (Exception e) {
                logger.error("netty handler {}.{} load error", pkg, name, e);
            }
        }
        logger.warn("netty handler not found: {} in {}", name, handlerPackages);
        return new Object[0];
    }
}
