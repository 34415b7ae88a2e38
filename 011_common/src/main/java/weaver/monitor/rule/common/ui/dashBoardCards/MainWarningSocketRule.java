/*
 * Runs on a cron schedule to collect the high-level, non-whitelisted warnings raised in the last
 * minute, cached LibreOffice and server timezone findings, a license warning and a monitor port
 * check, then pushes a per-page list to each registered dashboard page over the websocket. The
 * LibreOffice and timezone scans run on single-thread executors and publish into volatile static
 * caches, so process never waits for a scan and reads whatever result was last stored. Per-user
 * delay maps in MainWarningHelper can suppress every push, or single options, for an hour.
 * TimezoneWarningDeliveryState decides when a timezone warning is sent again to a page. Pages are
 * registered through addTargetPage and unregistered once their socket is found offline.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mainWarning.MainWarnigMonitorPortHelper;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.service.WarnOptionSolutionService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

public class MainWarningSocketRule extends CronScheduleRuleTemplate {
    /**
     * Once more than this many successful upgrade tasks exist, the LibreOffice and timezone checks
     * are skipped and their caches are reset.
     */
    private static final int INITIAL_UPGRADE_WARNING_CHECK_MAX_COUNT = 5;
    private static final String UPGRADE_SUCCESS_STATUS = "upgradesuccess";
    /**
     * Minimum gap of 1,800,000 ms between LibreOffice scans; the same window stops an unchanged
     * result from being appended again.
     */
    private static final long LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS = 30 * 60 * 1000L;
    private static final ExecutorService LIBREOFFICE_WARNING_EXECUTOR =
            ExecutorFactory.getSingleThreadExecutor("main-warning-libreoffice");
    /**
     * Stops a second scan from being submitted while one is still queued or running; it is reset
     * in the task's finally block or when submission fails.
     */
    private static final AtomicBoolean LIBREOFFICE_WARNING_REFRESHING = new AtomicBoolean(false);
    private static volatile long lastWarningLibreofficeRefreshStart = 0L;
    private static volatile long lastWarningLibreofficeResultTime = 0L;
    /**
     * Time the cached LibreOffice list was last appended to the outgoing warnings, compared with
     * the result time to avoid resending an unchanged result.
     */
    private static volatile long lastWarningLibreofficePushTime = 0L;
    private static volatile List<ServerDetInfo> cachedLibreofficeDetInfos = Collections.emptyList();

    private static final long TIMEZONE_WARNING_REFRESH_INTERVAL_MS = 30 * 60 * 1000L;
    private static final ExecutorService TIMEZONE_WARNING_EXECUTOR =
            ExecutorFactory.getSingleThreadExecutor("main-warning-timezone");
    private static final AtomicBoolean TIMEZONE_WARNING_REFRESHING = new AtomicBoolean(false);
    private static volatile long lastWarningTimezoneRefreshStart = 0L;
    /**
     * Latest timezone scan result together with its production time; the background task replaces
     * it whole, so a reader gets a list and a resultTime from the same scan.
     */
    private static volatile TimezoneWarningDeliveryState.Snapshot cachedTimezoneWarnings =
            TimezoneWarningDeliveryState.Snapshot.EMPTY;
    /**
     * Static, so per-page delivery records survive from one run to the next.
     */
    private static final TimezoneWarningDeliveryState TIMEZONE_DELIVERY = new TimezoneWarningDeliveryState();

    private static WarningMessageMapper warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Builds the shared warning lists once per run and sends each registered page its own filtered
     * copy; an exception that escapes the inner handlers is printed and ends the run.
     */
    @Override
    public void process() {
        try {
            LambdaQueryWrapper<WarningMessage> lambdaQueryWrapper = new LambdaQueryWrapper<>();
            // Only high-level messages with inWhiteList null or 0 and a time within the last
            // minute are loaded.
            lambdaQueryWrapper.eq(WarningMessage::getLevel, WarnLevel.HIGH.getLevelMark());
            lambdaQueryWrapper.and(w -> {
                LambdaQueryWrapper<WarningMessage> ww = w.isNull(WarningMessage::getInWhiteList).or();
                ww.eq(WarningMessage::getInWhiteList, 0);
            });
            //最近一分钟内的告警
            lambdaQueryWrapper.gt(WarningMessage::getTime, DateUtils.addMinutes(new Date(), -1));
            List<WarningMessage> warningMessages = warningMessageMapper.selectList(lambdaQueryWrapper);
            warningMessages.forEach(warningMessage -> {
                // For one specific message type, the title is cut at the first "，错误" and closed
                // with "。", so the text after that marker is not shown.
                if (warningMessage.getMsgType().equals("a09a3bbd-d375-baa0-39ff-10251e6291ac") && warningMessage.getTitle().contains("，错误")) {
                    warningMessage.setTitle(warningMessage.getTitle().split("，错误")[0] + "。");
                }
            });
            // Messages matched by the white-list check are dropped, and the rest get contacts and
            // a solution attached before being converted to view objects.
            List<MainWarningVO> mainWarningVOS = warningMessages
                    .stream()
                    .filter(warningMessage -> !SentMessage.checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType()))
                    .map(warningMessage -> WarnOptionSolutionService.getInstance().setContactsAndSolution(warningMessage))
                    .map(MainWarningVO::msgToMainWarning)
                    .collect(Collectors.toList());
            List<ServerDetInfo> serverDetInfos = new ArrayList<>();
            // Identity-based, so only the exact objects taken from the timezone snapshot are
            // recognised, whatever equals ServerDetInfo defines.
            Set<ServerDetInfo> timezoneWarningInfos =
                    Collections.newSetFromMap(new IdentityHashMap<ServerDetInfo, Boolean>());
            // One timestamp drives every cache, delay and delivery decision in this run, so those
            // decisions agree with each other.
            Long now = System.currentTimeMillis();
            TimezoneWarningDeliveryState.Snapshot timezoneSnapshot = TimezoneWarningDeliveryState.Snapshot.EMPTY;
            // Skipping or disabling the check empties the cache and zeroes the push time, so once
            // re-enabled the next scan result is appended without waiting out the push interval.
            boolean skipInitialUpgradeWarningCheck = isUpgradeCountOverLimit();
            if (skipInitialUpgradeWarningCheck || SystemSetting.getRealProperty("main.warning.libreoffice.check", "1").equals("0")) {
                cachedLibreofficeDetInfos = Collections.emptyList();
                lastWarningLibreofficePushTime = 0L;
            } else {
                refreshLibreofficeWarningCacheIfNecessary(now);
                appendCachedLibreofficeWarnings(serverDetInfos, now);
            }
            // Timezone warnings are only considered while ServerInstallTaskManager reports a
            // non-empty successful task id.
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            if (StrUtil.isNotEmpty(successTaskId)) {
                // Turning the check off also clears the delivery records, so after it is
                // re-enabled every warning counts as unsent.
                if (skipInitialUpgradeWarningCheck || SystemSetting.getRealProperty("main.warning.serverTimezone.check", "1").equals("0")) {
                    cachedTimezoneWarnings = TimezoneWarningDeliveryState.Snapshot.EMPTY;
                    TIMEZONE_DELIVERY.clear();
                } else {
                    refreshTimezoneWarningCacheIfNecessary(now);
                    // The snapshot is read once, so the appended warnings and the resultTime used
                    // for the delivery decisions come from the same scan.
                    timezoneSnapshot = cachedTimezoneWarnings;
                    appendCachedTimezoneWarnings(serverDetInfos, timezoneWarningInfos, timezoneSnapshot);
                }
            }
            try {
                LicenseService licenseService = new LicenseService();
                // A null result means there is no license warning; failures are printed and the
                // run goes on.
                ServerDetInfo dataInfoWarr = licenseService.licenseWarringMessage();
                if (null != dataInfoWarr) {
                    serverDetInfos.add(dataInfoWarr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unless the port check is set to "0", its result is added directly as a view object
            // and its failures are only logged.
            if (!SystemSetting.getRealProperty("main.warning.monitorPort.check", "1").equals("0")) {
                try {
                    MainWarningVO mainWarningVO = MainWarnigMonitorPortHelper.check();
                    if (mainWarningVO != null) {
                        mainWarningVOS.add(mainWarningVO);
                    }
                } catch (Exception e) {
                    logger.error("运维平台40003端口检测异常error", e);
                }
            }
            // Delivery records for pages that are no longer registered are dropped before sending.
            TIMEZONE_DELIVERY.retainPages(new HashSet<>(MainWarningHelper.targetUser.keySet()));
            if (mainWarningVOS.size() > 0 || serverDetInfos.size() > 0) {
                for (String targetPage : MainWarningHelper.targetUser.keySet()) {
                    // Each page gets its own copy, because the list is filtered by that user's
                    // delays and extended with system warnings.
                    List<MainWarningVO> mainWarningVOSTmp = new ArrayList<>(mainWarningVOS);
                    List<String> timezoneWarningIds = new ArrayList<>();
                    //逻辑判断，这里用户延迟推送最近1h的告警消息。每个一小时推送一次
                    String user = MainWarningHelper.targetUser.get(targetPage);
                    // After a user chooses to delay everything at time t, that user's pages are
                    // skipped while now - t is below 3,600,000 ms.
                    if (MainWarningHelper.userDelayAll.containsKey(user)) {
                        Long startTime = MainWarningHelper.userDelayAll.get(user);
                        if (now - startTime < 1000 * 60 * 60) {
                            continue;
                        }
                    }
                    // A warning whose OPTION_ID this user delayed less than 3,600,000 ms ago is
                    // hidden; after that it is shown again.
                    if (MainWarningHelper.userDelayOne.containsKey(user)) {
                        Map<String, Long> warnTimeMap = MainWarningHelper.userDelayOne.get(user);
                        mainWarningVOSTmp = mainWarningVOSTmp.stream()
                                .filter(mainWarningVO -> !warnTimeMap.containsKey(mainWarningVO.getOPTION_ID()) || (warnTimeMap.containsKey(mainWarningVO.getOPTION_ID()) && (now - warnTimeMap.get(mainWarningVO.getOPTION_ID())) >= 1000 * 60 * 60))
                                .collect(Collectors.toList());
                    }
                    try {
                        // A page whose socket is offline is unregistered and gets nothing in this
                        // run.
                        if (!WebSocketServer.checkOnline(targetPage)) {
                            MainWarningHelper.targetUser.remove(targetPage);
                            continue;
                        }
                        try { //系统调优相关隐患
                            if (serverDetInfos.size() > 0) {
                                for (ServerDetInfo serverDetInfo : serverDetInfos) {
                                    String warningMsg = serverDetInfo.getMsg();
                                    // A warning counts as a timezone warning when it came from the
                                    // snapshot or when its message starts with "时区检测".
                                    boolean timezoneWarning = timezoneWarningInfos.contains(serverDetInfo)
                                            || isTimezoneWarning(warningMsg);
                                    if (timezoneWarning) {
                                        String warningId = TimezoneWarningPayload.warningId(serverDetInfo);
                                        // It is sent only if the user has not snoozed this warning
                                        // id and the page has never received it, received an older
                                        // scan result, or received it more than 1,800,000 ms ago.
                                        if (!TimezoneWarningSnooze.isDelayed(user, warningId, now)
                                                && TIMEZONE_DELIVERY.shouldSend(targetPage, warningId,
                                                timezoneSnapshot.resultTime, now,
                                                TIMEZONE_WARNING_REFRESH_INTERVAL_MS)) {
                                            mainWarningVOSTmp.add(TimezoneWarningPayload.from(serverDetInfo,
                                                    now.longValue()));
                                            // Ids are collected so that delivery is recorded only
                                            // after the websocket send call returns.
                                            timezoneWarningIds.add(warningId);
                                        }
                                    } else {
                                        MainWarningVO.MainWarningVOBuilder warningVOBuilder = MainWarningVO.builder()
                                                .IP(serverDetInfo.getIp())
                                                .warn_name(warningMsg);
                                        // Messages containing "前端服务的版" use only the server name as
                                        // the description; other messages are appended to the
                                        // server name.
                                        if (warningMsg != null && warningMsg.contains("前端服务的版")) {
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName());
                                        } else {
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName() + warningMsg);
                                        }
                                        warningVOBuilder.INFO_TIME(System.currentTimeMillis());
                                        mainWarningVOSTmp.add(warningVOBuilder.build());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("系统强提醒检测错误", e);

                        }
                        // Nothing is sent to a page when its filters left the list empty.
                        if (!mainWarningVOSTmp.isEmpty()) {
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, mainWarningVOSTmp.stream().map(POJOUtil::beanToMap).collect(Collectors.toList()));
                            if (!timezoneWarningIds.isEmpty()) {
                                for (String warningId : timezoneWarningIds) {
                                    // The snapshot's resultTime is stored with each record, so a
                                    // later scan with a newer resultTime causes a resend.
                                    TIMEZONE_DELIVERY.recordSent(targetPage, warningId,
                                            timezoneSnapshot.resultTime, now.longValue());
                                }
                                logger.info("TimezoneWarning: 已向在线页面派发时区告警，targetPage=" + targetPage
                                        + ", resultTime=" + timezoneSnapshot.resultTime);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("告警WebSocket报文构建或派发失败，targetPage=" + targetPage, e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits a background LibreOffice scan when none was started in the last 1,800,000 ms and
     * none is running, then returns at once; the results reach cachedLibreofficeDetInfos later.
     */
    private void refreshLibreofficeWarningCacheIfNecessary(Long now) {
        if (now == null) {
            now = System.currentTimeMillis();
        }
        // With a start at time T, calls up to T + 1,800,000 ms return here, and the first call
        // after that may submit a scan.
        if (lastWarningLibreofficeRefreshStart > 0L
                && now - lastWarningLibreofficeRefreshStart <= LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS) {
            return;
        }
        if (!LIBREOFFICE_WARNING_REFRESHING.compareAndSet(false, true)) {
            return;
        }
        // The start time is set before submission, so calls inside the interval do not resubmit
        // even while a slow scan is still running.
        lastWarningLibreofficeRefreshStart = now;
        try {
            LIBREOFFICE_WARNING_EXECUTOR.execute(() -> {
                try {
                    List<ServerDetInfo> libreofficeDetInfos = ScanForSystemIssues.libreofficeDet();
                    cachedLibreofficeDetInfos = libreofficeDetInfos == null ? Collections.emptyList() : libreofficeDetInfos;
                    lastWarningLibreofficeResultTime = System.currentTimeMillis();
                } catch (Exception e) {
                    logger.error("libreoffice检测异常error", e);
                    // A failed scan stores an empty list with a fresh result time, so an earlier
                    // finding is not kept.
                    cachedLibreofficeDetInfos = Collections.emptyList();
                    lastWarningLibreofficeResultTime = System.currentTimeMillis();
                } finally {
                    LIBREOFFICE_WARNING_REFRESHING.set(false);
                }
            });
        } catch (Exception e) {
            // If the executor refuses the task, the flag is reset so a later call can try again.
            LIBREOFFICE_WARNING_REFRESHING.set(false);
            logger.error("libreoffice检测任务提交失败error", e);
            cachedLibreofficeDetInfos = Collections.emptyList();
            lastWarningLibreofficeResultTime = System.currentTimeMillis();
        }
    }

    /**
     * Appends the cached list only if it was never pushed, the last push is more than 1,800,000 ms
     * old, or a newer result arrived since that push; with a push at P and a result at or before
     * P, nothing is added until now passes P + 1,800,000.
     */
    private void appendCachedLibreofficeWarnings(List<ServerDetInfo> serverDetInfos, Long now) {
        List<ServerDetInfo> libreofficeDetInfos = cachedLibreofficeDetInfos;
        if (serverDetInfos == null || libreofficeDetInfos == null || libreofficeDetInfos.isEmpty()) {
            return;
        }
        long currentTime = now == null ? System.currentTimeMillis() : now;
        if (lastWarningLibreofficePushTime > 0L
                && currentTime - lastWarningLibreofficePushTime <= LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS
                && lastWarningLibreofficeResultTime <= lastWarningLibreofficePushTime) {
            return;
        }
        serverDetInfos.addAll(libreofficeDetInfos);
        lastWarningLibreofficePushTime = currentTime;
    }

    /**
     * Counts non-deleted up_task rows with status upgradesuccess, so 6 rows returns true and 5
     * returns false; a query failure returns false, which keeps the checks running.
     */
    private boolean isUpgradeCountOverLimit() {
        try {
            Integer upgradeCount = jdbcTemplate.queryForObject("select count(1) from up_task where deleted=0 and status=?",
                    new Object[]{UPGRADE_SUCCESS_STATUS}, Integer.class);
            return upgradeCount != null && upgradeCount > INITIAL_UPGRADE_WARNING_CHECK_MAX_COUNT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works like the LibreOffice refresh with the same 1,800,000 ms gap, except that results are
     * published as a Snapshot.
     */
    private void refreshTimezoneWarningCacheIfNecessary(Long now) {
        if (now == null) {
            now = System.currentTimeMillis();
        }
        if (lastWarningTimezoneRefreshStart > 0L
                && now - lastWarningTimezoneRefreshStart <= TIMEZONE_WARNING_REFRESH_INTERVAL_MS) {
            return;
        }
        if (!TIMEZONE_WARNING_REFRESHING.compareAndSet(false, true)) {
            return;
        }
        lastWarningTimezoneRefreshStart = now;
        try {
            TIMEZONE_WARNING_EXECUTOR.execute(() -> {
                try {
                    List<ServerDetInfo> timezoneDetInfos = ScanForSystemIssues.timezoneDet();
                    cachedTimezoneWarnings = new TimezoneWarningDeliveryState.Snapshot(
                            timezoneDetInfos, System.currentTimeMillis());
                    logger.info("TimezoneWarning: 检测完成，待展示告警数="
                            + cachedTimezoneWarnings.warnings.size());
                } catch (Exception e) {
                    logger.error("服务器时区检测异常error", e);
                    // EMPTY has resultTime 0, so a failed scan never counts as a newer result in
                    // shouldSend.
                    cachedTimezoneWarnings = TimezoneWarningDeliveryState.Snapshot.EMPTY;
                } finally {
                    TIMEZONE_WARNING_REFRESHING.set(false);
                }
            });
        } catch (Exception e) {
            TIMEZONE_WARNING_REFRESHING.set(false);
            logger.error("服务器时区检测任务提交失败error", e);
            cachedTimezoneWarnings = TimezoneWarningDeliveryState.Snapshot.EMPTY;
        }
    }

    /**
     * Adds each non-null entry with a non-blank message to both the outgoing list and the identity
     * set.
     */
    private void appendCachedTimezoneWarnings(
            List<ServerDetInfo> serverDetInfos,
            Set<ServerDetInfo> timezoneWarningInfos,
            TimezoneWarningDeliveryState.Snapshot snapshot
    ) {
        for (ServerDetInfo timezoneDetInfo : snapshot.warnings) {
            if (timezoneDetInfo == null || StrUtil.isBlank(timezoneDetInfo.getMsg())) {
                continue;
            }
            serverDetInfos.add(timezoneDetInfo);
            timezoneWarningInfos.add(timezoneDetInfo);
        }
    }

    private boolean isTimezoneWarning(String warningMsg) {
        return warningMsg != null && warningMsg.startsWith("时区检测");
    }

    /**
     * Registers the page under the user of the current security context, so an authentication must
     * be present.
     */
    public static void addTargetPage(String targetPage) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        addTargetPage(targetPage, authentication.getName());
    }

    /**
     * Registers the page for the given user (the websocket session's user, see WebSocketServer).
     */
    public static void addTargetPage(String targetPage, String username) {
        MainWarningHelper.targetUser.put(targetPage, username);
    }


    /**
     * The id is first offered to TimezoneWarningSnooze.delay; if that returns false, it is loaded
     * as a WarningMessage, and the message's type is passed to TimezoneWarningSnooze.record with
     * the current time.
     */
    public static void delayPushOne(String id) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        if (TimezoneWarningSnooze.delay(username, id, System.currentTimeMillis())) {
            return;
        }
        WarningMessage warningMessage = warningMessageMapper.selectById(id);
        TimezoneWarningSnooze.record(username, warningMessage.getMsgType(), System.currentTimeMillis());
    }

    /**
     * Stores the current time for the user, and process then skips all of that user's pages for
     * 3,600,000 ms.
     */
    public static void delayPushAll() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        MainWarningHelper.userDelayAll.put(username, System.currentTimeMillis());
    }

    public static void clearDelayPushCache() {
        // Both delay maps are replaced rather than cleared, which lifts every user's delays.
        // Timezone snoozes are not affected: they live in userDelayOne too, so their "timezone:" keys are carried over.
        MainWarningHelper.userDelayAll = new ConcurrentHashMap<>();
        Map<String, Map<String, Long>> timezoneSnoozes = new ConcurrentHashMap<>();
        MainWarningHelper.userDelayOne.forEach((user, delays) -> delays.forEach((id, time) -> {
            if (id.startsWith("timezone:")) {
                timezoneSnoozes.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(id, time);
            }
        }));
        MainWarningHelper.userDelayOne = timezoneSnoozes;
    }


}
