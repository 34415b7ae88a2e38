package weaver.monitor.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.util.MD5;

/**
 * 机器人与监控端共用的 AES / MD5。
 */
class CoderTest {

    @Test
    void md5IsUpperCaseHexOfUtf8Text() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5().getMD5ofStr("abc"));
        assertEquals("A7BAC2239FCDCB3A067903D8077C4A07", new MD5().getMD5ofStr("中文"));
    }

    @Test
    void aesRoundTripsOnlyWithTheSameSalt() throws Exception {
        String cipher = AESCoder.encrypt("e-monitor-robot-e10 / 中文", "salt-1");
        assertNotEquals("e-monitor-robot-e10 / 中文", cipher);
        assertEquals("e-monitor-robot-e10 / 中文", AESCoder.decrypt(cipher, "salt-1"));
        assertThrows(Exception.class, () -> AESCoder.decrypt(cipher, "salt-2"));
        assertThrows(Exception.class, () -> AESCoder.decrypt("not-hex", "salt-1"));
    }
}
