/*
 * Receives a JSON request for one tool upgrade step, decodes its fields with a salt read from the
 * robot properties, and hands them to a new ToolUpgradeServices instance chosen by the decoded
 * action. Every field, the action included, goes through Util.null2String and then
 * UpHelper.getDecoderStr with the same salt, so the sender must encode each value with that salt.
 * Each branch returns the service's result map unchanged, except two: the E10 front version query
 * wraps its array under "data", and the health check answers without calling the service.
 */
package weaver.monitor.robot.upgrade.toolupgrade.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.toolupgrade.entity.UpgradeEditDetail;
import weaver.monitor.robot.upgrade.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.robot.upgrade.toolupgrade.toolUtil.ConversionUtil;
import weaver.monitor.robot.util.Util;

public class ToolUpgradeController {
    private static Logger logger = LogManager.getLogger(ToolUpgradeController.class);

    /**
     * Dispatches on substring matches, not equality, so the branches are tested top to bottom and
     * the first name contained in the decoded action wins. For example, an action of
     * "x_modifyJDKPath" still reaches the JDK branch.
     */
    public Map<String, Object> toolUpgradeHandle(JSONObject jsonObject) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        String action = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("action")), salt);
        if (action.contains("renameSourceDir")) {
            String sourceDir = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("sourceDir")), salt);
            Map<String, Object> result = new ToolUpgradeServices().renameSourceDir(sourceDir);
            return result;
        } else if (action.contains("unzipToolUpgradePack")) {
            String absZipFilePath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("absZipFilePath")), salt);
            String renameFileName = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("renameFileName")), salt);
            String zipInnerName = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("zipInnerName")), salt);
            Map<String, Object> result = new ToolUpgradeServices().unzipToolUpgradePack(absZipFilePath, renameFileName, zipInnerName);
            return result;
        } else if (action.contains("modifyJDKPath")) {
            String newJdkPath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("newJdkPath")), salt);
            String configPath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("configPath")), salt);
            Map<String, Object> result = new ToolUpgradeServices().modifyJDKPath(newJdkPath, configPath);
            return result;
        } else if (action.contains("modifyConfigMethod")) {
            String editDetailList = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("editDetailList")), salt);
            String modifyDirPath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("modifyDirPath")), salt);
            String bakSurcePath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("bakSurcePath")), salt);
            // ConversionUtil turns the decoded editDetailList text into UpgradeEditDetail objects
            // before the service is called, so only the list reaches the service, never the raw
            // text.
            List<UpgradeEditDetail> detailList = ConversionUtil.conversionToList(editDetailList);
            Map<String, Object> result = new ToolUpgradeServices().modifyConfigMethod(modifyDirPath, bakSurcePath, detailList);
            return result;
        } else if (action.contains("checkToolUpgradeFlag")) {
            String check_success_type = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("check_success_type")), salt);
            String httpCurl = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("httpCurl")), salt);
            String commandStr = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("commandStr")), salt);
            String check_reultMsg = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("check_reultMsg")), salt);
            String directPath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("directPath")), salt);
            Map<String, Object> result = new ToolUpgradeServices().checkToolUpgradeFlag(check_success_type, httpCurl, commandStr,
                    check_reultMsg, directPath);
            return result;
        } else if (action.contains("acquireE10frontVersion")) {
            String installPath = UpHelper.getDecoderStr(Util.null2String(jsonObject.get("installPath")), salt);
            // This service call returns a JSONArray rather than a map, so the array is placed
            // under the "data" key to fit the method's common return type.
            JSONArray array = new ToolUpgradeServices().acquireE10frontVersion(installPath);
            Map<String, Object> result = new HashMap<>();
            result.put("data", array);
            return result;
        } else if (action.contains("upgradeHealth")) {
            // The health probe returns status 1 without decoding any other field or touching the
            // service, so its answer depends only on the action matching.
            Map<String, Object> result = new HashMap<>();
            result.put("status", 1);
            return result;
        } else {
            // An unknown or empty action yields null rather than an error map, so callers must
            // handle a null result.
            return null;
        }
    }
}
