/*
 * Writes a set of work items or revisions to a spreadsheet XML document and streams it to an
 * output stream. export takes a tree straight from a tree configuration, or builds one from a
 * table configuration's flat list, then writes a header block with the export time and optional
 * query. Next it writes a row of field names and walks the tree depth first, emitting one row per
 * node through createRow and createRowNoChildren. Each node's first field is shifted right by its
 * depth so the later columns line up. The tracker service must be set before export is called.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportHelper.IFormatter;
import com.cydevia.alm.tracker.exporter.IExportHelper.Options;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.IPObjectTree.IPObjectTreeNode;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.ITreeExportConfiguration;
import com.cydevia.alm.tracker.internal.workreport.excel.ExcelHelper;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelUtilities;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelTableExporter implements IExporter {
    private static final String WORKSHEET_NAME = Localization.getString( "dialog.exportWI.label.workItems" );
    private static final String EXPORTED_ON = Localization.getString( "dialog.exportWI.label.exportedOn" );
    private static final String QUERY = Localization.getString( "dialog.exportWI.label.query" );
    private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
    private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";

    private static final String TEXT_STYLE = "sCydeviaText";

    private final IExportHelper exportHelper;
    /**
     * Set only through setTrackerService; export dereferences it first, so an unset service makes
     * export fail before any output is written.
     */
    private ITrackerService trackerService;

    public ExcelTableExporter(IExportHelper exportHelper) {
        this.exportHelper = exportHelper;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    
    @Override
    public void export(IExportConfiguration config, OutputStream out) throws Exception {
        // Refuses the whole export up front when the tracker policy does not allow Word/Excel
        // export, so nothing is written to the stream in that case.
        if (!trackerService.getTrackerPolicy().canUseWordExcelExport()) {
            throw new RuntimeException("You need Enterpise License to use this feature.");
        }
       
    	String query;
    	IPObjectTree tree;
       
    	// Tree configurations keep their own hierarchy, while table configurations get a tree
    	// built from their flat work item list; any other configuration type is rejected.
    	if (config instanceof ITreeExportConfiguration) {
        	ITreeExportConfiguration treeConfig = (ITreeExportConfiguration) config;
       
        	tree = treeConfig.getWorkItemTree();
        	query = treeConfig.getQuery();
       
    	} else if (config instanceof ITableExportConfiguration) {
        	ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
       
        	tree = exportHelper.asTree(tableConfig.getWorkItems());
        
    		query = tableConfig.getQuery();
    	} else {
    		throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
    	}

        
        // Backlinks are always included; decimal durations and outline numbers are opt-in
        // parameters that default to false, and the formatter is built from these options.
        Options options = new IExportHelper.Options();
        options.contextModule = config.getModule();
        options.includeWorkItemBacklinks = true;
        options.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
        options.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
        IFormatter formatter = exportHelper.getFormatter(options);

        
        // The field list is copied so that moving comments does not change the configuration's own
        // list; remove returns false when comments is absent, and then the order stays as given.
        List fields = new ArrayList(config.getFields());
        if (fields.remove("comments")) {
        	// comments field always should be last one
        	fields.add("comments"); 
        }
        
        // The shared text style is registered on the document once, here, so that formatted text
        // cells and comment cells can refer to it by id.
        Element table = ExcelHelper.createDocument(WORKSHEET_NAME);
        Document doc = table.getOwnerDocument();
        ExcelHelper.Style textStyle = new ExcelHelper.Style(TEXT_STYLE);
        textStyle.setAlignment( null, null, null, "1" );
        ExcelHelper.addStyle( table.getOwnerDocument(), textStyle );
        Element row = DOMHelper.createChildElement(table, "Row");
        // The tree depth sets how many padding cells go before and after the first column on every
        // row.
        int tree_depth = tree.getDepth();

        startingEmptyCells(tree_depth, doc, row);
        // Row 1 holds the "exported on" label and the current time, stored as a DateTime cell with
        // the date time style.
        appendCell(doc, row, null, "String", EXPORTED_ON, null);
        Date date = new Date();
        appendCell(doc, row, "sCydeviaDateTime", "DateTime", ExcelHelper.DATE_FORMAT.format(date), null);

        if (query != null) {
            // query added in row 2
            row = doc.createElement("Row");
            table.appendChild(row);
            startingEmptyCells(tree_depth, doc, row);
            appendCell(doc, row, null, "String", QUERY, null);
            appendCell(doc, row, null, "String", query, null);
        }
        
        // row 3 (or 2): empty
        row = DOMHelper.createChildElement(table, "Row");
        row = DOMHelper.createChildElement(table, "Row");

        // row 4 (or 3): field names
        boolean firstField = true;
        // The header writes the first field name and then tree_depth empty cells, matching the
        // padding that data rows put after their first value; with depth 2 the second field name
        // lands in the fourth column.
        for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
            String field = (String) iterator.next();
            appendFormattedCell(doc, row, null, "String", "<B>" + exportHelper.getFieldName("WorkItem", field) + "</B>", null);
            if (firstField) {
                firstField = false;
                for (int i = 0; i < tree_depth; i++) {
                    appendCell(doc, row, null, null, null, null); // empty cells before base position
                }
            }
        }

        // rows 5+ (or 4+): data
        for (Iterator iter = tree.getRootNodes().iterator(); iter.hasNext();) {
            IPObjectTreeNode node = (IPObjectTreeNode)iter.next();
            createRow(node, doc, table, fields, 0, tree_depth, config, formatter, options);
        }
                
        ExcelUtilities.writeDocument(doc, config.getCharset(), out, DOMNodeDelegate.INSTANCE);
    }

    /**
     * For a depth of 0 no cells are added; otherwise depth + 1 empty cells are added, so depth 2
     * gives three blank cells before the label.
     */
    private void startingEmptyCells(int tree_depth, Document doc, Element row) {
        if (tree_depth <= 0) {
            return;
        }
        for (int i = 0; i <= tree_depth; i++) {
            appendCell(doc, row, null, null, null, null); // empty cells before
                                                            // base position
        }
    }

    /**
     * Writes the node's own row, then recurses into its children with the level raised by one, so
     * rows come out in depth-first order with each parent directly above its subtree.
     */
    private void createRow(IPObjectTreeNode node, Document doc, Element table, Collection fields, int currentLevel, int maxLevel, IExportConfiguration config, IFormatter formatter, final Options options) {
        IPObject object = node.getObject();
        try {
            createRowNoChildren(object, doc, table, fields, currentLevel, maxLevel, config, formatter, options);
        } catch (Exception e) {
            String label = object instanceof IWorkItem ? ("work item " + ((IWorkItem) object).getId())
                    : "revision " + ((IRevision) object).getName();
            throw new RuntimeException("Error occurred when exporting " + label, e);
        }
        
        List children = node.getChildNodes();
        // The children list is taken first, and forget is called only after the object's row has
        // been written; nothing below uses the object again.
        object.forget();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            IPObjectTreeNode child = (IPObjectTreeNode)iter.next();
            createRow(child, doc, table, fields, currentLevel + 1, maxLevel, config, formatter, options);
        }
    }

    /**
     * Builds a row as currentLevel empty cells, then the first field's value, then maxLevel -
     * currentLevel empty cells, then the rest; with maxLevel 2 and level 1 that gives one blank,
     * the value, one blank, then the other fields.
     */
    private void createRowNoChildren(IPObject object, Document doc, Element table, Collection fields, int currentLevel, int maxLevel, IExportConfiguration config, IFormatter formatter, final Options options) {
        Element row = DOMHelper.createChildElement(table, "Row");
        row.setAttribute("ss:AutoFitHeight", "0");
        for (int i = 0; i < currentLevel; i++) {
            appendCell(doc, row, null, null, null, null); // empty cells before base
                                                            // position
        }

        // Revisions are not read through the formatter; their field values are fetched once into a
        // map, and each field is then looked up there.
        Map revisionValues = null;
        if (!(object instanceof IWorkItem)) {
            revisionValues = exportHelper.getRevisionWorkItemValues((IRevision) object);
        }

        boolean firstField = true;
        for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
            String field = (String) iterator.next();
            String valueStr = null;
            String cellStyleId = null;
            String dataType = null;
            String hyperlink = null;
            Object value;
            if (object instanceof IWorkItem) {
                value = formatter.getValue(object, field);
            } else {
                value = revisionValues.get(field);
            }
            // Comments must be last because this branch writes one cell per comment and then
            // returns, so any field after it would never be written.
            if ("comments".equals(field)) {
                IPObjectList comments = (IPObjectList) value;
                // All comment references are resolved in one call before iterating, and ones still
                // unresolvable are skipped rather than written as empty cells.
                comments.resolveAll();
                for (Iterator it = comments.iterator(); it.hasNext();) {
                    IComment comment = (IComment) it.next();
                    if (comment.isUnresolvable()) {
                        continue;
                    }
                    IUser author = comment.getAuthor();
                    // A missing author or creation date is shown as the localized "not available"
                    // text instead of failing the row.
                    String authorStr = author != null ? formatter.format(author, comment, "author") : Localization
                            .getString("dialog.exportWI.excelExport.notAvailable");
                    Date created = comment.getCreated();
                    String createdStr = created != null ? formatter.format(created, comment, "created") : Localization.getString("dialog.exportWI.excelExport.notAvailable");
                    String title = ExportUtils.getInstance().getExtendedTitle(comment, true);
                    String text = comment.getText() != null ? comment.getText().convertToHTML().getContent() : "";
                    // The localized pattern gets the bold title, italic author, date and a line
                    // break plus the HTML body, so the cell holds markup that appendFormattedCell
                    // turns into formatted content.
                    valueStr = Localization.getString("dialog.exportWI.excelExport.label.byOn", new String[] {
                            "<B>" + title, "<I>" + authorStr + "</I>", createdStr, "</B><BR/>" + text });
                    appendFormattedCell(doc, row, TEXT_STYLE, "String", valueStr, null);
                }
                return; // no other fields at the end
            }
            // Set only for Text values, so that they are written through the markup path with the
            // text style instead of as plain data.
            boolean formattedText = false;
            if (value != null) {
                // Dates keep their time part under the date time style, while DateOnly values use
                // the date style; both are written as DateTime data in the shared date format.
                if (value instanceof Date) {
                    cellStyleId = "sCydeviaDateTime";
                    dataType = "DateTime";
                    valueStr = ExcelHelper.DATE_FORMAT.format(value);
                } else if (value instanceof DateOnly) {
                    DateOnly dateOnly = (DateOnly) value;
                    cellStyleId = "sCydeviaDate";
                    dataType = "DateTime";
                    valueStr = ExcelHelper.DATE_FORMAT.format(dateOnly.getDate());
                } else if (value instanceof Currency) {
                    Currency currency = (Currency) value;
                    dataType = "Number";
                    cellStyleId = "sPolarionNumber2";
                    valueStr = ExcelHelper.NUMBER_FORMAT_2.format(currency.getValue());
                } else if (value instanceof Number) {
                    dataType = "Number";
                    if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
                        cellStyleId = "sPolarionNumber2";
                        valueStr = ExcelHelper.NUMBER_FORMAT_2.format(value);
                    } else if (value instanceof Byte || value instanceof Integer || value instanceof Long
                            || value instanceof Short || value instanceof BigInteger) {
                        cellStyleId = "sPolarionNumber0";
                        valueStr = ExcelHelper.NUMBER_FORMAT_0.format(value);
                    } else {
                        valueStr = formatter.format(value, object, field);
                    }
                } else if (value instanceof Text) {
                    Text text = (Text)value;
                    formattedText = true;
                    dataType = "String";
                    // HTML text on a work item is rendered through the work item with comments
                    // off, images as plain text and absolute links; any other text is just
                    // converted to HTML.
                    if (text.isHtml() && object instanceof IWorkItem) {
                        IWorkItem workItem = (IWorkItem) object;
                        IWorkItem.RenderingOptions renderingOptions = new IWorkItem.RenderingOptions();
                        renderingOptions.renderComments = false;
                        renderingOptions.renderImages = true;
                        renderingOptions.renderImagesAsPlainText = true;
                        renderingOptions.absoluteLinks = true;
                        valueStr = workItem.renderDescription(text, renderingOptions).getContent();
                    } else {
                        valueStr = text.convertToHTML().getContent();
                    }
                } else if (options.useDecimalDurations && value instanceof DurationTime) {
                    dataType = "Number";
                    cellStyleId = "sPolarionNumber2";
                    valueStr = formatter.format(value, object, field);
                } else {
                    dataType = "String";
                    valueStr = formatter.format(value, object, field);
                }
                // The id column of a work item always gets the hyperlink style and a preview link,
                // replacing whatever style its value type chose.
                if ("id".equals(field) && object instanceof IWorkItem) {
                    cellStyleId = "sCydeviaHyperlink";
                    hyperlink = exportHelper.getPreviewLink(object);
                }
            }
            if (formattedText) {
                appendFormattedCell(doc, row, TEXT_STYLE, dataType, valueStr, hyperlink);
            }
            else {    
                appendCell(doc, row, cellStyleId, dataType, valueStr, hyperlink);
            }
            // The padding after the first value runs only once per row, whether or not that value
            // was null.
            if (firstField) {
                firstField = false;
                for (int i = currentLevel; i < maxLevel; i++) {
                    appendCell(doc, row, null, null, null, null); // empty cells after base
                                                                    // position
                }
            }
        }
    }

    /**
     * A null value still adds an empty Cell so that later columns keep their position; the data
     * type is used only when a value is present.
     */
    private void appendCell(Document doc, Element row, String cellStyleId, String dataType, String value, String hyperlink) {
        Element cell = doc.createElement("Cell");
        if (cellStyleId != null) {
            cell.setAttribute("ss:StyleID", cellStyleId);
        }
        if (hyperlink != null) {
            cell.setAttribute("ss:HRef", hyperlink);
        }
        
        row.appendChild(cell);
        if (value != null) {
            Element data = doc.createElement("Data");
            cell.appendChild(data);
            data.setAttribute("ss:Type", dataType);
            data.appendChild(createSafeTextNode(doc, value));
        }
    }

    /**
     * Unlike appendCell, the value is handed to the spreadsheet utilities as markup, such as the
     * bold tags used in the header row, instead of being written as a raw text node.
     */
    private void appendFormattedCell(Document doc, Element row, String cellStyleId, String dataType, String value, String hyperlink) {
        Element cell = doc.createElement("Cell");
        if (cellStyleId != null) {
            cell.setAttribute("ss:StyleID", cellStyleId);
        }
        if (hyperlink != null) {
            cell.setAttribute("ss:HRef", hyperlink);
        }
        row.appendChild(cell);

        if (value != null) {
            ExcelUtilities.setFormatedContent(cell, value, DOMNodeDelegate.INSTANCE);
        }    
    }
    
    private Node createSafeTextNode(Document doc, String valueStr) {
        Node content;
        if (valueStr == null) {
            content = null;
        } else if (valueStr.indexOf('\r') + valueStr.indexOf('\n') + valueStr.indexOf('\t') > -3) {
            valueStr = valueStr.replaceAll("\r", "");
            content = doc.createCDATASection(valueStr);
        } else {
            content = doc.createTextNode(valueStr);
        }
        return content;
    }
}
