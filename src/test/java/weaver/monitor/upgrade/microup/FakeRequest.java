package weaver.monitor.upgrade.microup;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that only carries attributes and headers, as the upgrade centre reads them.
 */
final class FakeRequest {

    private FakeRequest() {
    }

    static HttpServletRequest of(Object... kv) {
        Map<String, Object> attributes = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            attributes.put((String) kv[i], kv[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(FakeRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            attributes.remove(args[0]);
                            return null;
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        case "getHeader":
                            return "token".equals(args[0]) ? "t0" : null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "FakeRequest" + attributes;
                        default:
                            return null;
                    }
                });
    }
}
