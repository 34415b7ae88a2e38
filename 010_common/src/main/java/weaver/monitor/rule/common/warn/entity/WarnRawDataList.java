package weaver.monitor.rule.common.warn.entity;

import java.util.ArrayList;

/**
 * 告警项取到的原始数据列表
 */
public class WarnRawDataList extends ArrayList<WarnRawData> {

    /**
     * 由一条原始数据建列表
     */
    public static WarnRawDataList newWarnRawDataList(WarnRawData rawData) {
        WarnRawDataList list = new WarnRawDataList();
        list.add(rawData);
        return list;
    }

    /**
     * 由一个值建列表。值本身是 WarnRawData 时原样放入（不再包一层），否则作为 data。
     */
    public static WarnRawDataList newWarnRawDataList(Object data) {
        if (data instanceof WarnRawData) {
            return newWarnRawDataList((WarnRawData) data);
        }
        return newWarnRawDataList(WarnRawData.builder().data(data).build());
    }
}
