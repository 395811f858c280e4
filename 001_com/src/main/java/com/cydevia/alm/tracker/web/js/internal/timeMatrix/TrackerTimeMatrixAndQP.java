/*
 * Combines a time-matrix view with a query panel so that a host which drives a table plus a query
 * panel can use it. The constructor puts the matrix in the middle region of a border-layout
 * composite. It also links the query panel to the matrix and to a result-count row, and wires two
 * listeners: a search in the panel runs searchCallback, and each result change in the matrix
 * rewrites the count row's text. Parameter reads and writes go to the query panel, but writes
 * first hand the context scope to the matrix. Unsaved-change checks go to the matrix. Selection,
 * deletion, update and layout notifications are ignored, and the table, iterator and
 * selection-modifier lookups return null.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTimeMatrix;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TrackerTimeMatrixAndQP extends HTMLJsContainerWidget implements ITableAndQP, IWorkItemsQPOrTable {

    /**
     * Holds the border layout. It is registered as this container's child and is the only thing
     * render draws.
     */
    private HTMLComposite composite = new HTMLComposite();

    private QPTimeMatrix queryPanel;
    private TimeMatrix matrix;
    private ResultCountRow resultCountRow;

    public TrackerTimeMatrixAndQP() {
        // The layout is set before any child is added, so the matrix below is placed by the border
        // layout.
        composite.setLayout(new JSBorderLayout(AbstractTableAndQP.css().Composite(), null));
        registerChild(composite);
        matrix = new TimeMatrix();
        // The panel is built around the matrix instance, so both work on the same matrix.
        queryPanel = new QPTimeMatrix(matrix);
        resultCountRow = new ResultCountRow();
        queryPanel.setResultCountRow(resultCountRow);

        // Only the matrix is placed in the composite. The query panel is not a child here; the
        // host gets it through getQueryPanel.
        composite.addChild(matrix, new BorderLayout.Data("middle", AbstractTableAndQP.css().Css(), null));

        // Each search started from the panel goes through searchCallback, which subclasses may
        // override.
        queryPanel.setSearchCallback(new IJSCallback() {
            @Override
            public void callBack() {
                searchCallback();
            }
        });
        // The matrix reports each result as HTML, and it is copied into the count row that the
        // panel also holds. The first flag is ignored.
        matrix.setListener(new JSUIOQueryTable.Listener() {
            @Override
            public void resultChanged(String htmlText, boolean first) {
                resultCountRow.setText(htmlText);
            }

            @Override
            public void lazyRowsCreated() {
                // Do nothing
            }
        });
    }

    /**
     * The date range is pushed into the matrix first. Then update gets the query built by the
     * panel and the two work-record filter flags, all read from the panel at the moment of the
     * search.
     */
    protected void searchCallback() {
        matrix.setDateRange(queryPanel.getDateRange());
        matrix.update(queryPanel.constructQuery(), queryPanel.showOnlyItemsWithWorkRecords(), queryPanel
                .showOnlyMyWorkRecords());
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return queryPanel.getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // The context must not be null, because its scope is read directly. The matrix gets the
        // scope before the panel receives the new parameters.
        matrix.setScope(context.getScope());
        queryPanel.setWorkItemQParameters(context, projectId, paramMap);
    }

    @Override
    public boolean checkDiscardChanges() {
        return matrix.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return matrix.areThereUnsavedChanges();
    }

    @Override
    public Map<String, String> getParameters() {
        return queryPanel.getParameters();
    }

    @Override
    public void select(Set<String> uris) {
        // nothing happens
    }

    @Override
    public void selectIfNothingSelected(Set<String> uris) {
        // nothing happens
    }

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // Same order as setWorkItemQParameters: scope to the matrix first, then parameters to the
        // panel.
        matrix.setScope(context.getScope());
        queryPanel.setParameters(context, projectId, paramMap);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Extended parameters are not stored, so each call returns a new, empty, insertion-ordered
        // map.
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        // The extended parameters are used only to work out a property context, which decides
        // whether the panel shows its reset-query control.
        queryPanel.showResetQuery(QPBlockBubbleWI.getPropertyContex(extendedParameters));
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        queryPanel.setParametersChangedCallback(parametersChangedCallback);
    }

    @Override
    public ITableIterator getTableIterator() {
        // No table iterator exists for the matrix, so callers get null.
        return null;
    }

    @Override
    public ITableSelectionModifier getTableSelectionModifier() {
        return null;
    }

    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
        // nothing happens
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        // nothing happens
    }

    @Override
    public void setCreateCallback(ICreateCallback createCallback) {
        queryPanel.setCreateCallback(createCallback);
    }

    @Override
    public void setSelectionCallback(ISelectionCallback selectionCallback) {
        matrix.setSelectionCallback(selectionCallback);
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }

    @Override
    public IHTMLJsWidget getTable() {
        // The matrix is not exposed as a table, so this returns null even though the matrix is
        // rendered.
        return null;
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        // Switching is reported as supported, yet layoutChanged below does nothing with the new
        // layout.
        return true;
    }

    @Override
    public void layoutChanged(boolean oneTable) {
        // nothing
    }

}
