/*
 * Collects JVM memory and GC figures for each server of type "E10_MICRO" whose name does not
 * contain "weaver-im", and stores each sample through BaseDbService. process picks the server list
 * and hands each server to a ten-thread pool. Gateway servers are sampled by running jstat -gc and
 * parsing the output with parseJstatGcResp. Other servers are fetched over HTTP from MEM_URL, or
 * by curl inside the pod in container deployments, with getByCmd as an opt-in fallback, and their
 * samples are also appended to a daily file by writeMemLog. A CyclicBarrier lets the calling
 * thread wait a bounded time for all tasks.
 */
package weaver.monitor.rule.ecologyJvmlocal;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.UtilShell;

public class ecologyJvmLocalRule extends CronScheduleRuleTemplate {
    /**
     * Shared singleton that all worker threads use to save samples, keyed by server id.
     */
    private static final BaseDbService baseDbService = BaseDbService.getInstance();

    /**
     * Three-second limits on connecting, leasing a pooled connection and reading, so a stalled
     * server holds a worker only briefly on the plain HTTP path.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000)
            .setSocketTimeout(3000).build();

    private static final String MEM_URL = "/remote/emonitor/getCurrentMemInfo";

    public ecologyJvmLocalRule() {

    }

    @Override
    public void process() {
        try {
            List<ServerInfo> serverInfoList =null;

            // In a new container deployment every known server is sampled; otherwise only this
            // machine's servers, whose pid and local paths are used by the jstat branches.
            if (ContainerUtil.isNewContainerDeploy()) {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

            } else {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            }
            /**
             * 过滤出E10系统
             */
            serverInfoList.removeIf(serverInfo -> !"E10_MICRO".equals(serverInfo.getServertype()) || serverInfo.getServerName().contains("weaver-im"));

            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            // Parties are one per server plus the calling thread, so the barrier trips only when
            // every task has reached its finally block and process has called await; three servers
            // give four parties, and an empty list gives one party, so process's await returns at
            // once.
            final CyclicBarrier barrier = new CyclicBarrier(serverInfoList.size() + 1);
            for (final ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    try {
                        // Gateway servers are sampled with jstat against their pid with a 60-second
                        // limit: the monitor's bundled jstat run from the monitor root, or in the
                        // gateway's pod in container mode.
                        if (serverInfo.getServerName().contains("gateway")) {
                            String resp;
                            if (ContainerUtil.isNewContainerDeploy()) {
                                // In container mode the gateway runs in its own pod, named by the
                                // machine name, so jstat runs there.
                                resp = K8s.K8S_COMMON_TOOLS.doCommandInPod("jstat -gc " + serverInfo.getPid(), serverInfo.getMachineInfo().getMachineName(), 1000 * 60);
                            } else {
                                List<String> cmdParam = new ArrayList<>();
                                cmdParam.add(RuntimeUtil.E_MONITOR_ROOT_PATH + "/jdk/bin/jstat");
                                cmdParam.add("-gc");
                                cmdParam.add(serverInfo.getPid() + "");
                                resp = UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.E_MONITOR_ROOT_PATH), "\n", 1000 * 60, "");
                            }
                            logger.info("jstat -gc 输出解析" + serverInfo.getIpPortServerName() + ", resp=" + resp);
                            MemInfo mem = parseJstatGcResp(resp);
                            // Null means no output line had 17 tokens with a numeric run, or a
                            // column failed to parse.
                            if (mem == null) {
                                logger.info("jstat -gc 输出解析失败, server=" + serverInfo.getIpPortServerName() + ", resp=" + resp);
                                return;
                            }
                            //重新设置了当前时间
                            mem.setCurrentTime(new Date().getTime());
                            // Gateway samples are only stored, not written to the memory log file.
                            baseDbService.insertMemInfo(mem, serverInfo.getId());
                        } else {
                            MemInfo mem = null;
                            String url = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + MEM_URL;
                            String resp = "";
                            if (ContainerUtil.isNewContainerDeploy()) {
                                // In container mode the request is sent with curl inside the pod
                                // named by the machine name, with a 10-second limit.
                                resp = K8s.K8S_COMMON_TOOLS.doCommandInPod("curl " + url, serverInfo.getMachineInfo().getMachineName(), 10 * 1000);
                            } else {
                                resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
                            }
                            // A null reply falls back to jstat only when the setting
                            // ecology.jvm.get.by.cmd is "1"; with the default "0", mem stays null
                            // and a warning is logged.
                            if (resp != null) {
                                resp = resp.trim();
                                JSONObject jsonObject = JSON.parseObject(resp);
                                // A reply without "data" ends this task early; the finally block
                                // still reaches the barrier.
                                if (jsonObject.get("data") == null) {
                                    logger.error("jvm内存收集异常,接口请求数据为空");
                                    return;
                                }
                                logger.warn("获取jvm内存" + resp);
                                // "data" is serialized again and read back as a map so that
                                // MemInfo.mapToMemInfo can build the sample.
                                Map<String, String> map = JSON.parseObject(((JSONObject) jsonObject.get("data")).toJSONString(), Map.class);
                                logger.warn("获取jvm内存" + map.toString());
                                mem = MemInfo.mapToMemInfo(map);
                                logger.warn("获取jvm内存2" + map.toString());
                            } else if (SystemSetting.getProperty("ecology.jvm.get.by.cmd", "0").equals("1")) {
                                mem = getByCmd(serverInfo.getMachineInfo().getJdkHome(), String.valueOf(serverInfo.getPid()));
                            }
                            if (mem != null) {
                                String serverId = serverInfo.getId();
                                baseDbService.insertMemInfo(mem, serverId);
                                // 写入内存日志
                                writeMemLog(mem, serverInfo);
                            } else {
                                logger.warn("获取jvm内存信息异常");
                            }
                        }
                    } catch (Throwable throwable) {
                        // Every failure, including JSON parse errors, is logged and swallowed so
                        // the finally block always reaches the barrier.
                        throwable.printStackTrace();
                        logger.error("jvm内存收集异常", throwable);
                    } finally {
                        try {
                            // Each worker waits at most five seconds for the others; a timeout
                            // breaks the barrier, so the other waiters get BrokenBarrierException,
                            // which is ignored.
                            barrier.await(5, TimeUnit.SECONDS);
                        } catch (TimeoutException e) {
                            logger.error("获取代理jvm内存信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        } catch (BrokenBarrierException ignored) {
                        } catch (InterruptedException e) {
                            logger.error("获取代理jvm内存信息线程中断退出等待!");
                        }
                    }
                });
            }

            try {
                // The calling thread also waits at most five seconds, then process returns whether
                // or not the tasks have finished.
                barrier.await(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.error("获取代理jvm内存信息线程超时退出等待!");
            } catch (BrokenBarrierException ignored) {
            } catch (InterruptedException e) {
                logger.error("获取代理jvm内存信息线程中断退出等待!");
            }
        } catch (Throwable e) {
            logger.error("jvm内存收集异常", e);
        }
    }

    /**
     * Runs jstat -gc from the given JDK home against pid with no working directory, and stamps a
     * parsed sample with the current time; returns null when the output cannot be parsed.
     */
    private static MemInfo getByCmd(String jdkPath, String pid) {
        List<String> cmds = CollectionUtil.newArrayList(Paths.get(jdkPath, "bin/jstat").toString(), "-gc", pid);
        String resp = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 1000 * 60, "");

        MemInfo memInfo = parseJstatGcResp(resp);
        if (memInfo != null) {
            memInfo.setCurrentTime(System.currentTimeMillis());
        }
        return memInfo;
    }

    /**
     * @param resp 示例：
     * S0C    S1C    S0U    S1U      EC       EU        OC         OU       MC     MU    CCSC   CCSU   YGC     YGCT    FGC    FGCT     GCT
     * 114688.0 114688.0  0.0   54265.6 917504.0 870275.4  343040.0   308206.9  76408.0 75660.6 9680.0 9369.5     61    0.506   1      0.269    0.775
     */
    private static MemInfo parseJstatGcResp(String resp) {
        // Blank output, such as from a failed command, yields null.
        if (StringUtils.isBlank(resp)) {
            return null;
        }
        // Lines are split on LF or CRLF; the header row is skipped because none of its tokens is
        // numeric.
        String[] lines = resp.trim().split("\\r?\\n");
        for (String line : lines) {
            String[] tokens = line.trim().split("\\s+");
            // A row with fewer than 17 tokens cannot hold every jstat -gc column.
            if (tokens.length < 17) {
                continue;
            }
            int start = -1;
            // Only positions that leave 17 tokens are tried; with exactly 17 tokens only index 0
            // is checked, so the header gives -1 and the data row gives 0.
            for (int i = 0; i <= tokens.length - 17; i++) {
                if (tokens[i].matches("\\d+(\\.\\d+)?")) {
                    start = i;
                    break;
                }
            }
            if (start < 0) {
                continue;
            }

            try {
                MemInfo memInfo = new MemInfo();
                // Survivor columns are summed per pair: S0C+S1C gives 114688+114688=229376
                // committed, and S0U+S1U gives 0+54265=54265 used, since each value is truncated
                // first.
                memInfo.setSCommitted(parseLong(tokens[start]) + parseLong(tokens[start + 1]));
                memInfo.setSUsed(parseLong(tokens[start + 2]) + parseLong(tokens[start + 3]));
                memInfo.setECommitted(parseLong(tokens[start + 4]));
                memInfo.setEUsed(parseLong(tokens[start + 5]));
                // Old generation (OC, OU) fills the T fields and MC/MU fill Mc/Mu; offsets 10, 11
                // and 16 (CCSC, CCSU, GCT) are not read.
                memInfo.setTCommitted(parseLong(tokens[start + 6]));
                memInfo.setTUsed(parseLong(tokens[start + 7]));
                memInfo.setMc(parseLong(tokens[start + 8]));
                memInfo.setMu(parseLong(tokens[start + 9]));
                // GC times are converted from seconds to milliseconds, so YGCT 0.506 is stored as 506.
                memInfo.setYGC(parseLong(tokens[start + 12]));
                memInfo.setYGCT(Math.round(Double.parseDouble(tokens[start + 13]) * 1000));
                memInfo.setFGC(parseLong(tokens[start + 14]));
                memInfo.setFGCT(Math.round(Double.parseDouble(tokens[start + 15]) * 1000));

                return memInfo;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses as a double so decimal jstat values are accepted, then the cast truncates toward
     * zero: "870275.4" becomes 870275.
     */
    private static long parseLong(String value) {
        return (long) Double.parseDouble(value);
    }

    /**
     * 写入内存日志文件
     * 日志按天轮转，存放路径：{serverDir}/applog/memlog/mem_yyyy-MM-dd.log
     * 格式：time	S0	S1	E	O	M	CCS	YGC	YGCT	FGC	FGCT	GCT
     *
     * @param mem        内存信息
     * @param serverInfo 服务器信息
     */
    private void writeMemLog(MemInfo mem, ServerInfo serverInfo) {
        if (serverInfo == null || mem == null) {
            return;
        }
        String serverDir = serverInfo.getServerDir();
        // Without a server directory nothing is written.
        if (StringUtils.isBlank(serverDir)) {
            return;
        }
        try {
            // 日志目录
            String logDir = serverDir + File.separator + "applog" + File.separator + "memlog";
            Path dirPath = Paths.get(logDir);
            // createDirectories succeeds when the directory already exists, so it is called on
            // every write.
            Files.createDirectories(dirPath);

            // 按天轮转日志文件
            String fileName = "mem_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".log";
            // The name uses today's local date, so each day starts a new file.
            Path filePath = dirPath.resolve(fileName);

            // 计算各内存区域使用率
            double sCommitted = mem.getSCommitted();
            double sUsed = mem.getSUsed();
            // Survivor usage over both spaces together, e.g. 54265/229376*100 ≈ 23.66; zero
            // committed gives 0 instead of dividing by zero. The sample holds the two survivor
            // spaces only together, so S0 and S1 both show that joint usage.
            double s1Percent = sCommitted > 0 ? (sUsed / sCommitted * 100) : 0;
            double s0Percent = s1Percent;

            // Each ratio is 0 when the committed size is 0; the cast to double avoids integer
            // division, e.g. 870275/917504*100 ≈ 94.85.
            double ePercent = mem.getECommitted() > 0 ? (mem.getEUsed() / (double) mem.getECommitted() * 100) : 0;
            double oPercent = mem.getTCommitted() > 0 ? (mem.getTUsed() / (double) mem.getTCommitted() * 100) : 0;
            double mPercent = mem.getPCommitted() > 0 ? (mem.getPUsed() / (double) mem.getPCommitted() * 100) : 0;
            double ccsPercent = mem.getMc() > 0 ? (mem.getMu() / (double) mem.getMc() * 100) : 0;

            // GC 时间转换为秒
            double ygctSec = mem.getYGCT() / 1000.0;
            // Both GC times are divided by 1000 and summed to form the GCT column.
            double fgctSec = mem.getFGCT() / 1000.0;
            double gctSec = ygctSec + fgctSec;

            // 格式化当前时间
            String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // 构建日志行
            String dataLine = String.format(Locale.ENGLISH, "%s\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%d\t%.3f\t%d\t%.3f\t%.3f%s",
                    timeStr,
                    s0Percent,
                    s1Percent,
                    ePercent,
                    oPercent,
                    mPercent,
                    ccsPercent,
                    mem.getYGC(),
                    ygctSec,
                    mem.getFGC(),
                    fgctSec,
                    gctSec,
                    System.lineSeparator());

            // 文件不存在时先写表头
            if (!Files.exists(filePath)) {
                // The header is written only when the file does not exist yet, so each daily file
                // begins with it once.
                String header = "time\tS0\tS1\tE\tO\tM\tCCS\tYGC\tYGCT\tFGC\tFGCT\tGCT" + System.lineSeparator();
                Files.write(filePath, header.getBytes(Const.UTF8_CHARSET), StandardOpenOption.CREATE);
            }

            // 追加数据行
            Files.write(filePath, dataLine.getBytes(Const.UTF8_CHARSET),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            // Write failures are only logged; the sample already saved to the database is kept.
            logger.error("写入内存日志文件失败", e);
        }
    }
}
