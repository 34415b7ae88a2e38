package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.InterceptSqlService;

/**
 * The SQL console of T2 only runs single query statements.
 */
class InterceptSqlServiceTest {
    private final InterceptSqlService intercept = InterceptSqlService.getInstance();

    @Test
    void onlySingleQueriesPass() {
        assertDoesNotThrow(() -> intercept.intercept("select 1;"));
        assertDoesNotThrow(() -> intercept.intercept("  SHOW databases"));
        assertDoesNotThrow(() -> intercept.intercept("with t as (select 1) select * from t"));
        assertThrows(BaseException.class, () -> intercept.intercept("delete from t"));
        assertThrows(BaseException.class, () -> intercept.intercept("select 1; drop table t"));
        assertThrows(BaseException.class, () -> intercept.intercept(" "));
        assertThrows(BaseException.class, () -> intercept.intercept(null));
    }
}
