/*
 * Routes resource-center POST operations, chosen by name, to services that add, check, start, stop
 * and log out servers, create databases and run node copy, node migration or microservice
 * migration tasks. doPost tests the operation string against fixed names one after another and
 * passes the request body, the raw request or its "token" header to a newly built service or to a
 * getInstance singleton. Several branches that change servers call flushResourceCenter after the
 * service call. The node start branches push the security whitelist and update the nginx config in
 * a finally block. Static copy flags on the two node services decide which service applies a port
 * change.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.CreateMachineCheck;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.CreateServerWindowsService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.services.secondev.SecondevAdmittanceService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.vo.input.BatchConfigSaveVO;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * Request dispatcher for the resource center; the operation name alone decides the handler, and
 * shared behaviour such as failed and finished comes from BaseControl.
 */
public class ResourceCenterControl  extends BaseControl {
    private static Logger logger = Logger.getLogger(ResourceCenterControl.class);


    /**
     * Builds a new JSON envelope with status 1 and the given payload; static synchronized, so
     * every caller takes the class lock and calls never overlap.
     */
    public static synchronized JSONObject successedNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1); // 1成功，0失败

        resObj.put("data", data);
        return resObj;
    }

    /**
     * Failure twin of successedNew: same envelope shape with status 0, so a caller can read both
     * results the same way.
     */
    public static synchronized JSONObject failNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * Compares the operation against known names in order and returns the first match's result.
     * Most branches wrap the service result in HttpResponse.createInstance. Migration branches
     * often return the service's own JSONObject unwrapped, or use successedNew/failNew. A name
     * that matches nothing falls through to the null at the end.
     */
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        if ("rc_init.json".equals(operation)) {
            try {
                // Pauses half a second before the init work; an interrupt only prints its stack
                // trace and init continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Install messages are sent and the local machine is loaded before init runs, so init
            // sees their effects.
            SendInstallMsg.sendAllMsg();
            MachineInfoManager.getInstance().getLocalMachine();
            return HttpResponse.createInstance(ResourceCenterServiceBase.getInstance().init(requestBody));
        } else if ("rc_serverCount.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().serverCount(requestBody));
        }else if ("rc_searchMachine.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchMachine(requestBody));
        }else if ("rc_list.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().getMahcineList(requestBody));
        }
        else if ("rc_searchDb.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchDb(requestBody));
        }
        else if ("rc_searchServer.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchServer(requestBody));
        }
        else if ("rc_uploadBatchServer.json".equals(operation)) {
            CreateServerService createServerService = new CreateServerService();
            // The previous batch file is cleared before the new upload is read, so only this
            // request's file is on hand.
            createServerService.clearBatchFile();
            Object o = createServerService.uploadBatchServer(request);
            if (o!=null) {
                String result = (String) o;
                // A non-null result must be a string; the upload is treated as a success only when
                // the fixed success text ends with it, and any other string is returned through
                // failed.
                if (!"上传成功".endsWith(result)){
                    return  failed(result);
                }
            }
            return HttpResponse.createInstance(o);
        }
        else if ("rc_deleteBatchServer.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateServerService().deleteBatchServer(requestBody));
        }
        else if ("rc_createBatchServer.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateServerService().createBatchServer(requestBody));
        }
        else if ("rc_batchReportServer.json".equals(operation)) {
            CreateServerService createServerService = new CreateServerService();
            new CreateServerWindowsService();
            //批量上报
            Map<String, String> batchReportRs = createServerService.batchReportServer(requestBody,request.getHeader("token"));
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(batchReportRs);
        }
        else if ("rc_testCreateWindowsServer.json".equals(operation)) {

            // Expects "ips" as a list of strings. Each IP becomes a MachineCheckInfo with only the
            // IP set, and the list goes to the Windows batch report with null as the first
            // argument.
            List<String> ips = (List<String>) requestBody.get("ips");
            List<MachineCheckInfo> machineCheckInfos = new ArrayList<>() ;
            for (String ip:ips){
                MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
                machineCheckInfo.setIp(ip);
                machineCheckInfos.add(machineCheckInfo);
            }
            return HttpResponse.createInstance(new CreateServerWindowsService().windowsBatchReportServer(null,machineCheckInfos,request.getHeader("token")));
        }
        else if ("rc_xc.json".equals(operation)) {
            // Reports the platform flag as 1 or 0, not a boolean.
            return HttpResponse.createInstance(PlatformConfigHelper.isXC() ? 1 : 0);
        } else if ("rc_checkSystemEnv.json".equals(operation)) {
            // Any OS other than Windows is reported as "Linux", including one that is not actually
            // Linux.
            return HttpResponse.createInstance(SystemUtils.IS_OS_WINDOWS ? "Windows" : "Linux");
        } else if ("rc_createServer.json".equals(operation)) {
            Object rs = new CreateServerService().rcCreateServer(requestBody, request.getHeader("token"));
            // The refresh runs only after creation returns, so it works on the updated server set;
            // the create result is returned unchanged.
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(rs);
        } else if ("rc_checkNeedPreInstall.json".equals(operation)) {
            String account = (String) requestBody.get("account");
            String machineType = (String) requestBody.get("type");
            // True only when this host runs Linux, the requested type is "linux" in any case and
            // the account is not "root". Example: account "admin", type "Linux" on a Linux host
            // gives true; account "root" gives false.
            return HttpResponse.createInstance(SystemUtils.IS_OS_LINUX && StringUtils.equalsIgnoreCase("linux", machineType) && !account.equals("root"));
        } else if("rc_createWindowsServer.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateServerWindowsService().rcCreateServer(requestBody,request.getHeader("token")));
        }else if("rc_checkRobotRegistered.json".equals(operation)) {
            // Registration is checked first, then the resource center is refreshed, then the check
            // result is returned.
            Object object =new CreateServerWindowsService().checkRobotRegistered(requestBody);
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(object);
        }
        else if("rc_createServerCheck.json".equals(operation)) {
            // Runs the single-machine pre-check with the caller's token; nothing is refreshed
            // because nothing is created here.
            Object object =new CreateMachineCheck().CreateSingleMachineCheck(requestBody,request.getHeader("token"));
            return HttpResponse.createInstance(object);
        }
        else if ("rc_createDb.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateDBService().rcCreateDB(requestBody));
        } else if ("rc_migrationServer.json".equals(operation)) {
            List<String> files = new ArrayList<>();
            // The fixed archive path is the only file sent to the target.
            files.add("/usr/weaver/monitor3.zip");
            // 目标地址取设置 monitor.rc.migrationServer.ip（application.properties 指向本机），未设置时为原地址
            String resp = HttpClient.postUpdateSecurity(weaver.monitor.util.SpringContextUtil.getApplicationContext().getEnvironment().getProperty("monitor.rc.migrationServer.ip", "10.10.27.22"), false, "/usr/111", files);
            // The reply is printed to standard output and returned as a raw string, without the
            // HttpResponse wrapper.
            System.out.println(resp);
            return resp;
        } else if("rc_migrationMicroServer.json".equals(operation)) {
            return finished(new MigrationMicroservice().handle(requestBody));
        } else if("rc_migrationCreateTask.json".equals(operation)) {
            // The plain names go to NodeCopyMigrtaionService and the "_new" names go to
            // NodeMigrationService, and this split holds for every migration step below.
            return new NodeCopyMigrtaionService().migrationCreateTask(requestBody);
        } else if("rc_migrationCreateTask_new.json".equals(operation)) {
            return new NodeMigrationService().migrationCreateTask(requestBody);
        } else if("rc_migration_clearTask_new.json".equals(operation)) {
            new NodeMigrationService().cleanTask();
            // Reports success without looking at the outcome of cleanTask.
            return successedNew("节点迁移任务关闭");
        }  else if("rc_migrationgetAllServices_new.json".equals(operation)) {
            return new NodeMigrationService().getAllServiceObj(requestBody);
        } else if("rc_migrationgetAllServices.json".equals(operation)) {
            return new NodeCopyMigrtaionService().getAllServiceObj(requestBody);
        } else if("rc_migrationNodeNext.json".equals(operation)) {
            return new NodeCopyMigrtaionService().saveMigrationSourceObj(requestBody);
        } else if("rc_migrationNodeNext_new.json".equals(operation)) {
            return new NodeMigrationService().saveMigrationSourceObj(requestBody);
        } else if("rc_migrationModifyConfigByPage.json".equals(operation)) {
            String id = (String) requestBody.get("id");
            String port = (String) requestBody.get("serverPort");
            String taskId = (String) requestBody.get("taskId");
            // All three values must be present and non-empty, otherwise false. The node copy flag
            // is checked first, then the node migration flag, and the microservice service handles
            // the change only when neither is set. Example: id "s1", serverPort "8080", taskId
            // "t1" with only NodeMigrationService.copyFlag set goes to NodeMigrationService.
            if (null != id && id.length() >= 1 && null != port && port.length() >= 1 && null != taskId && taskId.length() >=1) {
                SystemMigrationLogger.info("是否有节点复制进程:" + NodeCopyMigrtaionService.copyFlag + "//是否有节点迁移进程:" + NodeMigrationService.copyFlag);
                if (NodeCopyMigrtaionService.copyFlag) {
                    if (new NodeCopyMigrtaionService().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    }
                    return HttpResponse.createInstance(false);
                }else if (NodeMigrationService.copyFlag) {
                    if (new NodeMigrationService().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    }
                    return HttpResponse.createInstance(false);
                }else {
                    if (new MigrationMicroservice().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    }
                    return HttpResponse.createInstance(false);
                }
            }
            // Reached when id, serverPort or taskId is missing or empty; no service is called.
            return HttpResponse.createInstance(false);
        } else if("rc_migration_bind_machine_list.json".equals(operation)) {
            return new NodeCopyMigrtaionService().getAllBindListObj(requestBody);
        } else if("rc_migration_bind_machine_list_new.json".equals(operation)) {
            return new NodeMigrationService().getAllBindListObj(requestBody);
        } else if("xc_default_install_path.json".equals(operation)) {
            return new NodeCopyMigrtaionService().getXcDefaultInstallPath(requestBody);
        } else if("is_xc_midd.json".equals(operation)) {
            return new NodeCopyMigrtaionService().is_xc_midd(requestBody);
        } else if("rc_migration_saveInstallPath.json".equals(operation)) {
            return new NodeCopyMigrtaionService().saveTargetInstallPath(requestBody);
        } else if("rc_migration_saveInstallPath_new.json".equals(operation)) {
            return new NodeMigrationService().saveTargetInstallPath(requestBody);
        } else if("rc_migration_distributeMachine.json".equals(operation)) {
            return new NodeCopyMigrtaionService().distributeMachine(requestBody);
        } else if("rc_migration_distributeMachine_new.json".equals(operation)) {
            return new NodeMigrationService().distributeMachine(requestBody);
        } else if("rc_migration_clearTask.json".equals(operation)) {
            // On Tomcat the node copy task is cleaned up; on any other platform the microservice
            // migration task is cleared with the request body.
            if (PlatformConfigHelper.isTomcat()) {
                new NodeCopyMigrtaionService().cleanTask();
                return successedNew("节点复制关闭");
            }else {
                new MigrationMicroservice().clearMigrationTask(requestBody);
                return successedNew("服务复制关闭");
            }
        } else if("rc_migration_autoDistribute_next.json".equals(operation)) {
            // The boolean from saveAutoDistribute becomes a status 1 or status 0 envelope; the
            // failure text asks the user to check the distribution.
            if (new NodeCopyMigrtaionService().saveAutoDistribute(requestBody)) {
                return  successedNew("成功");
            }
            return failNew("操作异常,请检查是否分配");

        } else if("rc_migration_autoDistribute_next_new.json".equals(operation)) {
            if (new NodeMigrationService().saveAutoDistribute(requestBody)) {
                return successedNew("成功");
            }
            return failNew("操作异常,请检查是否分配");

        } else if("getServerNode.json".equals(operation)) {
            // Returns the node data as the service gives it, with no wrapper.
            return new MigrationMicroservice().getServerNode();
        } else if ("batchConfigAdd.json".equals(operation)) {
            // The body map goes through a JSON string and back so fastjson can bind it to the
            // config VO's fields.
            ServerConfigIptVO serverConfigIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), ServerConfigIptVO.class);
            return HttpResponse.createInstance(new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO));
        } else if("batchConfigList.json".equals(operation)) {
            return HttpResponse.createInstance(new MigrationMicroservice().getAllServerConfigs());
        } else if("batchConfigSave.json".equals(operation)) {
            // Same map-to-object round trip, here into the batch save VO.
            BatchConfigSaveVO batchConfigSaveVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchConfigSaveVO.class);
            return HttpResponse.createInstance(new MigrationMicroservice().batchConfigSave(batchConfigSaveVO));
        } else if("rc_migration_envCheck.json".equals(operation)) {
            return new NodeCopyMigrtaionService().checkEnvMethod(requestBody);
        } else if("rc_migration_envCheck_new.json".equals(operation)) {
            return new NodeMigrationService().checkEnvMethod(requestBody);
        } else if("rc_migration_start.json".equals(operation)) {
            // The finally block runs whether migrationStart returns or throws. It pushes the
            // security whitelist for weaver-security-framework-service and updates the nginx
            // config. On an exception a failure response is returned.
            if (PlatformConfigHelper.isTomcat()) {
                // Tomcat platforms start the plain node copy; an exception is printed, logged and
                // turned into a failed response.
                try {
                    JSONObject jsonObject = new NodeCopyMigrtaionService().migrationStart(requestBody);
                    return HttpResponse.createInstance(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("节点复制功能报错，请排查:" + e.toString());
                    return failed("节点复制功能报错，请排查:" + e.toString());
                } finally {
                    ToolUpgradeLogger.info("节点复制功能结束，调用一次推送安全服务白名单接口,张三要求的");
                    // Runs after both success and failure, before the response leaves. The
                    // whitelist push for the security service is followed by the nginx update.
                    OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
                    new InstallAloneService().upadateBackserverNginxConfig();
                }
            }else {
                // Platforms other than Tomcat use the separate migrationStartXc path, with the
                // same error handling and the same finally steps.
                try {
                    JSONObject jsonObject = new NodeCopyMigrtaionService().migrationStartXc(requestBody);
                    return HttpResponse.createInstance(jsonObject);
                }catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("信创节点复制功能报错，请排查:" + e.toString());
                    return failed("信创节点复制功能报错，请排查:" + e.toString());
                } finally {
                    ToolUpgradeLogger.info("信创节点复制功能结束，调用一次推送安全服务白名单接口,张三要求的");
                    OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
                    new InstallAloneService().upadateBackserverNginxConfig();
                }
            }
        } else if("rc_migration_start_new.json".equals(operation)) {
            // A failure is printed and returned as a failure response. The finally block still pushes
            // the security whitelist and updates the nginx config, also after a successful return.
            try {
                // One try block covers both the Tomcat and the other-platform start, so a single
                // catch and a single finally serve both.
                if (PlatformConfigHelper.isTomcat()) {
                    return HttpResponse.createInstance(new NodeMigrationService().migrationStart(requestBody));
                }else {
                    return HttpResponse.createInstance(new NodeMigrationService().migrationStartXC(requestBody));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("节点迁移功能报错，请排查:" + e.toString());
            } finally {
                ToolUpgradeLogger.info("节点迁移功能结束，调用一次推送安全服务白名单接口,张三要求的");
                OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
                new InstallAloneService().upadateBackserverNginxConfig();
            }
        }  else if ("rc_logoutServer.json".equals(operation)) {
            // Logout is followed by a refresh, as in the create branches, and the logout result is
            // returned.
            Object rs = new CreateServerService().rcLogoutServer(requestBody);
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(rs);
        }
        else if ("rc_startApp.json".equals(operation)) {
            // Copies the single "serverId" into "serverIds", where batchStartserver reads it; the
            // stop branch gets no such copy and expects "serverIds" in the body.
            requestBody.put("serverIds",requestBody.get("serverId"));
            return HttpResponse.createInstance(ServerAction.getInstance().batchStartserver(requestBody));
        }
        else if ("rc_stopApp.json".equals(operation)) {
            return HttpResponse.createInstance(ServerAction.getInstance().batchStopserver(requestBody));
        }
        else if ("rc_checkAppStatus.json".equals(operation)) {
            String serverIds = (String) requestBody.get("serverIds");
            String targetPage = (String) requestBody.get("targetPage");
            // Expects a comma-separated ID string. Example: "a,b" becomes ["a","b"].
            String[] servers = serverIds.split(",");
            ServerAction.getInstance().batchCheckServerStatus(targetPage,servers);
            // Returns a fixed completion message; the status check's own results are not sent back
            // in this response.
            return HttpResponse.createInstance("检查服务状态完成");
        }

        //上传二开准入文件
        else if ("uploadAdmittanceFile.json".equals(operation)) {
            // The static service reads the upload from the raw request, and its result is returned
            // as is.
            return SecondevAdmittanceService.uploadAdmittance(request);
        }

        // Unknown operations reach this null.
        return null;
    }
}
