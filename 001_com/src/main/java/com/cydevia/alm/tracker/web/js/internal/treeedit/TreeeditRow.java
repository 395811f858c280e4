/*
 * Renders and maintains one row of a tree-editing table for work items. The row's HTML is built
 * through an HTML builder and contains indentation "go through" line cells, the column cells, a
 * description cell, an optional 'Show more' field section, a comments editor and, for a selected
 * row only, a toolbar. Element ids returned by the builder are stored, and the elements are looked
 * up lazily from the document after the HTML is inserted; each render resets those cached elements
 * to null first. Selection, hover and data changes re-render the row by firing a data change on
 * the model, and nodeDataChanged rebuilds the row's inner HTML. Link creation state is shared
 * across rows through the Treeedit's linkStartedAt field.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.JTreeNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * Table row used in WI Multiedit.
 * 
 */
public class TreeeditRow extends JSTreeTableRow<TreeeditRowData> {

    /**
     * Id of the comments editor div, assigned by the builder in renderContainers and resolved
     * lazily by getCommentsEditorContainer.
     */
    private String commentsEditorContainerId;

    /**
     * Cached comments editor element; renderContainers resets it to null so an element from a
     * previous render is never reused.
     */
    private Element commentsEditorContainer;

    /**
     * Id of the div wrapping the column cells, assigned in renderRowContent; getCellsContainer
     * resolves it.
     */
    private String customRowId;
    private DivElement customRow;

    /**
     * Created in renderToolbar when the row is rendered selected, and unregistered and set to null
     * when it is rendered unselected; startLink, cancelLink and addHideComment dereference it
     * directly.
     */
    private TreeeditRowToolbar toolbar;

    /**
     * Class names generated from TreeeditRow.css, obtained through css2().
     */
    public static interface CSS extends CssResource {
        String Controls();

        String CellOver();

        String DescriptionCell();

        String LineBottom();

        String TreeIcon();

        String FirstCellRowSelectedId();

        String TreeIconContainer();

        String RowOver();

        String Row();

        String Button();

        String FirstCellRow();

        String Line();

        String DescriptionCellIdSelected();

        String EmptyRow();

        String DescriptionCellSelected();

        String FieldRowSelected();

        String DescriptionCellId();

        String FirstCell();

        String CellContent();

        String TableSelected();

        String WhiteColumn();

        String TreeIconContainerThroughLine();

        String RowSelected();

        String DescriptionTable();

        String FirstCellRowSelected();

        String FieldRow();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("TreeeditRow.css")
        CSS css();
    }

    /**
     * Bundle shared by every row, created on the first css2() call.
     */
    private static CssBundle CSSB;

    /**
     * On the first call, creates the bundle and injects its stylesheet once; later calls reuse the
     * same bundle.
     */
    public final static CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Both constructors set firstRow to true; this one passes no row id to the superclass.
     */
    @Deprecated()
    public TreeeditRow(final JTreeModelNode<TreeeditRowData> modelNode, final JSTreeTable<TreeeditRowData> treeTable) {
        super(modelNode, treeTable);
        this.firstRow = true;
    }

    /**
     * Same as the other constructor, but passes an explicit row id to the superclass.
     */
    public TreeeditRow(final String rowId, final JTreeModelNode<TreeeditRowData> modelNode, final JSTreeTable<TreeeditRowData> treeTable) {
        super(rowId, modelNode, treeTable);
        this.firstRow = true;
    }

    /**
     * Toggles the comments editor only when the row data allows comments, then syncs the toolbar
     * toggle with the new state, so the toolbar must already exist (the row was rendered
     * selected).
     */
    protected void addHideComment() {
        if (getData().canAddComment()) {
            if (commentAdded()) {
                hideComment();
            } else {
                addComment();
            }
            toolbar.setCommentButtonToggle(commentAdded());
        }
    }

    /**
     * Sets the data flag first so later full re-renders in renderContainers keep the editor
     * visible, then fills the already rendered container and shows it. Focusing is requested
     * through a 100 ms timeout, so it runs after the current handler returns.
     */
    protected void addComment() {
        if (!getData().canAddComment()) {
            return;
        }
        getData().showCommentsEditor = true;
        IHTMLJsBuilder builder = new HTMLBuilder();
        renderCommentsEditor(builder);
        getCommentsEditorContainer().getStyle().setDisplay(Style.Display.BLOCK);
        getCommentsEditorContainer().setInnerHTML(builder.toString());

        com.cydevia.reina.web.js.dom.JSContext.setJSTimeout(new IJSCallback() {

            @Override
            public void callBack() {
                getData().focusComment();

            }
        }, 100);

    }

