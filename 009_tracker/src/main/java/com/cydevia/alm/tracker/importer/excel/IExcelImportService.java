/*
 * Contract for spreadsheet import. It parses a workbook stream into an IExcelDocument, reads or
 * writes an ExcelImportConfiguration through streams, and runs importWorkItems with a document, a
 * configuration and a context to get a result. The nested interfaces expose sheet names, tables
 * found by sheet and start cell, and per-column data.
 */
package com.cydevia.alm.tracker.importer.excel;

import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.subterra.base.data.model.IType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IExcelImportService {
    IExcelDocument parseDocument(InputStream inputStream);

    ExcelImportConfiguration readConfiguration(InputStream inputStream);

    void writeConfiguration(ExcelImportConfiguration configuration, OutputStream outputStream);

    IImportTemplate createImportTemplate(ExcelImportConfiguration configuration);

    boolean canImportFieldOfType(IType type);

    /**
     * Import work items from provided document using provided configuration
     * @param document parsed document
     * @param configuration parsed configuration
     * @param context import context
     * @return import result
     */
    @NotNull
    IWorkItemImportResult importWorkItems(@NotNull IExcelDocument document, @NotNull ExcelImportConfiguration configuration, @NotNull ExcelImportContext context);

    interface IExcelDocument {
        List<String> getSheetNames();

        /**
         * Takes the same three values that a configuration holds as sheetName, startCell and
         * tableWithHeader.
         */
        ITableInfo getTableInfo(String sheetName, String startCellName, boolean tableWithHeader);
    }

    interface ITableInfo {
        List<IColumnInfo> getColumnsInfo();
    }

    interface IColumnInfo {
        int getIndex();

        int getSpan();

        String getName();

        List<String> getValues();

        List<String> getSplittedValues();
    }

    interface IImageHandler {
        /**
         * Turns an image stream, with its file name and content type, into a URL string.
         * ExcelImportContext carries an optional instance.
         */
        String createImageUrl(String fileName, String contentType, InputStream inputStream);
    }

}
