/*
 * Pairs a matrix query panel with a traceability matrix behind one table-and-query-panel
 * interface. Only the matrix is placed in the border-layout composite; the query panel is built
 * here and handed out through getQueryPanel. When the user searches, the panel's rows and columns
 * queries are passed to matrix.update, and the matrix's result text is copied into the shared
 * result count row. Most calls are forwarded to the panel or the matrix, and the selection and
 * instance-update hooks do nothing here.
 */
package com.cydevia.alm.tracker.web.js.internal.matrix;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrMatrix;
import com.cydevia.portal.js.navigation.NavigationControler;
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
import org.jetbrains.annotations.Nullable;

public class TrackerTrMatrixAndQP extends HTMLJsContainerWidget implements ITableAndQP, IWorkItemsQPOrTable {

    private HTMLComposite composite = new HTMLComposite();
    private QPTrMatrix queryPanel;
    private TrMatrix matrix;
    private ResultCountRow resultCountRow;

    public TrackerTrMatrixAndQP(@NotNull String tabId) {
        composite.setLayout(new JSBorderLayout(AbstractTableAndQP.css().Composite(), null));
        registerChild(composite);

        // A tab id of exactly "variantsMatrix" switches the matrix into its variants mode; any
        // other id gives the normal matrix.
        matrix = new TrMatrix(tabId.equals("variantsMatrix"));
        queryPanel = new QPTrMatrix(matrix, tabId);
        resultCountRow = new ResultCountRow();

        // The panel sends its actions to the matrix and writes result counts into the row created
        // above.
        queryPanel.setActionExecuter(matrix);
        queryPanel.setResultCountRow(resultCountRow);

        composite.addChild(matrix, new BorderLayout.Data("middle", AbstractTableAndQP.css().Css(), null));

        queryPanel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());

        // Searching on the panel runs searchCallback, which requeries the matrix.
        queryPanel.setSearchCallback(new IJSCallback() {

            @Override
            public void callBack() {
                searchCallback();
            }
        });

        matrix.setListener(new JSUIOQueryTable.Listener() {

            @Override
            public void resultChanged(String htmlText, boolean filtered) {
                // The filtered flag is not used; the count row only shows the given HTML text.
                resultCountRow.setText(htmlText);
            }

            @Override
            public void lazyRowsCreated() {
                //nothing to do
            }
        });
    }

    protected void searchCallback() {
        // Both queries are rebuilt from the panel's current state on each search.
        matrix.update(queryPanel.constructRowsQuery(), queryPanel.constructColsQuery());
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
    public void setWorkItemQParameters(PortalSiteContext context, String pageId, Map<String, String> properties) {
        // The matrix scope comes from the context and is set before the panel receives the
        // parameters; setParameters uses the same order.
        matrix.setScope(context.getScope());
        queryPanel.setWorkItemQParameters(context, pageId, properties);
    }

    @Override
    public Element getJDOM() {
        return null;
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
    public ITableSelectionModifier getTableSelectionModifier() {
        // No selection modifier, table iterator or table widget is offered; callers get null from
        // each.
        return null;
    }

    @Override
    public Map<String, String> getParameters() {
        return queryPanel.getParameters();
    }

    @Override
    public void select(Set<String> uris) {
        //not supported
    }

    @Override
    public void selectIfNothingSelected(Set<String> uris) {
        //not supported
    }

    @Override
    public void setParameters(PortalSiteContext context, String pageId, Map<String, String> properties) {
        matrix.setScope(context.getScope());
        queryPanel.setParameters(context, pageId, properties);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // A new empty map is returned on each call, and setExtednedParameters ignores its input.
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameterMap) {
        // nothing to do
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        queryPanel.setParametersChangedCallback(parametersChangedCallback);
    }

    @Override
    public void setSelectionCallback(ISelectionCallback callback) {
        matrix.setSelectionCallback(callback);
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        //not supported
    }

    @Override
    public ITableIterator getTableIterator() {
        return null;
    }

    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
        //not supported
    }

    @Override
    public void setCreateCallback(ICreateCallback createCallback) {
        queryPanel.setCreateCallback(createCallback);
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }

    @Override
    public IHTMLJsWidget getTable() {
        return null;
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        // Reports that layout switching is supported, but layoutChanged has no body, so a switch
        // changes nothing here.
        return true;
    }

    @Override
    public void layoutChanged(boolean propertyVisible) {
    }

    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext context) {
        // Forwarded to the query panel; a null context is allowed by the annotation.
        queryPanel.showResetQuery(context);
    }
}
