/*
 * Runs the package-transfer step of an upgrade task; of this class's overrides, only
 * transferPackage does any work. transferPackage goes through the task's selected servers and
 * checks each connection. For a non-master service that needs the task's single package, it queues
 * a TransferUpgTask, unless the node already holds a file with the same name and length or the
 * same machine was handled earlier. The queued tasks run on a five-thread pool through a
 * CompletionService, with heartbeats sent to the page and a deadline scaled to the package size.
 * Failed results are rechecked on the node, and package entries no server needed are dropped from
 * the task.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.util.Util;

public class TransferPackageState extends State {
    private static Logger logger = LogManager.getLogger(TransferPackageState.class);

    // 轮询间隔 5 分钟，每轮无结果时发送一次心跳消息
    private static final long POLL_INTERVAL_MS = 5 * 60 * 1000;
    // 看门狗最小容忍值，单位 ms，默认 30 分钟；按包大小线性放大
    private static final long WATCHDOG_MIN_MS = 30L * 60 * 1000;
    // 看门狗最大容忍值，单位 ms，默认 6 小时
    private static final long WATCHDOG_MAX_MS = 6L * 60 * 60 * 1000;
    // 假定最低网络吞吐，单位 byte/s，默认 1 MB/s；实际按这个倒推超时下限
    private static final long WATCHDOG_MIN_SPEED_BYTES = 1L * 1024 * 1024;

    /**
     * Returns null because this state handles only transferPackage; every other override in this
     * class does the same.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    /**
     * Reads the task id from the request attribute, so the caller must set "taskId" to a task that
     * taskManager knows. Returns the first failure it meets, or a success object once every queued
     * transfer has a confirmed or rechecked result.
     */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;
        List<String> selectedServerIds = upTask.getAllSelectServerIds();
        // index counts every selected server, including those skipped later, so progress moves
        // forward even for servers that receive nothing.
        int index = 0;
        int total = selectedServerIds.size();
        Set<String> usefulPgCodes = new HashSet<String>();
//        key:主机id value补丁包pgCode
        Map<String, Set<String>> machineIdAndPgCodeMap = new HashMap<String, Set<String>>();
