package weaver.monitor.config;

import cn.hutool.core.net.NetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorIpReq;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;

/**
 * 访问网段(ip白名单)：networkOpen 为 1 时，来源地址既不在 monitor_ip_req 已放行(status 1)的 ip 中、
 * 也不在其网段(如 10.0.0.0/24)内的请求被拒绝(403)，其地址记为 status 0 的行（getMonitorReqIp 列出）。
 * 名单为空时不拒绝任何地址（设置时不允许保存空名单，空名单不是有意的限制）。
 * 名单与开关在首个请求时读取，networkFlush 为 1 时重新读取；开关取系统属性 networkOpen，没有时取设置表。
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class MonitorIpReqFilter extends OncePerRequestFilter {
    private static final Logger logger = Logger.getLogger(MonitorIpReqFilter.class);

    private final MonitorIpReqMapper monitorIpReqMapper;

    private volatile boolean loaded;
    private volatile boolean open;
    private volatile List<String> allowed = new ArrayList<>();
    private final Set<String> known = ConcurrentHashMap.newKeySet();

    public MonitorIpReqFilter(MonitorIpReqMapper monitorIpReqMapper) {
        this.monitorIpReqMapper = monitorIpReqMapper;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (!loaded || "1".equals(System.getProperty("networkFlush"))) {
            reload();
        }
        String ip = request.getRemoteAddr();
        if (!open || allowed.isEmpty() || allowed.stream().anyMatch(entry -> listed(entry, ip))) {
            chain.doFilter(request, response);
            return;
        }
        if (known.add(ip)) {
            try {
                monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ip).status("0").createTime(new Date()).build());
            } catch (DuplicateKeyException e) {
                // 已记录
            }
        }
        logger.warn("访问网段限制，拒绝来自 " + ip + " 的请求: " + request.getRequestURI());
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    private synchronized void reload() {
        System.setProperty("networkFlush", "0");
        open = "1".equals(System.getProperty("networkOpen", SystemSetting.getProperty("networkOpen")));
        List<String> list = new ArrayList<>();
        known.clear();
        for (MonitorIpReq req : monitorIpReqMapper.selectList(null)) {
            if (req.getIp() == null) {
                continue;
            }
            known.add(req.getIp());
            if ("1".equals(req.getStatus())) {
                list.add(req.getIp().trim());
            }
        }
        allowed = list;
        loaded = true;
    }

    private static boolean listed(String entry, String ip) {
        if (entry.equals(ip)) {
            return true;
        }
        try {
            return entry.contains("/") && NetUtil.isInRange(ip, entry);
        } catch (Exception e) {
            return false;
        }
    }
}
