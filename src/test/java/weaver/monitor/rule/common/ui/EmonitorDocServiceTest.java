package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.services.doc.EmonitorDocService;

/**
 * S7: the operations manual workbook, one sheet per kind, the master node on the first.
 */
class EmonitorDocServiceTest {

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
    }

    @Test
    void generateWritesTheManualWithTheMasterNode() throws Exception {
        File doc = new File(EmonitorDocService.EmonitorDoc);
        doc.delete();
        assertTrue(new EmonitorDocService().generate());
        assertTrue(doc.isFile(), doc.getAbsolutePath());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(doc))) {
            Sheet master = workbook.getSheet("运维平台运维手册");
            assertEquals("127.0.0.1", master.getRow(1).getCell(0).getStringCellValue());
            assertTrue(workbook.getSheet("代理运维手册") != null && workbook.getSheet("微服务运维手册") != null);
        }
    }
}