//        5个线程传输补丁包文件
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        CompletionService<JSONObject> completionService = new ExecutorCompletionService<JSONObject>(executorService);
//        CompletionService 无法直接告诉你哪个任务还在跑，需要手动维护
        List<Callable<JSONObject>> transferTasks = new ArrayList<Callable<JSONObject>>();
        try {
            for (String serverId : selectedServerIds) {
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                String machineId = serverInfo.getMachineInfo().getId();
                String currentOperation = "传输补丁包文件";
                index++;
                // percent is inherited state, and the wait-loop messages reuse it later. It rises
                // by a share of percentBase per server. For example, with total 4, floatDivide
                // giving 0.25, percentBase 20 and base percent 10, the second server gives
                // 0.25*20*2+10 = 20.
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
                WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change(currentOperation, "开始传输补丁包", percent, index, total);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("taskId", taskId);
                params.put("serverId", serverId);
                // A status of 0 returns the connection check's own result at once, so servers
                // after this one are neither checked nor queued.
                JSONObject json_connect = upCheckServerUtil.checkOneServerConnect(serverId, "e-monitor-robot-upgrade", params);
                if (json_connect.getIntValue("status") == 0) {
                    return json_connect;
                }
                // The upload directory comes from the connection check's response. It is stored on
                // the process so that the transfer task and its disk-space check use the same
                // path.
                String uploadDirPath = Util.null2String(json_connect.getString("uploadDirPath"));
                upProcess.setUploadDirPath(uploadDirPath);
                String wesPgName = "";
                String zipPgName = "";
                try {
                    List<UpPackageFile> list = upTask.getUpgradePackages();
                    // Exactly one package is expected; zero or several fail the whole step before
                    // any transfer is queued.
                    if (list.size() != 1) {
                        return failed("本次升级补丁包个数出现异常：" + list.toString());
                    }
                    UpPackageFile upg = list.get(0);
                    wesPgName = upg.getPgFileName();
                    // Nodes hold the package under its .zip name, and this name is what the
                    // existence checks compare against.
                    zipPgName = wesPgName.replace(".wes", ".zip");
                    // Skips a service whose process does not list this package code; such a
                    // service adds nothing to usefulPgCodes.
                    if (!upProcess.getPgCodes().contains(upg.getPgCode())) {
                        continue;
                    }
//                    同一台主机上可能有多个服务，同一补丁包只需上传一份到该主机
                    if ((machineIdAndPgCodeMap.get(machineId) != null && machineIdAndPgCodeMap.get(machineId).contains(upg.getPgCode()))) {
                        webSocket.send(wsMsgBody.change(currentOperation, "补丁包:" + wesPgName + "已在传输队列中，准备传输！"), UpTask.targetPage, 0, true);
                        continue;
                    }
                    // The code is recorded before the master check, so a package needed only by
                    // master-node services still survives the cleanup at the end.
                    usefulPgCodes.add(upg.getPgCode());
                    String decryptPgFullPath = upg.getDecryptPgFullPath();
                    webSocket.send(wsMsgBody.change(currentOperation, "开始传输补丁包:" + wesPgName), UpTask.targetPage, 20);
                    // Only processes with inMonitorMaster equal to 0 go through the transfer path;
                    // any other value is reported as the master node and no file is sent.
                    if (upProcess.getInMonitorMaster() == 0) {
//                        查看子节点是否已经有该包，有则无需传输
                        Map<String, Object> params2 = new HashMap<String, Object>();
                        // The local file length is sent as a string together with the .zip name,
                        // so the node can match both the name and the byte size.
                        params2.put("pgLength", new File(decryptPgFullPath).length() + "");
                        params2.put("pgName", zipPgName);
                        boolean pgAlreadyExsit = upCheckServerUtil.checkPgAlreadyExsit(serverId, "e-monitor-robot-upgrade", params2);
                        if (pgAlreadyExsit) {
                            webSocket.send(wsMsgBody.change(currentOperation, "子节点包已经存在,无需传包!"), UpTask.targetPage, 20);
                        } else {
                            // The task sends the decrypted package file to the node's IP and the
                            // upload directory set just above.
                            transferTasks.add(new TransferUpgTask(taskId, serverInfo.getServerId(), serverInfo.getMachineInfo().getIp(), upProcess.getUploadDirPath(), decryptPgFullPath));
                        }
                        // The machine entry is recorded even when the node already has the
                        // package, so other services on that machine skip both the existence check
                        // and the transfer.
                        if (machineIdAndPgCodeMap.get(machineId) == null) {
                            Set<String> pgCodeSet = new HashSet<String>();
                            pgCodeSet.add(upg.getPgCode());
                            machineIdAndPgCodeMap.put(machineId, pgCodeSet);
                        } else {
                            Set<String> pgCodeSet = machineIdAndPgCodeMap.get(machineId);
                            // Builds a new set holding the old codes plus this one and puts it
                            // back in place of the old entry.
                            Set<String> newPgCodeSet = new HashSet<String>(pgCodeSet);
                            newPgCodeSet.add(upg.getPgCode());
                            machineIdAndPgCodeMap.put(machineId, newPgCodeSet);
                        }
                    } else {
                        webSocket.send(wsMsgBody.change(currentOperation, "当前服务为主节点,无需传包!"), UpTask.targetPage, 20);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                    webSocket.send(wsMsgBody.change("传输补丁包文件", "传输补丁包:" + wesPgName + "出现异常!" + e), UpTask.targetPage, 20);
                    return failed("传输补丁包:" + wesPgName + "出现异常!" + e);
                }
            }
            try {
                if (transferTasks.size() > 0) {
//                    用 LinkedHashSet 保留插入顺序，超时消息按提交顺序打印
                    Set<String> pendingServerIds = new LinkedHashSet<String>();
                    for (Callable<JSONObject> task : transferTasks) {
                        if (task instanceof TransferUpgTask) {
                            pendingServerIds.add(((TransferUpgTask) task).serverId);
                        }
                        // Tasks start in list order on at most five threads; the rest wait in the
                        // pool's queue.
                        completionService.submit(task);
                    }
//                    按补丁包大小线性放大看门狗：每 MB 1 秒，限制在最小值与最大值之间
                    UpPackageFile upgWatchdog = upTask.getUpgradePackages().get(0);
                    long pgSizeBytes = new File(upgWatchdog.getDecryptPgFullPath()).length();
                    // Allows one second per whole MB, with the remainder truncated. A 600 MB file
                    // gives 600,000 ms and is raised to the 30-minute floor. A 2,048 MB file gives
                    // 2,048,000 ms, about 34 minutes. A 30 GB file gives 30,720 s and is capped at
                    // 6 hours.
                    long watchdogMs = (pgSizeBytes / WATCHDOG_MIN_SPEED_BYTES) * 1000;
                    watchdogMs = Math.max(watchdogMs, WATCHDOG_MIN_MS);
                    watchdogMs = Math.min(watchdogMs, WATCHDOG_MAX_MS);
                    // The deadline counts from after all submissions. It is checked only when a
                    // poll returns empty, so failure can come up to one poll interval after it
                    // passes.
                    long watchdogDeadline = System.currentTimeMillis() + watchdogMs;
                    long waitStart = System.currentTimeMillis();
                    // 传输失败时复检用
                    String zipPgNameWatchdog = upgWatchdog.getPgFileName().replace(".wes", ".zip");
                    List<JSONObject> errResJson = new ArrayList<JSONObject>();
                    try {
                        WSMsgBody wsMsgBody = new WSMsgBody().change("等待补丁包传输完成", "等待补丁包传输完成...", percent, index, total);
                        webSocket.send(wsMsgBody, UpTask.targetPage, 20);
                        int finishedCount = 0;
                        // Each completed future counts once, and the loop ends when the count
                        // reaches the number of queued tasks; empty polls do not count.
                        while (finishedCount < transferTasks.size()) {
//                            CompletionService.poll(timeout, unit)：等目标 Future 最多 timeout 时间，有结果就返回，超时返回 null
                            Future<JSONObject> completedFuture = completionService.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                            if (completedFuture == null) {
//                                本轮无任务完成：超过看门狗期限则判失败，否则发送心跳消息
                                if (System.currentTimeMillis() > watchdogDeadline) {
//                                    强制停止仍在传输的线程
                                    executorService.shutdownNow();
                                    StringBuilder timeoutServers = new StringBuilder();
                                    for (String sid : pendingServerIds) {
                                        UpServerInfo si = upTask.getUpProcessById(sid).getUpServerInfo();
                                        if (timeoutServers.length() > 0) {
                                            timeoutServers.append("、");
                                        }
                                        timeoutServers.append(si.getServerName()).append("（ip:").append(si.getMachineInfo().getIp()).append("）");
                                    }
                                    // The minutes shown are truncated: a 30-minute watchdog prints
                                    // 30, and a 2,048,000 ms one prints 34.
                                    return failed("补丁包传输超时（超过" + (watchdogMs / 60000) + "分钟），" +
                                            "涉及服务：" + timeoutServers + "。" +
                                            "请检查网络后重试，已传输完成的服务器不会重传补丁包！");
                                }
                                // The heartbeat reports the whole minutes since waiting began and
                                // how many servers still lack a result.
                                long waitedMinutes = (System.currentTimeMillis() - waitStart) / 60000;
                                wsMsgBody = new WSMsgBody().change("等待补丁包传输完成",
                                        "补丁包传输仍在进行，已等待约" + waitedMinutes + "分钟，剩余" + pendingServerIds.size() + "台未确认...",
                                        percent, index, total);
                                webSocket.send(wsMsgBody, UpTask.targetPage, 20);
                                continue;
                            }
                            finishedCount++;
                            // If the task threw, get() raises ExecutionException, and the catch
                            // below turns it into a failure.
                            JSONObject transferRes = completedFuture.get();
                            String serverId = transferRes.getString("serverId");
//                            已返回结果的服务不再算作待确认
                            pendingServerIds.remove(serverId);
                            String msg = transferRes.getString("message");
                            UpServerInfo serverInfo = upTask.getUpProcessById(serverId).getUpServerInfo();
                            // A status other than 1 can still mean the file arrived. Asking the
                            // node whether a file with this size and .zip name exists turns such a
                            // case into a success message instead of an error.
                            if (transferRes.getIntValue("status") != 1) {
                                Map<String, Object> params5 = new HashMap<String, Object>();
                                params5.put("pgLength", pgSizeBytes + "");
                                params5.put("pgName", zipPgNameWatchdog);
                                try {
                                    boolean success = upCheckServerUtil.checkPgAlreadyExsit(serverId, "e-monitor-robot-upgrade", params5);
                                    if (success) {
                                        msg = "补丁包传输实际已完成（响应超时，已复检确认）!";
                                    } else {
                                        errResJson.add(transferRes);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("", e);
                                    errResJson.add(transferRes);
                                }
                            }
                            // Each finished server gets its own message built from its server
                            // info, whether the result was a success, a rechecked success or a
                            // failure.
                            wsMsgBody = buildWsMsg(serverInfo).change("等待补丁包传输完成", msg, percent, index, total);
                            webSocket.send(wsMsgBody, UpTask.targetPage, 20);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        return failed("等待补丁包传输过程中，出现异常：" + e.getMessage());
                    }
                    // All transfers are awaited first, and then only the first recorded failure is
                    // returned; the others reach the page only as per-server messages.
                    if (errResJson.size() > 0) {
                        return errResJson.get(0);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                return failed("传输补丁包失败！等待补丁包传输过程中，出现异常：" + e.getMessage());
            } finally {
                // The pool is shut down after normal completion and after any return or error
                // inside this try. Shutdown does not wait for running tasks to finish.
                executorService.shutdown();
            }
//            删除不存在补丁包的补丁编码
            Iterator<UpPackageFile> iterator = upTask.getUpgradePackages().iterator();
            while (iterator.hasNext()) {
                String pgCode = iterator.next().getPgCode();
                if (!usefulPgCodes.contains(pgCode)) {
                    iterator.remove();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            return failed("传输补丁包失败！");
        }
        return successed("传输补丁包完成!");
    }

    /**
     * Returns true only when the response parses to JSON with status 1. A null response, a parse
     * error or a missing status all lead to false, the last through the caught unboxing error.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inner class, so it uses the outer instance's taskManager, upCheckServerUtil and
     * failed/successed. Its result always carries serverId, which lets the waiting loop match the
     * result back to a server.
     */
    class TransferUpgTask implements Callable<JSONObject> {
        private String taskId;
        private String serverId;
        private String ip;
        private String uploadDirPath;
        private String sourceFullPath;

        public TransferUpgTask(String taskId, String serverId, String ip, String uploadDirPath, String sourceFullPath) {
            this.taskId = taskId;
            this.serverId = serverId;
            this.ip = ip;
            this.uploadDirPath = uploadDirPath;
            this.sourceFullPath = sourceFullPath;
        }

        @Override
        public JSONObject call() throws Exception {
            // The two limits are 1,200,000 ms (20 minutes) and 60,000 ms (1 minute). The
            // watchdog's 30-minute floor is longer than the first.
            String resp = HttpClient.postUpdateSecurity(ip, false, uploadDirPath, Arrays.asList(sourceFullPath), 1000 * 60 * 20, 1000 * 60);
            JSONObject resJson = new JSONObject();
            resJson.put("serverId", serverId);
            uplogger.info("往" + ip + "服务器上传输补丁包，返回结果信息：" + Util.null2String(resp));
            // On failure it looks for a more specific cause, first the connection and then disk
            // space. It falls back to a generic message that includes the raw response.
            if (!parseRs(resp)) {
                UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpPackageFile upg = upTask.getUpgradePackages().get(0);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                String decryptPgFullPath = upg.getDecryptPgFullPath();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("taskId", taskId);
                params.put("serverId", serverId);
                JSONObject json_connect = upCheckServerUtil.checkOneServerConnect(serverId, "e-monitor-robot-upgrade", params);
                // A failed connection check's fields are merged into the result beside serverId,
                // so its own status and message reach the waiting loop.
                if (json_connect.getIntValue("status") == 0) {
                    resJson.putAll(json_connect);
                    return resJson;
                }
                try {
                    Map<String, Object> params4 = new HashMap<String, Object>();
                    params4.put("path", upProcess.getUploadDirPath());
                    String checkDiskSpaceResp = HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, params4, 1000 * 60, 1000 * 60);
                    if (!Util.isBlank(checkDiskSpaceResp)) {
                        JSONObject json = JSON.parseObject(checkDiskSpaceResp);
                        Double freeDisk = json.getDoubleValue("freeDiskSpace");
                        // freeDiskSpace is compared in gigabytes. A 3,221,225,472-byte package
                        // counts as 3.0, so a reported 2.5 returns the disk-space failure.
                        if (freeDisk != null && freeDisk < (new File(decryptPgFullPath).length() / 1024.0 / 1024.0 / 1024.0)) {
                            resJson.putAll(failed("服务" + upServerInfo.getServerName() + "（ip:" + ip + "），路径" + upProcess.getUploadDirPath() + "，磁盘空间不足（剩余" + freeDisk + "G）"));
                            return resJson;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                    resJson.putAll(failed("服务" + upServerInfo.getServerName() + "（ip:" + ip + "），无法获取补丁包检测信息异常：" + e.getMessage()));
                    return resJson;
                }
                // The message shows the package under its .wes name, matching what the page showed
                // when the transfer started.
                resJson.putAll(failed("传输补丁包:" + new File(sourceFullPath).getName().replace(".zip", ".wes") + "到代理节点：" + ip + "失败！错误信息：" + resp));
            } else {
                resJson.putAll(successed("传输补丁包:" + new File(sourceFullPath).getName().replace(".zip", ".wes") + "到代理节点：" + ip + "成功!"));
            }
            return resJson;
        }
    }

    /**
     * Returns null, like every override here other than transferPackage.
     */
    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
