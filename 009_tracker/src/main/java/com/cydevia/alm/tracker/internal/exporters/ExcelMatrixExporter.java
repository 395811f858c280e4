/*
 * Builds a traceability matrix as an Excel worksheet DOM and writes it to a stream. Header rows
 * come first: the export time, the row and column queries, the matrix size and the link role. Then
 * comes a row of column labels, and then one row per row object with a cell for each column
 * object. It has three modes: revisions as columns, revisions as rows, or work items on both axes.
 * In the work-item mode, each column item's direct links are collected once up front. Each row
 * item's direct links are then read, and every cell shows links in both directions between the
 * pair.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IMatrixExportConfiguration;
import com.cydevia.alm.tracker.internal.workreport.excel.ExcelHelper;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Apart from the injected helper the exporter keeps no state, so all per-export data lives in
 * local variables of export.
 */
public class ExcelMatrixExporter implements IExporter {
    /**
     * Keys looked up through the helper; each flag defaults to true when the configuration does
     * not set it.
     */
    private static final String PARAM_EXPORT_LINK_ROLES = "export_link_roles";
    private static final String PARAM_EXPORT_WORK_ITEM_TITLES = "export_work_item_titles";
    private static final String PARAM_EXPORT_REVISION_MESSAGES = "export_revision_messages";

    private static final String WORKSHEET_NAME = Localization.getString("dialog.exportWI.label.workItems");
    private static final String HYPERLINK_VERTICAL_STYLE = "sCydeviaHyperlinkVertical";
    private static final String DATE_TIME_LEFT_STYLE = "sCydeviaDateTimeLeft";
    private static final String EXPORTED_ON = Localization.getString("dialog.exportWI.label.exportedOn");
    private static final String ROW_QUERY_WORK_ITEMS = Localization.getString("dialog.exportWI.label.rowWorkItemsQuery");
    private static final String ROW_QUERY_REVISIONS = Localization.getString("dialog.exportWI.label.rowRevisionsQuery");
    private static final String COLUMN_QUERY_WORK_ITEMS
            = Localization.getString("dialog.exportWI.label.columnWorkItemsQuery");
    private static final String COLUMN_QUERY_REVISIONS
            = Localization.getString("dialog.exportWI.label.columnRevisionsQuery");
    private static final String LINK_ROLE = Localization.getString("dialog.exportWI.label.linkRole");

    /**
     * Cell markers: "<" means the column object links to the row object, ">" means the row object
     * links to the column object, and "?" flags a suspect link.
     */
    private static final String LINK_LEFT = "<";
    private static final String LINK_RIGHT = ">";
    private static final String LINK_SUSPECT = "?";
    private static final String LINK_DELIM = ", ";

    /**
     * Supplies the boolean export parameters and the preview hyperlinks attached to label cells.
     */
    private IExportHelper exportHelper;

    /**
     * Direct links of one work item, grouped by the URI of the linked target, so a cell can look
     * up the links between a specific pair in one map access.
     */
    public static class WorkItemLinks {
        public SubterraURI workItemUri;
        public Map<SubterraURI, List<ILinkedWorkItemStruct>> links;
    }

    public ExcelMatrixExporter(IExportHelper exportHelper) {
        this.exportHelper = exportHelper;
    }

