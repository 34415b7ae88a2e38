package weaver.monitor.rule.common.ui.util.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.style.column.AbstractColumnWidthStyleStrategy;

/**
 * EasyExcel 列宽策略：第 i 列的宽度取 columnWidths[i]（单位：字符），超出数组的列保持默认宽度
 */
public class AnyMatchColumnWidthStyleStrategy extends AbstractColumnWidthStyleStrategy {

    private final int[] columnWidths;

    public AnyMatchColumnWidthStyleStrategy(int[] columnWidths) {
        this.columnWidths = columnWidths == null ? new int[0] : columnWidths;
    }

    @Override
    protected void setColumnWidth(WriteSheetHolder writeSheetHolder, List<WriteCellData<?>> cellDataList, Cell cell, Head head,
                                  Integer relativeRowIndex, Boolean isHead) {
        if (!Boolean.TRUE.equals(isHead)) {
            return;
        }
        int index = cell.getColumnIndex();
        if (index < columnWidths.length && columnWidths[index] > 0) {
            writeSheetHolder.getSheet().setColumnWidth(index, columnWidths[index] * 256);
        }
    }
}
