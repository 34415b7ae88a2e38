/*
 * Builds an Excel operations handbook, one sheet per kind of node, from the machine and server
 * inventories. generate creates the download directory, opens one EasyExcel writer on EmonitorDoc
 * and fills the sheets in a fixed order: the main platform node, the agent machines, the
 * around_server services and the E10_MICRO services, then E10_ELK services only when any exist.
 * The machine rows come from MachineInfoManager. Each server-based helper turns ServerInfo records
 * into row beans by copying same-named properties, then sorts the rows by IP. The server list
 * comes from ServerInfoManager, which getAllServerInfos queries afresh on every call, so one
 * generate fetches it three times.
 */
package weaver.monitor.rule.common.ui.services.doc;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.AroundServerDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.ElkDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.EmonitorDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.EmonitorRobotDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.MicroServerDocInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * 运维文档生成
 */
public class EmonitorDocService {

    private static final Logger log = LoggerFactory.getLogger(EmonitorDocService.class);

    private List<ServerInfo> allServerInfos = new ArrayList<>();

    /**
     * Target workbook path inside InstallConstant.PRE_DOWNLOAD, which generate creates before
     * writing; as a public static field it is shared by every instance.
     */
    public static String EmonitorDoc = InstallConstant.PRE_DOWNLOAD + File.separator + "EmonitorDoc.xlsx";

    /**
     * Fetches the server list from ServerInfoManager on every call. The field is replaced only
     * when the result is non-empty, but the caller always gets the freshly fetched list, so an
     * empty inventory gives empty server sheets.
     */
    private List<ServerInfo> getAllServerInfos() {
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (!CollectionUtils.isEmpty(allServerInfos)) {
            this.allServerInfos = allServerInfos;
        }
        return allServerInfos;
    }

