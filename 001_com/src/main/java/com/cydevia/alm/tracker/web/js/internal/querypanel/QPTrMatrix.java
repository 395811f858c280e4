/*
 * Builds the query panel for a traceability matrix from two QPTrMatrixRow selectors, one for
 * matrix rows and one for columns, laid out on a two-line toolbar. Each selector builds its own
 * TrMatrixQuery. constructRowsQuery and constructColsQuery then narrow it by type: feature and
 * variant for a variant matrix, pagePath otherwise. URL parameters from both sides are merged into
 * one map, and incoming work item parameters get a col_ prefix for the column side. Scope, user id
 * and parameter changes go to both selectors, and unsaved-change checks are handed to the
 * TrMatrix.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.js.internal.matrix.TrMatrix;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPTrMatrix extends QPTrackerTable implements IWorkItemsQPOrTable {

    /**
     * Matrix this panel serves; it decides variant mode and answers the unsaved-change checks.
     */
    private TrMatrix trMatrix;
    /**
     * Selector for the matrix rows on the first toolbar line; cols is the selector for columns on
     * the second line.
     */
    private QPTrMatrixRow rows;
    private QPTrMatrixRow cols;
    
    public QPTrMatrix(TrMatrix trMatrix, String tabId) {
        super(tabId, true, true);
        this.trMatrix = trMatrix;
        // Both selectors exist before they are cross-linked, so each can hold a reference to the
        // other; the false and true flags mark the row and the column selector.
        rows = new QPTrMatrixRow(false, trMatrix.isForVariants());
        registerChild(rows);
        cols = new QPTrMatrixRow(true, trMatrix.isForVariants());
        registerChild(cols);
        rows.setOtherRow(cols);
        cols.setOtherRow(rows);
    }

    @Override
    protected String getHelpContextId() {
        return "tr_matrix"; //$NON-NLS-1$
    }


    @Override
    public void render(IHTMLJsBuilder b) {

        // The rows selector, search button, result row, actions, tracker switch and multi-action
        // button fill the first line. renderContainerNewRow then starts the second line, which
        // holds only the column selector, so the cells must be emitted in this order.
        renderContainerStart(b, JSToolbar.css().CssTwoLine());

        // Shared by the rows cell and the columns cell so both selectors span the same width.
        String firstCellStyle = "width:100%"; //$NON-NLS-1$
        
        // FIRST LINE
        b.appendElementStart("td", css().Cell(), firstCellStyle, null); //$NON-NLS-1$
        rows.render(b);
        b.appendElementEnd("td"); //$NON-NLS-1$
        renderSearchButton(b);
        renderResultRow(b);
        b.appendElementStart("td", css().Cell(), null, null, true, null); //$NON-NLS-1$
        actionsButton.render(b);
        b.appendElementEnd("td"); //$NON-NLS-1$
        
        
        renderTrackerSwitch(b);
        renderMultiActionButton(b);
        renderContainerNewRow(b);
        
        // SECOND LINE
        b.appendElementStart("td", css().Cell(), firstCellStyle, ""); //$NON-NLS-1$ //$NON-NLS-2$
        cols.render(b);
        b.appendElementEnd("td"); //$NON-NLS-1$
        renderContainerEnd(b);        
    }
    
    @Override
    protected boolean supportTableCustomization() {
        return false;
    }

    @Override
    public void setUserId(String id) {
        rows.setUserId(id);
        cols.setUserId(id);
    }
    
    @Override
    public void setScope(IScope newScope) {
        // The base panel keeps the scope that constructRowsQuery and constructColsQuery pass on;
        // both selectors get it as well.
        super.setScope(newScope);
        rows.setScope(newScope);
        cols.setScope(newScope);
    }


    /**
     * Only work item queries are narrowed by pagePath; a revision query, where revisions is true,
     * is left unchanged.
     */
    private void addTypeToQuery(TrMatrixQuery q) {
        if (!q.revisions) {
            q.query = addTypeToQuery(q.query, pagePath);
        }
    }
    
    /**
     * Appends the type clause with AND, or uses it alone when the query is null or empty; for
     * example "status:open" with type X becomes "status:open AND type:X".
     */
    private void addTypeToQuery(@NotNull TrMatrixQuery q, @NotNull String type) {
         String typeQuery = "type:"+type; //$NON-NLS-1$

         String rootQuery = q.query;
         
         if (rootQuery != null && rootQuery.length() > 0) {
             q.query = rootQuery + " AND " + typeQuery; //$NON-NLS-1$
         } else {
             q.query = typeQuery;
         }
    }

    
    /**
     * Rows of a variant matrix are limited to the FEATURE type; otherwise pagePath is used, unless
     * the query is for revisions.
     */
    public TrMatrixQuery constructRowsQuery() {
        TrMatrixQuery q = rows.constructQuery(scope);
        if (trMatrix.isForVariants()) {
            addTypeToQuery(q, VariantConstants.FEATURE);
        } else {
            addTypeToQuery(q);
        }
        return q;
    }
    
    /**
     * Same as constructRowsQuery, but variant columns are limited to the VARIANT type.
     */
    public TrMatrixQuery constructColsQuery() {
        TrMatrixQuery q = cols.constructQuery(scope);
        if (trMatrix.isForVariants()) {
            addTypeToQuery(q, VariantConstants.VARIANT);
        } else {
            addTypeToQuery(q);
        }
        return q;
    }

    @Override
    public Map<String, String> getParameters() {
        // The rows map is the result and the column entries are added into it, so a column key
        // equal to a row key overwrites the row value.
        Map<String, String> result = rows.getParameters();
        Map<? extends String, ? extends String> colParameters = cols.getParameters();
        if (colParameters != null) {
            result.putAll(cols.getParameters());
        }
        return result;
    }

    @Override
    protected void setParameters2(Map<String, String> parameters) {
        rows.setParameters(parameters);
        cols.setParameters(parameters);
    }

    @Override
    public void fireSearchCallback() {
        super.fireSearchCallback();
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        // When both sides are work item blocks the rows block wins; null means neither side holds
        // a work item query.
        if (rows.getCurrentBlock() instanceof QPTrMatrixBlockWI) {
            QPTrMatrixBlockWI block = (QPTrMatrixBlockWI)rows.getCurrentBlock();
            return block.getParameters();
        } else if (cols.getCurrentBlock() instanceof QPTrMatrixBlockWI) {
            QPTrMatrixBlockWI block = (QPTrMatrixBlockWI)cols.getCurrentBlock();
            return block.getParameters();
        } else {
            return null;
        }
    }

    @Override
    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext context) {

        // Handler given to both blocks: when a default query is applied, it is written to both the
        // query and col_query keys, so rows and columns get the same query, and a new search runs.
        QueryWarningButtonWithDialog.DefaultQueryData defaultQueryRows =
                new QueryWarningButtonWithDialog.DefaultQueryData() {
            @Override
            @NotNull
            public Scope getScope() {
                return new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
            }

            @Override
            public void setQueryParameter(@Nullable String query) {
                Map<String, String> parameters = new LinkedHashMap<String, String>(QPTrMatrix.this.getParameters());
                parameters.put("query", query); //$NON-NLS-1$
                parameters.put("col_query", query);//$NON-NLS-1$
        
                // Replacement handler whose setQueryParameter does nothing; it is installed on
                // both blocks with a null context before the new parameters are applied.
                final QueryWarningButtonWithDialog.DefaultQueryData defaultQueryCols =
                        new QueryWarningButtonWithDialog.DefaultQueryData() {
                    @Override
                    public void setQueryParameter(@Nullable String query) {
                    }
        
                    @Override
                    @NotNull
                    public Scope getScope() {
                        return new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
                    }
                };
        
                setupResetQuery(defaultQueryCols, rows.getCurrentBlock(), null);
                setupResetQuery(defaultQueryCols, cols.getCurrentBlock(), null);
        
                // Parameters are applied only after the handlers are swapped, and
                // fireSearchCallback runs last so the search sees the new query.
                setParameters2(parameters);
                fireSearchCallback();
            }
        };
        
        setupResetQuery(defaultQueryRows, rows.getCurrentBlock(), context);
        setupResetQuery(defaultQueryRows, cols.getCurrentBlock(), context);
    }

    /**
     * Only work item blocks support the reset prompt; a revision block is skipped without effect.
     */
    private void setupResetQuery(@NotNull QueryWarningButtonWithDialog.DefaultQueryData defaultQuery,
            @NotNull QPTrMatrixBlock qpblock,
            @Nullable QPBlockBubbleWI.ResetQueryContext context) {
        if (qpblock instanceof QPTrMatrixBlockWI) {
            QPTrMatrixBlockWI block = (QPTrMatrixBlockWI)qpblock;
            block.showResetQuery(context, defaultQuery);
        }
    }

    @Override
    protected String getSearchButtonClass() {
        return css().Cell();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String subPath, Map<String, String> params) {

        // The old project and parameters are captured before anything changes, so the search can
        // be skipped when nothing differs afterwards.
        String oldProjectId = getProjectId();
        String newProjectId = context.getScope().getProjectId();
        setScope(context.getScope());
        
        Map<String, String> oldParams = getParameters();
        
        if (rows.getCurrentBlock() instanceof QPTrMatrixBlockWI) {
            // work item query on the left: parameters are used as they are
            QPTrMatrixBlockWI block = (QPTrMatrixBlockWI)rows.getCurrentBlock();
            block.setParameters(params);
        }
        if (cols.getCurrentBlock() instanceof QPTrMatrixBlockWI) {
            // work item query on the right: parameter keys get the column prefix
            QPTrMatrixBlockWI block = (QPTrMatrixBlockWI)cols.getCurrentBlock();
            // Example: {query: a} from the caller reaches the column block as {col_query: a}.
            block.setParameters(getParamCopyWithPrefix(params));
        }
        
        Map<String, String> newParams = getParameters();
        
        // A search runs on the first call, or when the merged parameters or the project id
        // changed; firstTime is cleared so later identical calls run no search.
        if (firstTime || !newParams.equals(oldParams) || !JSSharedUtil.areEqual(oldProjectId, newProjectId)) {
            firstTime = false;
            fireSearchCallback();
        }
    }

    /**
     * Returns null for null input, so the column block then receives null.
     */
    private Map<String, String> getParamCopyWithPrefix(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        for (String key:params.keySet()) {
            result.put("col_"+key, params.get(key));
        }
        return result;
    }
    
    @Override
    public boolean checkDiscardChanges() {
        return trMatrix.checkDiscardChanges();
    }
    
    @Override
    public boolean areThereUnsavedChanges() {
        return trMatrix.areThereUnsavedChanges();
    }
    
    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }
    
    @Override
    protected void updateActionsMenu() {
        // Variant matrices get a reduced menu with only export, when it exists and is allowed, and
        // print; other matrices keep the base menu.
        if (!trMatrix.isForVariants()) {
            super.updateActionsMenu();
        } else {
            List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
            if (exportItem != null && showExportAction()) {
                items.add(exportItem);
            }
            if (showPrint) {
                items.add(printItem);
            }
            actionsButton.setItems(items);
        }
    }
}
