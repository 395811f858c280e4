/*
 * Writes work items, or revisions, as semicolon-separated text in which every cell is quoted.
 * export first checks the export permission, then turns either configuration kind into a tree and
 * an optional query. It builds a formatter from the configuration parameters and writes a
 * preamble, a blank line and a header row of field labels. createRow then walks each root depth
 * first, writing one row per node. A node's tree level is shown by empty cells before its first
 * value, and padding after that value keeps the remaining columns aligned.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.Formatter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.ITreeExportConfiguration;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exports work items as comma-separated value (CSV).
 */
public class CSVExporter implements IExporter {

    /**
     * Parameter key, read as a boolean defaulting to false, that sets options.useDecimalDurations.
     */
    private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
    private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";
    /**
     * Separates cells; because appendCell wraps every cell in double quotes, a semicolon inside a
     * value does not split it.
     */
    private static final String DELIMITER = ";";

    private final ITrackerService trackerService;
    /**
     * Supplies the tree conversion, parameter lookup, field labels, the formatter and the
     * per-revision values.
     */
    private IExportHelper exportHelper;

    public CSVExporter(ITrackerService trackerService, IExportHelper exportHelper) {
        this.trackerService = trackerService;
        this.exportHelper = exportHelper;
    }

    @Override
    public void export(IExportConfiguration config, OutputStream os) throws Exception {
        // The permission is checked before the writer is created, so a refused export writes
        // nothing to os.
        if (!trackerService.getTrackerPolicy().canUseExport()) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.export.notAllowed"));
        }

        final IPObjectTree tree;
        final String query;

        // A table configuration becomes a tree of childless roots with depth 0, so no hierarchy
        // columns are added.
        if (config instanceof ITreeExportConfiguration) {
            ITreeExportConfiguration exportConfig = (ITreeExportConfiguration)config;
            tree = exportConfig.getWorkItemTree();
            query = exportConfig.getQuery();
        } else if (config instanceof ITableExportConfiguration) {
            ITableExportConfiguration exportConfig = (ITableExportConfiguration)config;
            tree = exportHelper.asTree(exportConfig.getWorkItems());
            query = exportConfig.getQuery();
        } else {
            throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
        }

        IExportHelper.Options options = new IExportHelper.Options();
        options.contextModule = config.getModule();
        options.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
        options.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
        IExportHelper.IFormatter formatter = exportHelper.getFormatter(options);

        String charset = config.getCharset() != null ? config.getCharset() : "UTF-8";
        Writer writer = new OutputStreamWriter(os, charset);

        // Number of empty hierarchy cells that follow the first column in the header and in every
        // data row.
        int treeDepth = tree.getDepth();

        // Preamble: a row with the export time, then an optional query row.
        StringBuffer line = newRow();
        appendCell(line, Localization.getString("dialog.exportWI.label.exportedOn"));
        appendCell(line, exportHelper.format(new Date()));
        appendRow(writer, line);

        if (query != null) {
            line = newRow();
            appendCell(line, Localization.getString("dialog.exportWI.label.query"));
            appendCell(line, query);
            appendRow(writer, line);
        }

        // appendCell never runs on this buffer, so the row is just a newline.
        line = newRow(); // empty line
        appendRow(writer, line);

        boolean one = true;
        line = newRow();
        // A copy, so moving the comments entry leaves the configuration's own list unchanged.
        List fields = new ArrayList(config.getFields());
        // put comments field to the tail
        if (fields.contains("comments")) {
            // Comments must come last: createRow gives each comment its own cell and then ends the
            // row, so any field listed after comments would never be written.
            fields.remove("comments");
            fields.add("comments");
        }

        for (Iterator i = fields.iterator(); i.hasNext();) {
            String field = (String)i.next();
            appendCell(line, exportHelper.getFieldName("WorkItem", field));
            // Only the first label gets treeDepth empty cells after it. For example, fields [id,
            // title] with depth 2 give "id";"";"";"title", matching the padding createRow puts
            // after each row's first value.
            if (one) {
                one = false;
                for (int k = 0; k < treeDepth; ++k) {
                    appendCell(line, null); // hier
                }
            }
        }
        appendRow(writer, line);

        // Each root starts at level 0, and createRow writes a node's children directly below its
        // own row.
        for (Iterator i = tree.getRootNodes().iterator(); i.hasNext();) {
            IPObjectTree.IPObjectTreeNode root = (IPObjectTree.IPObjectTreeNode)i.next();
            createRow(root, writer, fields, 0, tree.getDepth(), config, formatter);
        }