    /**
     * Requires an IMatrixExportConfiguration. The whole workbook is built in memory and then
     * written to out in one call; out is not closed here.
     */
    @Override
    public void export(final IExportConfiguration config, final OutputStream out) throws Exception {
        if (!(config instanceof IMatrixExportConfiguration)) {
            throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
        }
        IMatrixExportConfiguration matrixConfig = (IMatrixExportConfiguration) config;

        boolean exportLinkRoles = exportHelper.getBooleanParam(config, PARAM_EXPORT_LINK_ROLES, true);
        boolean exportWorkItemTitles = exportHelper.getBooleanParam(config, PARAM_EXPORT_WORK_ITEM_TITLES, true);
        boolean exportRevisionMessages = exportHelper.getBooleanParam(config, PARAM_EXPORT_REVISION_MESSAGES, true);

        IPObjectList rowObjects = matrixConfig.getRowObjects();
        boolean rowRevisions = matrixConfig.hasRevisionRows();
        IPObjectList colObjects = matrixConfig.getColumnObjects();
        boolean colRevisions = matrixConfig.hasRevisionColumns();

        // The matrix only shows work-item-to-revision or work-item-to-work-item links, so
        // revisions on both axes are rejected.
        if (rowRevisions && colRevisions) {
            throw new IllegalArgumentException("Rows and columns cannot both be Revisions");
        }
        // Together with the label column this caps the sheet at 256 columns.
        if (colObjects.size() > 255) {
            throw new IllegalArgumentException("Maximum of 255 column Work Items or Revisions can be exported");
        }

        Element table = ExcelHelper.createDocument(WORKSHEET_NAME);
        // Widens the first column, which holds the row labels.
        ExcelHelper.addColumn(table, new ExcelHelper.Column("1").setWidth("300"));
        // Rotated style for the column header labels, so long labels stay in narrow columns; rows
        // use the separate "sCydeviaHyperlink" style.
        ExcelHelper.addStyle(table.getOwnerDocument(),
                new ExcelHelper.Style(HYPERLINK_VERTICAL_STYLE).setAlignment("Left", "Top", "-90", null).setFont(
                        "#0000FF", "Single"));
        ExcelHelper.addStyle(table.getOwnerDocument(), new ExcelHelper.Style(DATE_TIME_LEFT_STYLE).setNumberFormat(
                "General Date").setAlignment("Left", null, null, null));

        // The first header row pairs the "exported on" label with the current time, formatted by
        // ExcelHelper.DATE_FORMAT.
        Element row = DOMHelper.createChildElement(table, "Row");
        ExcelHelper.appendCell(row, null, "String", EXPORTED_ON, null, 0);
        Date date = new Date();
        ExcelHelper.appendCell(row, DATE_TIME_LEFT_STYLE, "DateTime", ExcelHelper.DATE_FORMAT.format(date), null, 0);

        // Query rows appear only when a query was given; the label says whether the query selected
        // revisions or work items.
        if (matrixConfig.getRowQuery() != null) {
            row = DOMHelper.createChildElement(table, "Row");
            String query = rowRevisions ? ROW_QUERY_REVISIONS : ROW_QUERY_WORK_ITEMS;
            ExcelHelper.appendCell(row, null, "String", query, null, 0);
            ExcelHelper.appendCell(row, null, "String", matrixConfig.getRowQuery(), null, 0);
        }

        if (matrixConfig.getColumnQuery() != null) {
            row = DOMHelper.createChildElement(table, "Row");
            String query = colRevisions ? COLUMN_QUERY_REVISIONS : COLUMN_QUERY_WORK_ITEMS;
            ExcelHelper.appendCell(row, null, "String", query, null, 0);
            ExcelHelper.appendCell(row, null, "String", matrixConfig.getColumnQuery(), null, 0);
        }

        row = DOMHelper.createChildElement(table, "Row");
        ExcelHelper.appendCell(row, null, "String", Localization.getString("dialog.exportWI.label.size"), null, 0);
        // For example, 12 row objects and 5 columns give the text "12x5".
        ExcelHelper.appendCell(row, null, "String", rowObjects.size() + "x" + colObjects.size(), null, 0);

        ILinkRoleOpt linkRole = matrixConfig.getLinkRole();

        if (linkRole != null) {
            row = DOMHelper.createChildElement(table, "Row");
            ExcelHelper.appendCell(row, null, "String", LINK_ROLE, null, 0);
            ExcelHelper.appendCell(row, null, "String", linkRole.getName(), null, 0);
        }

        // The first new row stays empty as a spacer; the second becomes the header row and starts
        // with an empty corner cell, so the labels sit above the data columns.
        row = DOMHelper.createChildElement(table, "Row");
        row = DOMHelper.createChildElement(table, "Row");
        ExcelHelper.appendCell(row, null, "String", null, null, 0);

        // The header cells follow colObjects' iteration order, and every data row below fills its
        // cells in that same order.
        for (Object colObject : colObjects) {

            IPObject cObject = (IPObject) colObject;
            String hyperlink = exportHelper.getPreviewLink(cObject);
            String label = getLabel(cObject, exportWorkItemTitles, exportRevisionMessages);

            ExcelHelper.appendCell(row, HYPERLINK_VERTICAL_STYLE, "String", label, hyperlink, 0);
        }

        // Revision columns: a cell shows "<" when the row work item's linked revisions contain
        // that revision. No suspect flag or role name is shown here.
        if (colRevisions) {
            for (Object element : rowObjects) {
                IWorkItem workItem = (IWorkItem) element;

                row = DOMHelper.createChildElement(table, "Row");

                String hyperlink = exportHelper.getPreviewLink(workItem);
                String label = getLabel(workItem, exportWorkItemTitles, exportRevisionMessages);
                ExcelHelper.appendCell(row, "sCydeviaHyperlink", "String", label, hyperlink, 0);

                Collection linkedRevisions = workItem.getLinkedRevisions();
                Iterator iter = colObjects.iterator();
                while (iter.hasNext()) {
                    IRevision revision = (IRevision) iter.next();
                    String links = linkedRevisions.contains(revision) ? LINK_LEFT : null;
                    ExcelHelper.appendCell(row, null, "String", links, null, 0);
                }
                // forget() is called only after this row's label and linked revisions have been
                // read; the item is not used again.
                workItem.forget();
            }
        } else if (rowRevisions) {
            // Each column work item's linked revisions are read once, in column order, so the row
            // loop can reuse them without reloading the items.
            List<Collection> colLinkedRevisions = new ArrayList<Collection>(colObjects.size());

            for (Object element : colObjects) {
                IWorkItem workItem = (IWorkItem) element;

                colLinkedRevisions.add(workItem.getLinkedRevisions());
                workItem.forget();
            }

            for (Object rowObject : rowObjects) {

                IRevision revision = (IRevision) rowObject;
                row = DOMHelper.createChildElement(table, "Row");

                String hyperlink = exportHelper.getPreviewLink(revision);
                String label = getLabel(revision, exportWorkItemTitles, exportRevisionMessages);
                ExcelHelper.appendCell(row, "sCydeviaHyperlink", "String", label, hyperlink, 0);
                for (Object item : colLinkedRevisions) {
                    Collection linkedRevisions = (Collection) item;
                    // ">" marks that the column work item links this row's revision.
                    String links = linkedRevisions.contains(revision) ? LINK_RIGHT : null;
                    ExcelHelper.appendCell(row, null, "String", links, null, 0);
                }
                revision.forget();
            }
        } else {
            // Work items on both axes: direct links of every column item are gathered first, so
            // column items are loaded only once for the whole matrix.
            List<WorkItemLinks> colLinks = new ArrayList<WorkItemLinks>(colObjects.size());

            for (Object element : colObjects) {
                IWorkItem workItem = (IWorkItem) element;
                colLinks.add(getWorkItemLinks(workItem, linkRole, true));
                workItem.forget();
            }

            for (Object element : rowObjects) {
                IWorkItem workItem = (IWorkItem) element;
                row = DOMHelper.createChildElement(table, "Row");

                String hyperlink = exportHelper.getPreviewLink(workItem);
                String label = getLabel(workItem, exportWorkItemTitles, exportRevisionMessages);
                ExcelHelper.appendCell(row, "sCydeviaHyperlink", "String", label, hyperlink, 0);
                // The row item's own direct links are looked up by column URI for the opposite
                // direction.
                WorkItemLinks workItemLinks = getWorkItemLinks(workItem, linkRole, true);
                workItem.forget();

                for (Object item : colLinks) {
                    WorkItemLinks colWorkItemLinks = (WorkItemLinks) item;
                    StringBuffer buff = new StringBuffer();

                    // links from the column item to the row item are marked "<", the opposite direction ">"
                    List<ILinkedWorkItemStruct> linksToRow = colWorkItemLinks.links.get(workItemLinks.workItemUri);
                    addLinks(buff, linksToRow, exportLinkRoles, LINK_LEFT);

                    // Example: row A has a suspect "parent" link to column B, and B links back to
                    // A as "relates". With roles exported the cell reads "< relates, >? parent";
                    // without roles it reads "<>?".
                    List<ILinkedWorkItemStruct> linksToCol = workItemLinks.links.get(colWorkItemLinks.workItemUri);
                    addLinks(buff, linksToCol, exportLinkRoles, LINK_RIGHT);

                    // A pair with no links gets a null value, leaving the cell empty.
                    String links = buff.length() > 0 ? buff.toString() : null;
                    ExcelHelper.appendCell(row, null, "String", links, null, 0);
                }
            }
        }

        // The DOM is serialized using the configured charset, read fully into memory, and written
        // to out.
        InputStream docStream = ExcelUtilities.writeDocument(
                table.getOwnerDocument(), config.getCharset(), DOMNodeDelegate.INSTANCE);

        byte[] data = StreamUtils.suckStreamThenClose(docStream);
        out.write(data);
    }