    /**
     * Inverse of addComment: clears the flag, empties the container and hides it, so the next full
     * render emits the container hidden.
     */
    protected void hideComment() {
        getData().showCommentsEditor = false;
        getCommentsEditorContainer().setInnerHTML("");
        getCommentsEditorContainer().getStyle().setDisplay(Style.Display.NONE);
    }

    /**
     * Returns the cached element or looks it up by id; returns null when the element is not in the
     * document. renderRowContent resets the cache on every render.
     */
    public DivElement getCellsContainer() {
        if (customRow == null) {
            customRow = (DivElement) Document.get().getElementById(customRowId);
        }

        return customRow;
    }

    /**
     * Asynchronous RPC proxy; startFullEdit uses it to fetch the data needed for full editing.
     */
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));

    private String descriptionContainerId;
    private DivElement descriptionContainer;

    public DivElement getDescriptionContainer() {
        if (descriptionContainer == null) {
            descriptionContainer = (DivElement) Document.get().getElementById(descriptionContainerId);
        }
        return descriptionContainer;
    }

    /**
     * Always true, so renderRowContent sets firstRow to true on every render.
     */
    protected boolean isFirstRow() {
        return true;
    }

    /**
     * Builds indentation cells by walking up from the parent (or from the node itself when
     * simulateIcon is set) to just below the root, recording whether each ancestor has a next
     * visible sibling. The list is filled nearest-first, so it is emitted in reverse. For example,
     * with root > A > B > node and simulateIcon false, the entries for B and A are rendered as A
     * then B, each as an 18px cell with the Line class when true.
     */
    protected void renderGoThroughLines(final IHTMLJsBuilder builder, final boolean simulateIcon) {
        List<Boolean> list = new ArrayList<Boolean>();
        JTreeModelNode<TreeeditRowData> parent = modelNode.getParent();
        if (simulateIcon) {
            parent = modelNode;
        }
        while (parent != null && parent != modelNode.getModel().getRootNode()) {
            boolean hasNextVisible = parent.getNextVisibleAndNotFilteredOutSibbling() != null;
            parent = parent.getParent();
            list.add(hasNextVisible);
        }

        // Leading spacer cell when simulating the icon: 3px if the first column is "id", otherwise
        // 0px for a selected row and 3px for an unselected one.
        if (simulateIcon) {
            int width = 0;
            if (isIdFirstColumn()) {
                width = 3;
            } else {
                width = modelNode.isSelected() ? 0 : 3;
            }
            builder.appendElementStart("td", null, "height:100%;width:" + width + "px", null);
            builder.appendImage("/cydevia/ria/images/blank.gif", null, "height:16px;" + "width:" + width + "px", null);
            builder.appendElementEnd("td");
        }
        // Outermost ancestor first, so the cells line up left to right from the root level.
        for (int i = list.size() - 1; i >= 0; i--) {
            builder.appendElementStart("td", list.get(i) ? css2().Line() : null, "height:100%;width:18px", null);
            builder.appendImage("/cydevia/ria/images/blank.gif", null, "height:16px;width:18px", null);
            builder.appendElementEnd("td");
        }

        // When simulating the icon, a final 18px cell takes the place of the tree icon; it gets
        // the Line class only when the node is opened with visible children, continuing the line
        // down to them.
        if (modelNode.hasVisibleAndNotFilteredOutChildren() && modelNode.isOpened() && simulateIcon) {
            builder.appendElementStart("td", css2().Line(), "height:100%;width:18px", null);
            builder.appendImage("/cydevia/ria/images/blank.gif", null, "height:16px;width:18px", null);
            builder.appendElementEnd("td");
        } else if (simulateIcon) {
            builder.appendElementStart("td", null, "height:100%;;width:18px", null);
            builder.appendImage("/cydevia/ria/images/blank.gif", null, "height:16px;width:18px", null);
            builder.appendElementEnd("td");
        }
    }

    /**
     * The through-line variant is used when a visible next sibling exists, so the vertical line
     * continues past this row to that sibling.
     */
    @Override
    protected String getTreeIconClassName() {
        JTreeModelNode<TreeeditRowData> nextSibbling = modelNode.getNextVisibleAndNotFilteredOutSibbling();
        if (nextSibbling != null) {
            return css2().TreeIconContainerThroughLine();
        }
        return css2().TreeIconContainer();
    }

    /**
     * Delegates to updateGoThroughLineDivs, which also refreshes the description, because in tree
     * mode the description repeats the line cells.
     */
    @Override
    public void updateTreeIcon() {
        updateGoThroughLineDivs();
    }

    @Override
    public void updateGoThroughLineDivs() {
        // Description content is rebuilt after the superclass update, because its embedded line
        // cells depend on the same sibling and open state.
        super.updateGoThroughLineDivs();
        updateDescriptionContent();
    }

    @Override
    protected void renderTreeImages(final IHTMLJsBuilder builder) {
        // Renders a one-row table: ancestor line cells, the expand/collapse icon cell, then a cell
        // that draws a bottom line when the node is opened with visible children.
        builder.appendTable("0", "0", null, null);
        builder.appendHTML("<tr>");

        // render 'go through' lines
        renderGoThroughLines(builder, false);

        // create an icon to expand/collapse a tree node
        if (treeIcon == null) {
            // Created once per row and registered as a child; later renders reuse it and only
            // change its image source.
            treeIcon = new JIconAction(null, new IJSEventHandler() {

                @Override
                public void handleEvent(final Event event, final Node target) {
                    // do not handle row selection/deselection
                    JSUtil.stopEventPropagation(event);

                    // Before collapsing, only the first node of the selected set is checked; if
                    // find locates it within this node, it is deselected, then the open state is
                    // flipped.
                    if (modelNode.isOpened()) {
                        Set<JTreeModelNode<TreeeditRowData>> selectedNodes = modelNode.getModel().getSelectedNodes();
                        if (selectedNodes.size() > 0) { // if one of selected nodes is among children, deselect it
                            final JTreeModelNode<TreeeditRowData> selectedNode = selectedNodes.iterator().next();
                            JTreeModelNode<TreeeditRowData> found = modelNode.find(new JTreeModelNode.ISelector<TreeeditRowData>() {
                                @Override
                                public boolean select(final JTreeModelNode<TreeeditRowData> modelNode) {
                                    if (modelNode == selectedNode) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            if (found != null) {
                                found.select(false);
                            }
                        }
                    }

                    // expand or collapse the tree
                    modelNode.setOpen(!modelNode.isOpened());
                }
            }, css2().TreeIcon(), null, true);

            registerChild(treeIcon);
        }

        // Image URL is the table's tree image base, plus the decoration code from JTreeNode, plus
        // ".gif"; the code "L" is replaced by "L3", so that case loads base + "L3.gif".
        String treeIconUrl = treeTable.getTreeImagesUrl();
        String treeIconDecorations = JTreeNode.getTreeIconDecorations(modelNode);
        if ("L".equals(treeIconDecorations)) {
            treeIconDecorations = "L3";
        }
        treeIconUrl += treeIconDecorations;
        treeIconUrl += ".gif";
        treeIcon.setSrc(treeIconUrl);

        // The cell id is stored in the inherited treeIconContainerId field.
        treeIconContainerId = builder.appendElementStart("td", getTreeIconClassName().toString(), null, null, true, null);
        treeIcon.render(builder);
        builder.appendHTML("</td>");

        builder.appendCellStart(null, null, null, "middle", modelNode.hasVisibleAndNotFilteredOutChildren() && modelNode.isOpened() ? css2().LineBottom() : null/* class */, null);
        builder.appendHTML("</td>");

        builder.appendHTML("</tr></table>");
    }

    @Override
    protected void renderColumn(final JSTableColumnModel<TreeeditRowData> column, final IHTMLJsBuilder builder, final String customClass) {
        // Adds nothing to the superclass rendering.
        super.renderColumn(column, builder, customClass);
    }

    /**
     * True when the first column in the columns model has the id "id"; it decides the spacer width
     * and the description cell class.
     */
    private boolean isIdFirstColumn() {
        JSTableColumnsModel<TreeeditRowData> columnsModel = treeTable.getColumnsModel();
        JSTableColumnModel<TreeeditRowData> next = columnsModel.columns().iterator().next();
        if (next != null) {
            return next.getId().equals("id");
        }
        return false;
    }

    @Override
    protected void renderRowContent(final IHTMLJsBuilder builder, final TreeeditRowData data) {
        if (getRow() != null && getData() != null) {
            if (getData().getTreeedit().linkStartedAt != null) {
                getRow().getStyle().setCursor(Style.Cursor.POINTER);
            } else {
                getRow().getStyle().setCursor(Style.Cursor.AUTO);
            }
        }
        if (data == null) {
            builder.appendText(Localization.getString("definition.loading"));
            return;
        }

        firstRow = isFirstRow();

        // The cache is cleared before a new id is assigned, so getCellsContainer resolves the
        // element from this render.
        customRow = null;
        customRowId = builder.appendElementStart("div", null, null, null, true, null);

        // render table columns
        JSTableColumnsModel<TreeeditRowData> columnsModel = treeTable.getColumnsModel();
        // Collects the ids of visible columns only; renderContainers uses them to decide which
        // 'Show more' rows appear.
        List<String> columnIds = new ArrayList<String>();
        boolean first = true;
        for (JSTableColumnModel<TreeeditRowData> column : columnsModel.columns()) {
            renderColumn(column, builder, null);
            if (column.isVisible()) {
                columnIds.add(column.getId());
            }
            if (first) {
                first = false;
            }
        }
        builder.appendElementEnd("div");

        renderContainers(builder, data, columnIds);

        // Only a selected row gets a toolbar; toolbarRendered controls whether getToolbarContainer
        // looks up its element.
        if (modelNode.isSelected()) {
            builder.appendElementStart("div", css2().Controls(), null, null);
            toolbarContainer = null;
            toolbarContainerId = builder.appendElementStart("div", null, null, null, true, null);
            renderToolbar(builder);
            builder.appendElementEnd("div");
            builder.appendElementEnd("div");
            toolbarRendered = true;
        } else {
            // dispose selection toolbar section if any
            if (toolbar != null) {
                unRegisterChild(toolbar);
                toolbar = null;
                toolbarContainerId = null;
                toolbarRendered = false;
            }
        }
    }

    /**
     * Same visible-column filter as renderRowContent, recomputed on every call; it is used when
     * rendering the description text field rows.
     */
    public List<String> getColumnIds() {
        JSTableColumnsModel<TreeeditRowData> columnsModel = treeTable.getColumnsModel();
        List<String> columnIds = new ArrayList<String>();
        for (JSTableColumnModel<TreeeditRowData> column : columnsModel.columns()) {
            if (column.isVisible()) {
                columnIds.add(column.getId());
            }
        }
        return columnIds;
    }

    private void renderContainers(final IHTMLJsBuilder builder, final TreeeditRowData data, final List columnIds) {
        // Fixed-layout table with two cells. The first is a spacer whose width follows
        // getFirstColumnWidth. The second holds the description, the optional 'Show more' section
        // and the comments container.
        builder.appendTable("0" /* cellSpacing */, "0" /* cellPadding */, modelNode.isSelected() ? css2().TableSelected() : null, "table-layout:fixed;width:100%;");
        builder.appendHTML("<tr>");

        // Cache reset so idColumnWidthChanged resizes the cell from this render.
        firstContainer = null;
        firstContainerId = builder.appendElementStart("td", modelNode.isSelected() ? css2().FirstCell() : null, "width:" + getFirstColumnWidth() + "px", null, true, null);
        builder.appendImage("/cydevia/ria/images/blank.gif", null, "height:26px", null);
        builder.appendElementEnd("td");

        // The class depends on selection and on whether the first column is "id", giving one of
        // four description cell classes.
        builder.appendElementStart(
                "td", // tag
                modelNode.isSelected() ? isIdFirstColumn() ? css2().DescriptionCellIdSelected() : css2().DescriptionCellSelected() : isIdFirstColumn() ? css2().DescriptionCellId() : css2().DescriptionCell(), // class
                null, // style
                "vAlign=\"top\"" // additional
        );

        renderDescription(builder, data);

        // render 'Show more' section (when enabled)
        if (getData().showMore) {
            renderMoreSection(builder, columnIds);
        }

        // render comments element
        commentsEditorContainer = null;
        // The container is always emitted, even when hidden with display:none, so addComment can
        // fill it later without a full render; the editor is rendered inside only when the flag is
        // set and the node is selectable.
        commentsEditorContainerId = builder.appendElementStart("div", null, "padding-left:" + getDescriptionPadding(data) + "px;" + (data.showCommentsEditor ? "" : "display:none"), null, true, null);
        if (data.showCommentsEditor && modelNode.isSelectable()) {
            renderCommentsEditor(builder);
        }
        builder.appendElementEnd("div");

        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    /**
     * Section rows, in order: the auto-suspect checkbox (not in create mode), 'Add work record'
     * when the timeSpent column is visible, then the required fields rows from the row data.
     */
    private void renderMoreSection(final IHTMLJsBuilder builder, final List columnIds) {
        // build 'Show more' section fields
        builder.appendElementStart("div", null, "border-top:2px solid #e5e5e5;padding-left:" + getDescriptionPadding(getData()) + "px;", null);
        builder.appendTable("2" /* cellSpacing */, "0" /* cellPadding */, null, null);

        rendedSuspectRow(builder);

        if (columnIds.contains("timeSpent")) {
            // render 'Add work record'
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", "align=\"right\" valign=\"top\"");
            builder.appendHTML(Localization.getString("form.multiEdit.addWorkRecords") + Localization.getString("definition.colon"));
            builder.appendHTML("</td>");

            builder.appendElementStart("td", null, null, "align=\"left\"");
            getData().renderField(builder, "workRecords", this);
            builder.appendHTML("</td></tr>");
        }

        modelNode.getData().renderRequiredFieldsRows(builder, columnIds, this);
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    /**
     * Skipped in create mode. The checkbox is created once, stored on the row data with its
     * initial state from the Treeedit, and registered as a child; its read-only state is reapplied
     * on every render.
     */
    private void rendedSuspectRow(final IHTMLJsBuilder builder) {
        if (getData().isCreateMode()) {
            return;
        }

        //render suspect checkbox
        if (getData().suspectCheckBox == null) {
            getData().suspectCheckBox = new JSCheckBox("", getData().getTreeedit().isSuspectChecked(), false);
            registerChild(getData().suspectCheckBox);
        }
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", "align=\"right\"");
        builder.appendHTML(Localization.getString("administration.workItems.autoSuspect") + Localization.getString("definition.colon"));
        builder.appendHTML("</td>");

        builder.appendElementStart("td", null, null, "align=\"left\"");
        getData().suspectCheckBox.setReadOnly(getData().isReadOnly("autoSuspect"));
        getData().suspectCheckBox.render(builder);
        builder.appendHTML("</td></tr>");
    }

    /**
     * Toolbar container id and cache; toolbarRendered is set when a selected row renders the
     * toolbar and cleared when the toolbar is disposed.
     */
    private String toolbarContainerId;
    private boolean toolbarRendered;
    private DivElement toolbarContainer;

    /**
     * Looks up the element only after a toolbar was rendered; otherwise it returns the cached
     * value, which may be null.
     */
    public DivElement getToolbarContainer() {
        if (toolbarRendered && toolbarContainer == null) {
            toolbarContainer = (DivElement) Document.get().getElementById(toolbarContainerId);
        }
        return toolbarContainer;
    }

    /**
     * The description is wrapped in an id-bearing div so updateDescriptionContent can later
     * replace only its inner HTML.
     */
    private void renderDescription(final IHTMLJsBuilder builder, final TreeeditRowData data) {
        IHTMLJsBuilder builderForDescription = builder;
        descriptionContainer = null;
        descriptionContainerId = builderForDescription.appendElementStart("div", null, "width:90%;height:100%;padding-left:" + getDescriptionPadding(data) + "px;", null, true, null);
        renderDescriptionContent(builderForDescription, data);
        builderForDescription.appendElementEnd("div");

    }

    /**
     * Rebuilds the description in place; does nothing when the container cannot be found in the
     * document.
     */
    private void updateDescriptionContent() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        if (getDescriptionContainer() != null) {
            renderDescriptionContent(builder, getData());
            getDescriptionContainer().setInnerHTML(builder.toString());
        }
    }

    /**
     * In tree mode, the line cells are rendered with a simulated icon so the description lines up
     * under the tree icon. Then come the description field and rows for the other text fields of
     * the visible columns.
     */
    private void renderDescriptionContent(final IHTMLJsBuilder builder, final TreeeditRowData data) {
        // render description component
        builder.appendTable("0" /* cellSpacing */, "0" /* cellPadding */, css2().DescriptionTable(), modelNode.isSelected() ? "border-top:1px solid #D2D7DA" : null);
        builder.appendHTML("<tr>");
        if (data.getTreeedit().isTreeMode()) {
            renderGoThroughLines(builder, true);
        }

        builder.appendElementStart("td", CssFonts.css().basic(), "width:100%", null);
        data.renderField(builder, "description", this);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        data.renderTextFieldsRows(builder, getColumnIds(), this); // render other text fields

        builder.appendElementEnd("table");
    }

    /**
     * Indentation in pixels: 0 for null data or tree mode, otherwise level times 16, so level 2
     * gives 32.
     */
    private int getDescriptionPadding(final TreeeditRowData data) {
        return data == null ? 0 : (data.getTreeedit().isTreeMode() ? 0 : data.getLevel() * 16);
    }

    /**
     * With no columns, or when the first column is "title", the width is 3px for a selected row
     * and 0 otherwise; for any other first column it is that column's width.
     */
    private int getFirstColumnWidth() {
        int firstColumnWidth = 0;
        List<JSTableColumnModel<TreeeditRowData>> columns = treeTable.getColumnsModel().columns();
        JSTableColumnModel<TreeeditRowData> tableColumnModel = columns.isEmpty() ? null : columns.get(0);
        if (tableColumnModel == null || "title".equals(tableColumnModel.getId())) {
            firstColumnWidth = modelNode.isSelected() ? 3 : 0;
        } else {
            firstColumnWidth = tableColumnModel.getWidth();
        }
        return firstColumnWidth;
    }

    private String firstContainerId;
    private DivElement firstContainer;

    /**
     * Lazy lookup of the first cell by the id from the last renderContainers call.
     */
    private DivElement getFirstContainer() {
        if (firstContainer == null) {
            firstContainer = (DivElement) Document.get().getElementById(firstContainerId);
        }
        return firstContainer;
    }

    /**
     * Resizes the first cell from the current first column width, then recomputes the widths that
     * depend on it.
     */
    public void idColumnWidthChanged(final int tableWidth) {
        if (getFirstContainer() != null) {
            getFirstContainer().getStyle().setWidth(getFirstColumnWidth(), Style.Unit.PX);

            // need to do this otherwise description container will not change width
            // when id column width is changed
            rowWidthChanged(tableWidth);
        }
    }

    /**
     * Toolbar width is offsetWidth minus 20. Description and comments width is offsetWidth minus
     * first column width, minus 23 for the control icons, minus the indentation. For example, 800
     * - 100 - 23 - 32 (level 2, not tree mode) = 645px.
     */
    public void rowWidthChanged(final int offsetWidth) {
        if (getToolbarContainer() != null) {
            toolbarContainer.getStyle().setWidth(offsetWidth - 20, Style.Unit.PX);
        }

        int width = offsetWidth
                - getFirstColumnWidth() // size of first column
                - 23 // size of control panel icons
                - getDescriptionPadding(modelNode.getData());

        if (getDescriptionContainer() != null) {
            // The field is usable directly here because the getter in the condition has just
            // cached it.
            descriptionContainer.getStyle().setWidth(width, Style.Unit.PX);
        }

        if (getCommentsEditorContainer() != null) {
            commentsEditorContainer.getStyle().setWidth(width, Style.Unit.PX);
        }

    }

    /**
     * Selection state at the last re-render, so nodeSelectedChanged re-renders only on real
     * transitions.
     */
    private boolean wasSelected;

    /**
     * The toolbar is created on the first selected render; later renders only refresh whether
     * removing is enabled. The work item type name is passed when both the work item and its type
     * are present.
     */
    private void renderToolbar(final IHTMLJsBuilder builder) {
        // add tool bar
        if (toolbar == null) {
            toolbar = new TreeeditRowToolbar(this);
            registerChild(toolbar);
        } else {
            toolbar.setRemoveEnabled(isRemoveEnabled());
        }
        if (modelNode != null && modelNode.getData() != null) {
            if (modelNode.getData().getWI() != null && modelNode.getData().getWI().getType() != null) {
                toolbar.setType(modelNode.getData().getWI().getType().name);
            }
        }
        toolbar.render(builder);
    }

    /**
     * Lazy lookup of the comments container by the id from the last renderContainers call.
     */
    private Element getCommentsEditorContainer() {
        if (commentsEditorContainer == null) {
            commentsEditorContainer = Document.get().getElementById(commentsEditorContainerId);
        }
        return commentsEditorContainer;
    }

    /**
     * Placeholder shown before data exists: a 52px row with the loading text; returns the id of
     * its div.
     */
    @Override
    public String renderBlankRow(final IHTMLJsBuilder builder, final JTreeModelNode<TreeeditRowData> forModelNode) {
        String actId = builder.appendElementStart("div", css2().Row(), "height:52px", null, true, null);
        builder.appendText(Localization.getString("definition.loading"));
        builder.appendElementEnd("div");
        return actId;
    }

    @Override
    public void nodeDataChanged() {
        // Resets the height to auto before replacing the whole row content, so the new content
        // sets the height.
        final DivElement row = getRow();
        if (row != null) {
            row.getStyle().setProperty("height", "auto");
            HTMLBuilder builder = new HTMLBuilder();
            renderRowContent(builder, modelNode.getData());
            row.setInnerHTML(builder.toString());
        }
    }

    @Override
    public void nodeSelectedChanged(final boolean selected) {
        // Edit mode starts or stops on every call. After a selection, the Treeedit is told 500 ms
        // later to end waiting for the dynamic load.
        if (selected) {
            if (getData() != null) {
                getData().startEditMode();
            }
            if (getData() != null) {
                com.cydevia.reina.web.js.dom.JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        getData().getTreeedit().endWaitingForDynamicLoadStartAfterSelect();
                    }
                }, 500);
            }
        } else {
            if (getData() != null) {
                getData().stopEditMode();
            }
        }
        // The superclass notification and the re-render happen only when the state differs from
        // the last handled one, so repeated notifications of the same state do not re-render.
        if (wasSelected != selected) {
            super.nodeSelectedChanged(selected);
            forceReRendering();
            wasSelected = selected;
        }
    }

    /**
     * Fires a data change for this node on its model; nodeDataChanged rebuilds the row's HTML.
     */
    protected void forceReRendering() {
        modelNode.getModel().fireNodeDataChanged(modelNode);
    }

    /**
     * The comments editor markup comes from the row data's "comments" field.
     */
    public final void renderCommentsEditor(final IHTMLJsBuilder builder) {
        getData().renderField(builder, "comments", this);
    }

    /**
     * Only an unselected row with a row element is re-rendered on mouse out; a selected row keeps
     * its current content.
     */
    @Override
    protected void handleMouseOut() {
        super.handleMouseOut();
        // re-render unselected row
        if (modelNode != null && getData() != null) {
            if (!modelNode.isSelected() && getRow() != null) {
                forceReRendering();
            }
        }
    }

    /**
     * Same rule as handleMouseOut: only an unselected, rendered row is re-rendered on hover.
     */
    @Override
    protected void handleMouseOver() {
        super.handleMouseOver();
        // re-render unselected row
        if (modelNode != null && getData() != null) {
            if (!modelNode.isSelected() && getRow() != null) {
                forceReRendering();
            }
        }
    }

    /**
     * Creates a sibling work item (false for below) only when the Treeedit is not flat and the
     * data allows it.
     */
    public void create() {
        if (!getData().getTreeedit().isFlat() && getData().canCreateOnSameLevel()) {
            getData().getTreeedit().create(modelNode, false, null, null);
        }
    }

    /**
     * Same as create, but passes true to create below this node.
     */
    public void createBelow() {
        if (!getData().getTreeedit().isFlat() && getData().canCreateBelow()) {
            getData().getTreeedit().create(modelNode, true, null, null);
        }
    }

    public TreeeditRowData getData() {
        return modelNode.getData();
    }

    /**
     * The state lives on the row data, so it survives re-renders that rebuild the row.
     */
    public boolean commentAdded() {
        return getData().showCommentsEditor;
    }

    /**
     * Makes this row the link source on the shared Treeedit and shows its cancel button, only when
     * the data allows starting a link.
     */
    public void startLink() {
        if (getData().canStartLink()) {
            getData().getTreeedit().linkStartedAt = this;
            toolbar.setCancelLinkButtonVisibility(true);
        }
    }

    /**
     * Clears the shared link source whichever row set it, and hides this row's cancel button.
     */
    public void cancelLink() {
        getData().getTreeedit().linkStartedAt = null;
        toolbar.setCancelLinkButtonVisibility(false);
    }

    /**
     * When another row has started a link, clicking this row hides that row's cancel button and
     * finishes the link here, instead of the normal click handling. Clicking the source row itself
     * is handled normally.
     */
    @Override
    protected void handleClick() {
        if (getData() == null) {
            return;
        }
        Treeedit treeedit = getData().getTreeedit();
        TreeeditRow linkStartedAt = treeedit.linkStartedAt;
        if (linkStartedAt != null && linkStartedAt != this) {
            linkStartedAt.toolbar.setCancelLinkButtonVisibility(false);
            linkStartedAt.getData().linkFinishedAt(this);
        } else {
            super.handleClick();
        }
    }

    /**
     * Only leaf nodes are removed. A new, unmodified item is discarded without asking; a modified
     * one needs confirmation. The selection is cleared in the create-mode branch even when the
     * user declines. Existing items are removed through the Treeedit after a module-specific or a
     * general confirmation, then hidden.
     */
    public void remove() {
        if (modelNode.childrenCount() == 0) {
            if (getData().isCreateMode()) {
                if (!getData().isModified() || JSSharedUtil.confirm(Localization.getString("form.workitem.message.discardThisWI"), true)) {
                    getData().cancelNewWI();
                    modelNode.remove();
                }
                modelNode.getModel().getSelectedNodes().clear();

            } else if (getData().getTreeedit().isModuleStructure()
                    && JSSharedUtil.confirm(Localization.getString("form.workitem.message.removeWIFromModule"), true)) {//$NON-NLS-1$
                getData().getTreeedit().remove(getData().getWIUri());
                modelNode.setVisible(false);
                modelNode.getModel().getSelectedNodes().clear();

            } else if (JSSharedUtil.confirm(Localization.getString("form.multiEdit.confirmDelete"), true)) {
                getData().getTreeedit().remove(getData().getWIUri());
                modelNode.setVisible(false);
                modelNode.getModel().getSelectedNodes().clear();
            }
        }
    }

    /**
     * In a module structure, removal needs a leaf node in a module that is not derived; otherwise
     * the row data's canDelete decides.
     */
    public boolean isRemoveEnabled() {
        if (getData().getTreeedit().isModuleStructure()) {
            return modelNode.childrenCount() == 0 && !getData().getTreeedit().isModuleDerived();
        } else {
            return modelNode.getData().canDelete();
        }
    }

    /**
     * When full edit data is already loaded, full edit starts immediately. Otherwise at most one
     * request is sent, using the loadFullRequestSent flag, and none in create mode. The reply is
     * applied only if the row is still registered and selected.
     */
    public void startFullEdit() {
        if (!getData().canEdit()) {
            return;
        }
        if (getData().areDataForFullEditLoaded()) {
            getData().startFullEdit();
            forceReRendering();
            return;
        }
        if (getData().loadFullRequestSent || getData().isCreateMode()) {
            return;
        }
        getData().loadFullRequestSent = true;
        service.loadDataForFullTreeEdit(getData().getWIUri(), new RPCRegisteredCallback<IJSUIObject>() {
            @Override
            public void callback(final IJSUIObject obj) {
                if (isRegisteredWithParents() && modelNode.isSelected()) { // must still be selected and alive
                    getData().dataForFullEditLoaded(obj);
                    forceReRendering();
                }
            }
        });
    }

    /**
     * Any pending link is cancelled first, then this row becomes the shared link source and the
     * row data opens its link editing.
     */
    public void editLinks() {
        if (!getData().canEditLinks()) {
            return;
        }
        if (getData().getTreeedit().linkStartedAt != null) {
            cancelLink();
        }
        getData().getTreeedit().linkStartedAt = this;
        getData().editLinks();

    }

    /**
     * Starts a link when none is pending, otherwise cancels the pending one.
     */
    public void startOrCancelLink() {
        if (getData().getTreeedit().linkStartedAt == null) {
            startLink();
        } else {
            cancelLink();
        }

    }
}
