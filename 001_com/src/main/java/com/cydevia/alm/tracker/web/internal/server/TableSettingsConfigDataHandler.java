/*
 * Converts a TableConfig to and from a small XML document built with DOM calls. processConfig
 * writes a root holding a columns list with id and width, and a sort-by list with id and
 * descending, and throws IllegalArgumentException for a blank id or a width of zero or less.
 * processData reads the same layout leniently: bad entries are logged and then skipped or given a
 * default, and a parse failure returns whatever has been filled so far instead of throwing. The
 * sort direction is stored as descending but kept in memory as ascending, so both directions
 * negate the flag.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * For reading and writing configuration assets of workitems table settings.
 */
public class TableSettingsConfigDataHandler extends AbstractDataHandler {

    private static final Logger logger = Logger.getLogger(TableSettingsConfigDataHandler.class);
    private static final String EL_ROOT = "workitems-table-settings";
    private static final String EL_COLUMNS = "columns";
    private static final String EL_COLUMN = "column";
    private static final String EL_SORT_BY = "sort-by";
    private static final String AT_ID = "id";
    private static final String AT_WIDTH = "width";
    private static final String AT_DESCENDING = "descending";
    /**
     * Used when a stored width is missing, cannot be parsed, or is zero or negative.
     */
    private static final int DEFAULT_WIDTH = 90;

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // The latest configuration replaces the previous one, with nothing combined.
        return singleConf;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        Document document = DOMHelper.createDocument();
        Element rootElement = document.createElement(EL_ROOT);
        document.appendChild(rootElement);
        // Null data still produces a document, holding only an empty root element.
        TableConfig config = (TableConfig)data;
        if (config != null) {
            writeColumns(config, document, rootElement);
            witeSortColumns(config, document, rootElement);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    private void writeColumns(TableConfig config, Document document, Element rootElement) {
        // A null list writes no columns element, which on reading is logged and leaves the columns
        // unset, while an empty list writes an empty element and reads back as an empty list.
        if (config.columns != null) {
            Element elementColumns = document.createElement(EL_COLUMNS);
            rootElement.appendChild(elementColumns);
            // An entry that is not a JSTableColumn throws ClassCastException, and any exception
            // here stops before the document is serialized, so nothing is written.
            for (Object element : config.columns) {
                JSTableColumn column = (JSTableColumn)element;
                String id = column.getKey();
                if (id == null || id.trim().length() == 0) {
                    throw new java.lang.IllegalArgumentException("Column id/key cannot be null or empty.");
                }
                int width = column.width;
                if (width <= 0) {
                    throw new java.lang.IllegalArgumentException("Column width must be > 0 (id: " + id + ")");
                }
                Element elementColumn = document.createElement(EL_COLUMN);
                elementColumn.setAttribute(AT_ID, id);
                // A width of 120 is written as the attribute text "120".
                elementColumn.setAttribute(AT_WIDTH, "" + width);
                elementColumns.appendChild(elementColumn);
            }
        }
    }

    private void witeSortColumns(TableConfig config, Document document, Element rootElement) {
        if (config.sortColumns != null) {
            Element elementSortBy = document.createElement(EL_SORT_BY);
            rootElement.appendChild(elementSortBy);
            for (Object element : config.sortColumns) {
                JSTableSortColumn column = (JSTableSortColumn)element;
                String id = column.getKey();
                if (id == null || id.trim().length() == 0) {
                    throw new java.lang.IllegalArgumentException("Sort column id/key cannot be null or empty.");
                }
                Element elementColumn = document.createElement(EL_COLUMN);
                elementColumn.setAttribute(AT_ID, id);
                // An ascending column is written as descending="false".
                elementColumn.setAttribute(AT_DESCENDING, "" + !column.ascending);
                elementSortBy.appendChild(elementColumn);
            }
        }
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        TableConfig result = new TableConfig();
        try {
            Document document = DOMHelper.parseDocument(content, null);
            Element root = document.getDocumentElement();
            readColumns(root, result, location);
            readSortBy(root, result, location);
        } catch (Exception e) {
            logger.error("Error reading configuration file: " + location.toString() + " the file is ignored.", e);
        }
        return result;
    }

    private void readColumns(Element root, TableConfig result, ILocation location) {
        // getElementsByTagName searches all descendants, so a columns element at any depth counts,
        // and only the first in document order is used.
        NodeList childNodes = root.getElementsByTagName(EL_COLUMNS);
        if (childNodes.getLength() > 1) {
            logger.error("More than one " + EL_COLUMNS + " element in configuration file: " + location.toString() + " only the first one is processed.");
        }
        if (childNodes.getLength() > 0) {
            Element columnsElement = (Element)childNodes.item(0);
            NodeList columnElements = columnsElement.getElementsByTagName(EL_COLUMN);
            result.columns = new ArrayList<JSTableColumn>();
            for (int i = 0; i < columnElements.getLength(); i++) {
                Element element = (Element)columnElements.item(i);
                // DOM returns an empty string for a missing attribute, so the length test catches
                // an absent id.
                String id = element.getAttribute(AT_ID);
                String widthStr = element.getAttribute(AT_WIDTH);
                int width = DEFAULT_WIDTH;
                if (id == null || id.trim().length() == 0) {
                    logger.error("Column id is empty in configuration file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
                } else {
                    // For width="" this logs here, and then parseInt throws and logs again,
                    // leaving the width at 90.
                    if (widthStr == null || widthStr.trim().length() == 0) {
                        logger.error("Width of the column: " + id + " is empty in configuration file: " + location.toString() + ", using default.");
                    }
                    try {
                        width = Integer.parseInt(widthStr);
                        // For width="0" the parse succeeds, the value is reset to 90, and the
                        // throw reuses the invalid-width log below. For "abc" the parse throws
                        // before any assignment, so 90 is kept.
                        if (width <= 0) {
                            width = DEFAULT_WIDTH;
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        logger.error("Invalid width: " + widthStr + " of the column: " + id + " in configuration file: " + location.toString() + ", using default.");
                    }
                    result.columns.add(new JSTableColumn(id, null, width, true, true));
                }
            }
        } else {
            logger.error("No columns element in configuration file: " + location.toString() + ", using default.");
        }
    }

    private void readSortBy(Element root, TableConfig result, ILocation location) {
        NodeList childNodes = root.getElementsByTagName(EL_SORT_BY);
        if (childNodes.getLength() > 1) {
            logger.error("More than one " + EL_SORT_BY + " element in configuration file: " + location.toString() + " only the first one is processed.");
        }
        if (childNodes.getLength() > 0) {
            Element columnsElement = (Element)childNodes.item(0);
            NodeList columnElements = columnsElement.getElementsByTagName(EL_COLUMN);
            result.sortColumns = new ArrayList<JSTableSortColumn>();
            for (int i = 0; i < columnElements.getLength(); i++) {
                Element element = (Element)columnElements.item(i);
                String id = element.getAttribute(AT_ID);
                String descendingStr = element.getAttribute(AT_DESCENDING);
                if (id == null || id.trim().length() == 0) {
                    logger.error("Sort column id is empty in configuration file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
                } else {
                    // A missing attribute is an empty string and passes silently, while a value
                    // such as "yes" is logged. Both cases end up as ascending.
                    if (descendingStr != null && descendingStr.length() > 0 &&
                            !"true".equalsIgnoreCase(descendingStr) && !"false".equalsIgnoreCase(descendingStr)) {
                        logger.error("Invalid value in " + AT_DESCENDING + " attribute: " + descendingStr + " of the column: " + id + " in configuration file: " + location.toString() + ", using default.");
                    }
                    // The match ignores case, so "TRUE" means descending and is stored as
                    // ascending=false.
                    boolean descending = "true".equalsIgnoreCase(descendingStr);
                    result.sortColumns.add(new JSTableSortColumn(id, !descending));
                }
            }
        } else {
            // The sort columns stay as TableConfig's own default.
            logger.error("No " + EL_SORT_BY + " element in configuration file: " + location.toString() + ", using default.");
        }
    }
}