    /**
     * Appends one direction's links for a cell to buff, doing nothing for null or empty lists.
     * Because the delimiter check uses buff's length, a second call on the same buffer is
     * separated from the first by ", ".
     */
    public void addLinks(final StringBuffer buff, final List<ILinkedWorkItemStruct> links,
            final boolean exportLinkRoles, final String linkStr) {
        if (links == null || links.isEmpty()) {
            return;
        }

        // Without roles, one marker stands for any number of links. The loop stops at the first
        // suspect link, so at most one "?" is added. No delimiter is written in this mode.
        if (!exportLinkRoles) {
            buff.append(linkStr);

            for (Object element : links) {
                ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) element;

                if (link.isSuspect()) {
                    buff.append(LINK_SUSPECT);
                    break;
                }
            }
            return;
        }

        for (Object element : links) {
            ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) element;

            // A delimiter precedes every entry except the first in the buffer, giving for example
            // "> parent, > relates".
            if (buff.length() > 0) {
                buff.append(LINK_DELIM);
            }

            buff.append(linkStr);

            if (link.isSuspect()) {
                buff.append(LINK_SUSPECT);
            }

            ILinkRoleOpt role = link.getLinkRole();
            // A role name is appended, trimmed, only when it is non-empty; a link whose role has
            // no name shows just its marker.
            if (role != null && !ObjectUtils.emptyString(role.getName())) {
                buff.append(' ').append(role.getName().trim());
            }
        }
    }

    /**
     * A work item yields its id, plus " - " and its title when titles are enabled and the title is
     * not empty, for example "WI-12 - Login". A revision yields its name, plus " - " and its
     * message when messages are enabled. Any other object yields null.
     */
    public static String getLabel(final IPObject object, final boolean exportWorkItemTitles,
            final boolean exportRevisionMessages) {
        String label = null;
        if (object instanceof IWorkItem) {
            IWorkItem workItem = (IWorkItem) object;

            label = workItem.getId();

            if (exportWorkItemTitles) {
                if (!ObjectUtils.emptyString(workItem.getTitle())) {
                    label += " - " + workItem.getTitle();
                }
            }
        }

        if (object instanceof IRevision) {
            IRevision revision = (IRevision) object;
            label = revision.getName();

            if (exportRevisionMessages) {
                if (!ObjectUtils.emptyString(revision.getMessage())) {
                    label += " - " + revision.getMessage();
                }
            }
        }

        return label;
    }

    /**
     * direct selects the item's direct links or its back links; export always passes true. Links
     * whose target is null are skipped, and several links to the same target are kept together in
     * their original order.
     */
    @SuppressWarnings("unchecked")
    public static WorkItemLinks getWorkItemLinks(final IWorkItem workItem, final ILinkRoleOpt linkRoleOpt,
            final boolean direct) {
        final Map map = new HashMap();
        final Collection allLinks;
        if (direct) {
            allLinks = workItem.getLinkedWorkItemsStructsDirect();
        } else {
            allLinks = workItem.getLinkedWorkItemsStructsBack();
        }

        for (Iterator iter = allLinks.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) iter.next();

            ILinkRoleOpt role = link.getLinkRole();

            // Because && binds tighter than ||, a null filter accepts every link. Otherwise only
            // links whose role id matches are kept, so links with no role are dropped.
            if (linkRoleOpt == null || role != null && linkRoleOpt.getId().equals(role.getId())) {
                IWorkItem target = link.getLinkedItem();
                if (target != null) {
                    List links = (List) map.get(target.getUri());
                    if (links == null) {
                        links = new LinkedList();
                        map.put(target.getUri(), links);
                    }
                    links.add(link);
                }
            }
        }

        WorkItemLinks links = new WorkItemLinks();
        links.workItemUri = workItem.getUri();
        links.links = map;
        return links;
    }
}
