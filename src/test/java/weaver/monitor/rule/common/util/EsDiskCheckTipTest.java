package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.dfault.warn.EsWriteTimeWarning;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

class EsDiskCheckTipTest {

    private static void saveSpeed(String ip, Double speed) {
        File file = new File(DiskCheckConfig.getDiskCheckFilePath(ip));
        if (speed == null) {
            FileUtil.del(file);
            return;
        }
        DiskCheckUtil.DiskCheckResult result = new DiskCheckUtil.DiskCheckResult();
        result.setWriteSpeedMBps(speed);
        result.setHardwareId("disk-1");
        result.setMountPoint("/");
        result.setOsType("linux");
        FileUtil.writeUtf8String(JSONUtil.toJsonStr(result), file);
    }

    /** the ES write-time warning carries the disk tip built from the saved write-speed check of that server */
    @Test
    void esWriteWarningCarriesDiskTip() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        jdbc.update("delete from server_machine where id = 'h6-es'");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values ('h6-es', ?, 'elasticsearch', 'around_server', '/data/es', '9200', 6, 4, 1)", CommonTestRig.masterId(jdbc));
        jdbc.update("delete from es_data where ip = '127.0.0.1'");
        jdbc.update("insert into es_data (ip, status, index_total, index_time_in_millis, query_total, query_time_in_millis, create_time) "
                + "values ('127.0.0.1', 'green', 400, 900, 10, 10, ?)", new java.sql.Timestamp(System.currentTimeMillis()));
        saveSpeed("127.0.0.1", 5.3);

        Map<String, Object> params = new HashMap<>();
        params.put("SERVERID", "h6-es");
        WarnRawDataList data = new EsWriteTimeWarning().getData(null, params);

        WarnRawData raw = data.get(0);
        assertEquals(2.25, (Double) raw.getData(), 0.0001);
        assertTrue(raw.getDetail().contains("5.3MB/s") && raw.getDetail().contains("7MB/s"), raw.getDetail());
    }

    /** tip by saved speed against the default thresholds 7 and 20 MB/s; no record asks for a check */
    @Test
    void tipByThreshold() throws Exception {
        CommonTestRig.start();
        saveSpeed("127.0.0.9", 12.0);
        assertTrue(EsDiskCheckTipHelper.buildDiskCheckTip("127.0.0.9", "/data/es").contains("低于ES建议20MB/s"));
        saveSpeed("127.0.0.9", 25.0);
        assertEquals("", EsDiskCheckTipHelper.buildDiskCheckTip("127.0.0.9", "/data/es"));
        saveSpeed("127.0.0.9", null);
        String tip = EsDiskCheckTipHelper.buildDiskCheckTip("127.0.0.9", "/data/es");
        assertTrue(tip.contains("还未检测过磁盘性能") && tip.contains("ip=127.0.0.9&path=%2Fdata%2Fes"), tip);
    }
}
