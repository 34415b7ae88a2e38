package weaver.monitor.robot.upgrade.toolupgrade.toolUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.upgrade.toolupgrade.entity.UpgradeEditDetail;

/**
 * 请求参数转换
 */
public class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * JSON 数组文本转为修改项列表，空文本为空列表。
     */
    public static List<UpgradeEditDetail> conversionToList(String editDetailList) {
        if (editDetailList == null || editDetailList.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(editDetailList, UpgradeEditDetail.class);
    }
}
