/*
 * Popup dialog that lists and edits the links between a row work item and a column work item of a
 * matrix. setData stores both items and renders a header. It also loads their mutual links into a
 * list editor model. Model listeners keep the two items' link lists in step with edits and call
 * the refresh callback on each data change. setData and setRefreshCallback must run before the
 * user edits, because the listeners dereference rowData, colData and refreshCallback without null
 * checks. setCellHTML fills a cell in the header by element id.
 */
package com.cydevia.alm.tracker.web.js.internal.matrix;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTrMatrixWorkItem;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class TrMatrixDetailsDialog extends HTMLJsContainerWidget {

    private JSPopupWindow popupWindow = new JSPopupWindow(Localization.getString("dialog.matrixInfo.linkDetails"));
    private HTMLComposite composite;
    private HTMLContainer topContainer;
    private TrMatrixDetailsEditor editor;
    /**
     * Id that renderTop returns for the header cell. setCellHTML uses it to find that cell in the
     * document.
     */
    private String cellHTMLContainerId;
    /**
     * Cached header cell element. It is reset on each renderTop because the header HTML is
     * replaced.
     */
    private TableCellElement cellHTMLContainer;
    private JSListEditorModel model;
    /**
     * Last HTML given to setCellHTML. renderTop writes it back into the new cell.
     */
    private String cellHTML;
    private IJSCallback refreshCallback;
    private JSTrMatrixWorkItem rowData;
    private JSTrMatrixWorkItem colData;

    protected interface CssBundle extends ClientBundle {
        @Source("TrMatrixDetailsDialog.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String Cell();
    }

    /**
     * Bundle created and injected lazily on the first css() call, then shared by all instances.
     */
    private static CssBundle CSSB;

    static public final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public TrMatrixDetailsDialog() {
        popupWindow.setWidth(750);
        popupWindow.setHeight(300);
        registerChild(popupWindow);
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        topContainer = new HTMLContainer();
        composite.addChild(topContainer, new BorderLayout.Data("top"));
        editor = new TrMatrixDetailsEditor();

        model = (JSListEditorModel) editor.createModel(new ArrayList(), "", null, false, true, true, false);

        // Every data change in the model triggers the caller's refresh.
        model.addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                refreshCallback.callBack();
            }
        });
        model.addListListener(new JSListEditorModel.ListListener() {

            @Override
            public void elementAdded(IJSListItem element) {
            }

            @Override
            public void elementChanged(IJSListItem element) {
                elementChanged2((JSLinkedWorkItem) element);
            }

            @Override
            public void elementRemoved(IJSListItem element) {
                elementRemoved2((JSLinkedWorkItem) element);
            }
        });
        editor.setEditOnDemand(true);
        composite.addChild(editor, new BorderLayout.Data("middle"));
        popupWindow.setContent(composite);
    }

    /**
     * Moves a changed link to the item it belongs to. If the link targets colData's URI, the link
     * is removed from colData and added to rowData once. For row A and column B, a link pointing
     * at B ends up only in A's list. Otherwise the link moves the other way. A link with a null
     * target or null role is removed from both items.
     */
    private void elementChanged2(JSLinkedWorkItem element) {
        String uri = element.workitemURI;
        if (uri != null && element.role != null) {
            if (uri.equals(colData.getUri())) {
                colData.removeLinkedWI(element);
                if (!rowData.containsLinkedWI(element)) {
                    rowData.addLinkedWI(element);
                }
            } else {
                rowData.removeLinkedWI(element);
                if (!colData.containsLinkedWI(element)) {
                    colData.addLinkedWI(element);
                }
            }
        } else {
            colData.removeLinkedWI(element);
            rowData.removeLinkedWI(element);
        }
    }

    /**
     * A removed link that targets the column item is taken from the row item; otherwise it is
     * taken from the column item.
     */
    private void elementRemoved2(JSLinkedWorkItem element) {
        if (element.workitemURI.equals(colData.getUri())) {
            rowData.removeLinkedWI(element);
        } else {
            colData.removeLinkedWI(element);
        }
    }

    public void setRefreshCallback(IJSCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    /**
     * Loads rowData's links filtered against colData. When the two items differ, colData's links
     * filtered against rowData are added too. When both have the same URI the link is a cycle:
     * only the row's links are listed and adding is disabled.
     */
    public void setData(JSTrMatrixWorkItem rowData, JSTrMatrixWorkItem colData) {
        this.rowData = rowData;
        this.colData = colData;
        editor.setData(rowData, colData);
        renderTop(rowData, colData);
        List<IJSListItem> links = new ArrayList();
        links.addAll(rowData.filterLinks(colData));
        boolean cycleLink = rowData.getUri().equals(colData.getUri());
        if (!cycleLink) {
            links.addAll(colData.filterLinks(rowData));
        }
        model.setCanAdd(!cycleLink);
        model.setData(links);
        // Called after setData so that the model's remembered state is the freshly loaded list.
        model.rememberState();
    }

    /**
     * Builds a two-row table. The first row holds the column item in a cell spanning two columns.
     * The second row holds the id-tagged cell for setCellHTML, followed by the row item.
     */
    private void renderTop(JSTrMatrixWorkItem rowData, JSTrMatrixWorkItem colData) {

        IHTMLJsBuilder builder = new HTMLBuilder();

        builder.appendTable("0", "0", CssFonts.css().basic(), null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, null, null, null);
        colData.idTitleIconRenderer(builder).withLink(false).noWrap(true).render();
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementStart("tr", null, null, null);
        // Forces setCellHTML to look the cell up again, since the old element is discarded when
        // the header is re-rendered.
        cellHTMLContainer = null;
        cellHTMLContainerId = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        if (cellHTML != null) {
            builder.appendHTML(cellHTML);
        }
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, null, null);
        rowData.idTitleIconRenderer(builder).withLink(false).noWrap(true).render();
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");

        topContainer.setHTMLContent(builder.toString());
    }

    public void show() {
        popupWindow.show();
    }

    public void close() {
        popupWindow.close();
    }

    /**
     * Content is shown through the popup window registered in the constructor, not through this
     * widget's own markup.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {

    }

    @Override
    public Element getJDOM() {
        return null;
    }

    /**
     * Stores the HTML, then finds the header cell by id on the first call after a render. If the
     * cell is not in the document yet, the HTML is only stored, and renderTop writes it in later.
     */
    protected void setCellHTML(String html) {
        cellHTML = html;
        if (cellHTMLContainer == null) {
            cellHTMLContainer = (TableCellElement) Document.get().getElementById(cellHTMLContainerId);
        }
        if (cellHTMLContainer != null) {
            cellHTMLContainer.setInnerHTML(html);
        }
    }

}