    /**
     * Returns true after try-with-resources closes the writer, which finishes the xlsx file. Any
     * exception from a row builder or a sheet write is logged with its stack text and turned into
     * false.
     */
    public Boolean generate() {
        // 先建文件夹
        File generateDir = new File(InstallConstant.PRE_DOWNLOAD);
        // The mkdirs result is ignored: an existing directory is fine, and a directory that cannot
        // be made makes the writer fail, so generate returns false.
        generateDir.mkdirs();

        try (ExcelWriter excelWriter = EasyExcel.write(EmonitorDoc).registerWriteHandler(
                // 自定义列宽
                new CustomCellWriteWidthConfig()
        ).build()) {
            // Sheet positions follow call order: 0 platform, 1 agents, 2 around services, 3 micro
            // services, and 4 ELK only when it has rows. The first four are written even when
            // their lists are empty, which gives sheets with only a header.
            int index = 0;

            List<EmonitorDocInfo> emonitorDocInfoList = generateEmonitorDocInfo();
            WriteSheet emonitorDocSheet = EasyExcel.writerSheet(index, "运维平台运维手册").head(EmonitorDocInfo.class).build();
            excelWriter.write(emonitorDocInfoList, emonitorDocSheet);
            index++;

            List<EmonitorRobotDocInfo> emonitorRobotDocInfoList = generateEmonitorRobotDocInfo();
            WriteSheet emonitorRobotSheet = EasyExcel.writerSheet(index, "代理运维手册").head(EmonitorRobotDocInfo.class).build();
            excelWriter.write(emonitorRobotDocInfoList, emonitorRobotSheet);
            index++;

            List<AroundServerDocInfo> aroundServerDocInfoList = generateAroundDocInfo();
            WriteSheet aroundServerSheet = EasyExcel.writerSheet(index, "周边服务运维手册").head(AroundServerDocInfo.class).build();
            excelWriter.write(aroundServerDocInfoList, aroundServerSheet);
            index++;

            List<MicroServerDocInfo> microServerDocInfoList = generateMicroDocInfo();
            WriteSheet microServerSheet = EasyExcel.writerSheet(index, "微服务运维手册").head(MicroServerDocInfo.class).build();
            excelWriter.write(microServerDocInfoList, microServerSheet);
            index++;

            // 有需要就建，没必要弄个空sheet页
            List<ElkDocInfo> elkDocInfoList = generateElkDocInfo();
            // An empty ELK list skips the sheet entirely, so the workbook ends up with four or
            // five sheets.
            if (!CollectionUtils.isEmpty(elkDocInfoList)) {
                WriteSheet elkSheet = EasyExcel.writerSheet(index, "elk运维手册").head(ElkDocInfo.class).build();
                excelWriter.write(elkDocInfoList, elkSheet);
                index++;
            }
        } catch (Exception e) {
            LogUtil.writeLog("EmonitorDoc", "", "err generate EmonitorDoc.xlsx : " + XcUtils.getExceptionString(e));
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Scans machines for the one whose name is the main-node label and stops at the first match.
     * The sheet therefore has at most one row, and none if no machine carries that name.
     */
    private List<EmonitorDocInfo> generateEmonitorDocInfo() {
        // 按机器名找主节点
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        String separator = File.separator;

        List<EmonitorDocInfo> emonitorDocInfoList = new ArrayList<>();

        for (MachineInfo machineInfo : allMachinInfo) {
            if ("运维平台主节点".equals(machineInfo.getMachineName())) {
                // Script paths depend on the container. Under Tomcat they sit in
                // E_MONITOR_ROOT_PATH, e.g. root + separator + start.sh. Otherwise they sit in
                // monitorMidPath with the Monitor-suffixed names, such as startMonitor.sh.
                EmonitorDocInfo emonitorDocInfo = EmonitorDocInfo.builder()
                        .ip(machineInfo.getIp())
                        .machineName(machineInfo.getMachineName())
                        .midType(PlatformConfigHelper.midTypeEnum.getMidType())
                        .midPath(PlatformConfigHelper.isTomcat() ? AnsibleConfig.E_MONITOR_ROOT_PATH : PlatformConfigHelper.monitorMidPath)
                        .path(machineInfo.getMonitorDir())
                        .startSh(
                                PlatformConfigHelper.isTomcat() ?
                                        AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "start.sh" :
                                        PlatformConfigHelper.monitorMidPath + separator + "startMonitor.sh")
                        .stopSh(
                                PlatformConfigHelper.isTomcat() ?
                                        AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "stop.sh" :
                                        PlatformConfigHelper.monitorMidPath + separator + "stopMonitor.sh")
                        .restartSh(
                                PlatformConfigHelper.isTomcat() ?
                                        AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "restart.sh" :
                                        PlatformConfigHelper.monitorMidPath + separator + "restartMonitor.sh")
                        .build();

                emonitorDocInfoList.add(emonitorDocInfo);
                break;
            }
        }

        return emonitorDocInfoList;
    }


    /**
     * Every machine not named as the main node becomes a row. Unlike the platform row, the script
     * paths join monitorDir with a literal slash, e.g. monitorDir /opt/robot gives
     * /opt/robot/robotStart.sh.
     */
    private List<EmonitorRobotDocInfo> generateEmonitorRobotDocInfo() {
        // 除主节点外的机器都是代理节点
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();

        List<EmonitorRobotDocInfo> emonitorRobotDocInfoList = new ArrayList<>();

        for (MachineInfo machineInfo : allMachinInfo) {
            if (!"运维平台主节点".equals(machineInfo.getMachineName())) {
                EmonitorRobotDocInfo emonitorDocInfo = EmonitorRobotDocInfo.builder()
                        .ip(machineInfo.getIp())
                        .machineName(machineInfo.getMachineName())
                        .path(machineInfo.getMonitorDir())
                        .startSh(machineInfo.getMonitorDir() + "/robotStart.sh")
                        .stopSh(machineInfo.getMonitorDir() + "/robotStop.sh")
                        .build();
                emonitorRobotDocInfoList.add(emonitorDocInfo);
            }
        }

        return emonitorRobotDocInfoList;
    }


    /**
     * Keeps servers of type E10_MICRO. BeanUtils copies the properties whose names and types
     * match; logPath and ip are then set by hand, because they come from installPath and from the
     * nested MachineInfo.
     */
    private List<MicroServerDocInfo> generateMicroDocInfo() {

        List<ServerInfo> allServerInfos = getAllServerInfos();

        List<MicroServerDocInfo> microServerDocInfoList = new ArrayList<>();

        for (ServerInfo serverInfo : allServerInfos) {
            if ("E10_MICRO".equals(serverInfo.getServertype())) {
                MicroServerDocInfo microServerDocInfo = new MicroServerDocInfo();
                BeanUtils.copyProperties(serverInfo, microServerDocInfo);
                microServerDocInfo.setLogPath(serverInfo.getInstallPath() + "/logs");
                microServerDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                microServerDocInfoList.add(microServerDocInfo);
            }
        }

        microServerDocInfoList = microServerDocInfoList.stream().sorted(Comparator.comparing(MicroServerDocInfo::getIp)).collect(Collectors.toList());

        return microServerDocInfoList;
    }

    /**
     * Uses the same copy-and-sort steps as the micro sheet, filtered on type E10_ELK and with no
     * log path.
     */
    private List<ElkDocInfo> generateElkDocInfo() {
        List<ServerInfo> allServerInfos = getAllServerInfos();

        List<ElkDocInfo> elkDocInfoList = new ArrayList<>();

        for (ServerInfo serverInfo : allServerInfos) {
            if ("E10_ELK".equals(serverInfo.getServertype())) {
                ElkDocInfo elkDocInfo = new ElkDocInfo();
                BeanUtils.copyProperties(serverInfo, elkDocInfo);
                elkDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                elkDocInfoList.add(elkDocInfo);
            }
        }

        elkDocInfoList = elkDocInfoList.stream().sorted(Comparator.comparing(ElkDocInfo::getIp)).collect(Collectors.toList());

        return elkDocInfoList;
    }

    /**
     * Uses the same steps again for type around_server. Each type string must equal getServertype
     * exactly, including case.
     */
    private List<AroundServerDocInfo> generateAroundDocInfo() {
        List<ServerInfo> allServerInfos = getAllServerInfos();

        List<AroundServerDocInfo> aroundDocInfoList = new ArrayList<>();

        for (ServerInfo serverInfo : allServerInfos) {
            if ("around_server".equals(serverInfo.getServertype())) {
                AroundServerDocInfo aroundServerDocInfo = new AroundServerDocInfo();
                BeanUtils.copyProperties(serverInfo, aroundServerDocInfo);
                aroundServerDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                aroundDocInfoList.add(aroundServerDocInfo);
            }
        }
        aroundDocInfoList = aroundDocInfoList.stream().sorted(Comparator.comparing(AroundServerDocInfo::getIp)).collect(Collectors.toList());

        return aroundDocInfoList;
    }

}
