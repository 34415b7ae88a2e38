package weaver.monitor.rule.common.syncData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.utils.SqlParseUtil;

/**
 * The column-describing query SqlParseUtil builds for each database type, and the name check that runs first.
 */
class SqlParseUtilTest {

    /** one query per dialect: MySQL desc, Oracle as given, DM/Oscar/presto upper-cased, SQL Server sp_columns, PostgreSQL none */
    @Test
    void eachDatabaseTypeGetsItsQuery() {
        assertEquals("desc `uf_order`", SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.mysql));
        assertEquals("sp_columns uf_order", SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.sqlserver));

        String oracle = SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.oracle);
        assertTrue(oracle.contains("FROM user_tab_columns") && oracle.endsWith("where table_name = 'uf_order' order by column_id"), oracle);

        String dm = SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.dm);
        assertTrue(dm.endsWith("where table_name = 'UF_ORDER' order by column_id;"), dm);
        String oscar = SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.oscar);
        assertTrue(oscar.endsWith("where table_name = 'UF_ORDER' order by column_id") && !oscar.contains("NVARCHAR2"), oscar);
        String presto = SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.presto);
        assertTrue(presto.endsWith("where table_name = 'UF_ORDER' order by column_id"), presto);

        assertEquals("", SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.postgresql));
        assertEquals("", SqlParseUtil.getTableStructureSql("uf_order", "ecology", DbType.other));
    }

    /** a name that would break out of the quotes, or no name, is refused before any dialect sees it */
    @Test
    void unsafeTableNameIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> SqlParseUtil.getTableStructureSql("t` ; drop table x; --", "ecology", DbType.mysql));
        assertThrows(IllegalArgumentException.class,
                () -> SqlParseUtil.getTableStructureSql("t' or '1'='1", "ecology", DbType.oracle));
        assertThrows(IllegalArgumentException.class,
                () -> SqlParseUtil.getTableStructureSql("t;exec xp_cmdshell", "ecology", DbType.sqlserver));
        assertThrows(IllegalArgumentException.class,
                () -> SqlParseUtil.getTableStructureSql(null, "ecology", DbType.mysql));
        assertEquals("desc `UF$ORDER_2`", SqlParseUtil.getTableStructureSql("UF$ORDER_2", "ecology", DbType.mysql));
    }
}
