package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

class WarnRawDataListTest {

    /** a raw value (SystemTimeWarning passes a double) becomes the data; a WarnRawData is kept as is, not wrapped */
    @Test
    void valueAndRawDataBothGiveOneEntry() {
        WarnRawDataList fromValue = WarnRawDataList.newWarnRawDataList(12.5);
        assertEquals(1, fromValue.size());
        assertEquals(12.5, fromValue.get(0).getData());

        WarnRawData raw = WarnRawData.builder().data(true).detail("agent lost").build();
        Object asObject = raw;
        assertSame(raw, WarnRawDataList.newWarnRawDataList(raw).get(0));
        assertSame(raw, WarnRawDataList.newWarnRawDataList(asObject).get(0));
    }
}
