/*
 * Base class for providers that fill cells of the round-trip workbook's work item table. The
 * constructor takes the table, column map and style map from the round-trip document, and builds a
 * formatter from the export options, so the document must already hold all three. A subclass
 * writes a value through one of the setXValue helpers, which also set the style key's type. It
 * then calls handleIndentation and finally setCellStyle, because the style is looked up from the
 * finished key.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ColumnMap;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.excel.StyleMap;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellStyle;
import com.cydevia.ooxml.sml.SmlTable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRowDataProvider implements SmlTable.IRowDataProvider {
    /**
     * Nesting depth of the row; zero or less means no indentation is added.
     */
    protected int level;
    protected RoundTripSmlDocument rtDocument;
    protected IExportHelper.Options formattingOptions;
    protected IExportHelper exportHelper;
    private SmlTable workitemTable;
    protected ColumnMap columnMap;
    private StyleMap styleMap;
    protected IExportHelper.IFormatter formatter;
    /**
     * Set once indentation has been put on a style key, so every later cell handled by this
     * provider keeps its plain style.
     */
    private boolean levelExported;
    /**
     * Passed by subclasses into each StyleKey to pick the secondary variant of a style.
     */
    private boolean secondaryStyle;

    public AbstractRowDataProvider(int level, RoundTripSmlDocument rtDocument,
            IExportHelper.Options formattingOptions, IExportHelper exportHelper) {
        this.level = level;
        this.rtDocument = rtDocument;
        this.formattingOptions = formattingOptions;
        this.exportHelper = exportHelper;
        this.workitemTable = rtDocument.getWorkItemsTable();
        this.columnMap = rtDocument.getColumnMap();
        this.styleMap = rtDocument.getStyleMap();
        this.formatter = exportHelper.getFormatter(formattingOptions);
    }
    
    public void setSecondaryStyle(boolean secondaryStyle) {
        this.secondaryStyle = secondaryStyle;
    }

    public boolean isSecondaryStyle() {
        return this.secondaryStyle;
    }
    
    /**
     * Nothing remains to do once the cells are set, so this is empty.
     */
    @Override
    public void finishRow() {
    }
    
    /**
     * Puts the level as indentation on the style key of the first visible column this provider
     * handles. Hidden columns are skipped so the indentation does not land in a column nobody
     * sees. With level 2 and column 0 hidden, the call for column 0 does nothing and the call for
     * column 1 sets indentation 2.
     */
    protected void handleIndentation(
            int tableColumnIdx, @NotNull StyleMap.StyleKey styleKey) {
        if (level > 0 && !levelExported) {
            if (!workitemTable.isColumnHidden(tableColumnIdx)) {
                levelExported = true;
                styleKey.indentation(level);
            }
        }
    }
    
    /**
     * The value must be a Date or null, since it is cast directly.
     */
    @NotNull
    protected StyleMap.StyleKey setDateValue(
            @NotNull SmlCell cell, @Nullable Object date, 
            @NotNull StyleMap.StyleKey styleKey) {
        styleKey.type(StyleMap.StyleType.DATE);
        cell.setDate((Date) date);
        return styleKey;
    }
    
    /**
     * Unwraps a DateOnly into its Date; a null value puts a null date on the cell.
     */
    @NotNull
    protected StyleMap.StyleKey setDateOnlyValue(
            @NotNull SmlCell cell, @Nullable Object dateOnly, 
            @NotNull StyleMap.StyleKey styleKey) {
        styleKey.type(StyleMap.StyleType.DATE_ONLY);
        Date date = null;
        if (dateOnly != null) {
            date = ((DateOnly) dateOnly).getDate();
        }
        cell.setDate(date);
        return styleKey;
    }

    /**
     * Same as setDateOnlyValue but for a TimeOnly, tagged with the TIME_ONLY style type.
     */
    @NotNull
    protected StyleMap.StyleKey setTimeOnlyValue(
            @NotNull SmlCell cell, @Nullable Object timeOnly, 
            @NotNull StyleMap.StyleKey styleKey) {
        styleKey.type(StyleMap.StyleType.TIME_ONLY);
        Date date = null;
        if (timeOnly != null) {
            date = ((TimeOnly) timeOnly).getDate();
        }
        cell.setDate(date);
        return styleKey;
    }

    /**
     * Asks the style map for a style matching the key, passing the cell's current style as the
     * base. When the map returns null, the cell keeps the style it has.
     */
    protected void setCellStyle(
            @NotNull SmlCell cell, @NotNull StyleMap.StyleKey styleKey) {
        SmlCellStyle style = styleMap.getStyle(styleKey, cell.getStyle());
        if (style != null) {
            cell.setCellStyle(style);
        }
    }
}