        // Closing the OutputStreamWriter flushes the buffered characters and also closes os.
        writer.close();
    }

    /**
     * offset is the node's level and pad the tree depth. offset empty cells go before the first
     * value and pad minus offset after it, so the later fields always start in column pad+1. For
     * example, with pad 2 and offset 1 the row is "";first;"";next…
     */
    private void createRow(IPObjectTree.IPObjectTreeNode node, Writer writer, List fields, int offset, int pad, IExportConfiguration config,
            IExportHelper.IFormatter formatter) throws Exception {
        IPObject pobject = node.getObject();

        StringBuffer line = newRow();
        for (int k = 0; k < offset; ++k) {
            appendCell(line, null); // hier
        }

        Map params = null;
        // Anything that is not a work item is cast to a revision. Its values come from a map with
        // only id, outlineNumber, author, created and title, so any other field is formatted from
        // null.
        if (!(pobject instanceof IWorkItem)) {
            params = exportHelper.getRevisionWorkItemValues((IRevision)pobject);
        }

        boolean one = true;
        for (Iterator j = fields.iterator(); j.hasNext();) {
            String field = (String)j.next();
            Object value;

            if (pobject instanceof IWorkItem) {
                value = formatter.getValue(pobject, field);
            } else {
                value = params.get(field);
            }

            // Each resolvable comment becomes one cell: a localized heading built from title,
            // author and date, a newline, then the plain-text body. A missing author or date shows
            // the not-available label.
            if ("comments".equals(field)) {
                IPObjectList comments = (IPObjectList)value;
                // Loads all list entries first; entries that still cannot be resolved are skipped
                // below.
                comments.resolveAll();
                for (Iterator k = comments.iterator(); k.hasNext();) {
                    IComment comment = (IComment)k.next();
                    if (comment.isUnresolvable()) {
                        continue;
                    }

                    IUser author = comment.getAuthor();
                    String authorStr = author != null ? formatter.format(author, comment, "author") : Localization
                            .getString("definition.notAvailable");
                    Date created = comment.getCreated();
                    String dateStr = created != null ? formatter.format(created, comment, "created") : Localization
                            .getString("definition.notAvailable");
                    String title = ExportUtils.getInstance().getExtendedTitle(comment, true);
                    Text text = comment.getText();
                    if (text != null) {
                        // Rich text is transformed in the context of the comment's work item
                        // before it is reduced to plain text.
                        text = Formatter.transformRichTextValue(comment.getWorkItem(), text);
                    }
                    String body = text != null ? text.convertToPlainText().getContent() : ""; //$NON-NLS-1$
                    String value0 = Localization.getString("dialog.exportWI.label.createRowByOn", new String[] { title, authorStr, dateStr }) + '\n'
                            + body;
                    appendCell(line, value0);
                }
                // Ends the whole field loop, not just this field, so the comment cells close the
                // row.
                break;
            }

            appendCell(line, formatter.format(value, pobject, field));
            if (one) {
                one = false;
                for (int k = offset; k < pad; ++k) {
                    appendCell(line, null);
                }
            }
        }
        appendRow(writer, line);

        // The child list is taken before forget is called, and the children's rows follow this
        // row.
        List nodes = node.getChildNodes();
        pobject.forget();
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            IPObjectTree.IPObjectTreeNode child = (IPObjectTree.IPObjectTreeNode)i.next();
            createRow(child, writer, fields, offset + 1, pad, config, formatter);
        }
    }

    private StringBuffer newRow() {
        return new StringBuffer(1024);
    }

    private void appendRow(Writer writer, StringBuffer line) throws IOException {
        // Each row ends with a single newline; newlines inside comment cells stay inside the
        // quotes.
        writer.write(line.toString() + '\n');
    }

    /**
     * A null value writes an empty quoted cell "". Embedded quotes are doubled, so say "hi"
     * becomes "say ""hi""". The delimiter is skipped only while the buffer is empty, so the first
     * cell has none before it.
     */
    private void appendCell(StringBuffer line, String value) {
        if (line.length() > 0) {
            line.append(DELIMITER);
        }
        line.append('\"');
        if (value != null) {
            value = value.replaceAll("\"", "\"\"");
            line.append(value);
        }
        line.append('\"');
    }
}
