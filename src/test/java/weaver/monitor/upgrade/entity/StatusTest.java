package weaver.monitor.upgrade.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatusTest {

    @Test
    void keyOfNeverReturnsNullAndStepsKeepTheirOrder() {
        assertEquals(Status.TRANSFER_PACKAGE, Status.keyOf("transferPackage"));
        assertEquals(Status.UNKNOWN, Status.keyOf("noSuchStep"));
        assertEquals(Status.UNKNOWN, Status.keyOf(null));
        assertEquals(Status.UNKNOWN, Status.keyOf(""));
        assertEquals(UpPolicyEnum.UNKNOWN, UpPolicyEnum.keyOf("x"));
        // the history list warns before cancelling steps 10-16, which change core files
        assertTrue(Status.OVERWRITE_FILE.getValue() >= 10 && Status.OVERWRITE_FILE.getValue() <= 16);
        assertTrue(Status.EXECUTE_SQL.getValue() >= 10 && Status.EXECUTE_SQL.getValue() <= 16);
        assertFalse(Status.TRANSFER_PACKAGE.getValue() >= 10);
        assertFalse(Status.UPGRADE_SUCCESS.getValue() <= 16);
        for (int i = 1; i < Status.values().length; i++) {
            assertTrue(Status.values()[i - 1].getValue() < Status.values()[i].getValue());
        }
    }
}
