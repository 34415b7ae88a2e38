package weaver.monitor.dbmanager.util.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Table names from export file names: the import truncates and counts per table by this name.
 */
class EmonitorBaseDbHelperTest {

    @Test
    void tableNameIsTheFileNameWithoutTheRowRange() {
        assertEquals("machine_info", EmonitorBaseDbHelper.extractTableName("machine_info_0_10000.csv"));
        assertEquals("schedule_execution_log", EmonitorBaseDbHelper.extractTableName("schedule_execution_log_20000_25000.csv"));
        // digits inside the table name stay
        assertEquals("t_2_x", EmonitorBaseDbHelper.extractTableName("t_2_x_0_0.csv"));
        assertEquals("log_2024_01", EmonitorBaseDbHelper.extractTableName("log_2024_01_10000_20000.csv"));
        // a file without a row range is the whole table
        assertEquals("monitoragent", EmonitorBaseDbHelper.extractTableName("monitoragent.csv"));
        assertEquals("log_2024", EmonitorBaseDbHelper.extractTableName("log_2024.csv"));
    }
}
