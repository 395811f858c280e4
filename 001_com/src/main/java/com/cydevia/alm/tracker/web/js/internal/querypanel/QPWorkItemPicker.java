/*
 * Provides a query panel for choosing work items, and passes almost all of its work to a single
 * QPBlockBubbleWI. Building queries, reading and writing parameters, reporting the selected scope,
 * resetting the query and running searches are all handled by that block, which fires the search
 * callback through a Runnable. pickerParamsToQuery turns allowed type ids and typed text into a
 * query string, and setPickerParams passes that string to the block as its URL hash filter.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPWorkItemPicker extends AbstractQueryPanel implements IWorkItemsQPOrTable {
    
    protected QPBlockBubbleWI block;
    
    /**
     * By default, saved searches are enabled.
     */
    public QPWorkItemPicker() {
        this(true);
    }
    
    protected String getHelpContextId() {
        return "trc-select_workitem";
    }

    public QPWorkItemPicker(boolean savedSearchesEnabled) {
        super(false);

        PortalSiteContext ctx = NavigationControler.getInstance().getCurrentContext();
        // Tracker mode applies when there is no current context or when its scope is not a new
        // module scope.
        boolean isTrackerMode = ctx == null || !PortalService.getPortal().isNewModuleScope(ctx.getScope());

        // The last flag is true only when saved searches are disabled and tracker mode applies.
        block = new QPBlockBubbleWI("", searchButtonMerged, new Runnable() {
            @Override
            public void run() {
                fireSearchCallback();
            }
        }, savedSearchesEnabled, !savedSearchesEnabled && isTrackerMode);
        block.setIgnoreTypeFromNavigation(savedSearchesEnabled);
        registerChild(block);
    }

    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext resetQueryContext) {
        QueryWarningButtonWithDialog.DefaultQueryData defaultQueryData = new QueryWarningButtonWithDialog.DefaultQueryData() {

            @Override
            public void setQueryParameter(@Nullable String query) {
                // Copies the current parameters, replaces the query, and applies the result
                // through setParameters2, which hands it to the block. A null query is stored as a
                // null value.
                Map<String, String> q = new LinkedHashMap<String, String>(QPWorkItemPicker.this.getParameters());
                q.put("query", query);
                QPWorkItemPicker.this.setParameters2(q);
            }

            @NotNull
            @Override
            public Scope getScope() {
                // Reads the current context without a null check, so a context must exist when
                // this is called.
                return new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
            }
        };

        block.showResetQuery(resetQueryContext, defaultQueryData);
    }

    /**
     * Key presses are ignored in this panel.
     */
    protected void handleKeyPress(Event event) {
    }
    
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, null);
        renderWISearchComponents(builder);
        renderContainerEnd(builder);
    }
    
    protected void renderWISearchComponents(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().CellFree(), null, null);
        // A fixed-layout table at full width holds the block in a single cell.
        builder.appendTable("0","0", null, "width:100%;table-layout:fixed;");
        builder.appendElementStart("tr", null,null, null);
        builder.appendElementStart("td", null , "width:100%;", null);
        block.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("td");
    }
    
    protected String getSearchButtonClass() {
        return css().CellFree();
    }


    public String constructQuery() {
        return block.constructQuery();
    }

    /**
     * The user id is ignored.
     */
    public void setUserId(String newUserId) {
    }
    
    public IScope getSelectedScope() {
        return block.getSelectedScope();
    }
    
    public void setScope(IScope newScope) {
        // The scope is kept in both the superclass and the block.
        super.setScope(newScope);
        block.setScope(newScope);
    }

    public Map<String, String> getParameters() {
        return block.getParameters();
    }

    protected void setParameters2(Map<String, String> params) {
        block.setParameters(params);
    }
    
    /**
     * Returns the same map as getParameters.
     */
    public Map<String, String> getWorkItemQParameters() {
        return block.getParameters();
    }

    public void setWorkItemQParameters(PortalSiteContext ctx, String pageType, Map<String, String> params) {
        setParameters(ctx, pageType, params);
    }
    
    @NotNull
    public String pickerParamsToQuery(@Nullable Set<String> allowedTypeIds, @Nullable String usedQuery) {
        // Returns an empty string when there is no usable query text and no type ids.
        String query = "";
        // Text that is null or only whitespace adds no id clause.
        if (usedQuery!=null && usedQuery.trim().length()>0) {
            if (Workbench.getInstance().getInitData().allowLinkingWorkItemByOutlineNumber) {
                // For example, "A-7" becomes "id:A-7 OR outlineNumber:A-7".
                query = new StringBuilder("id:").append(usedQuery).append(" OR ").append("outlineNumber").append(":").append(usedQuery).toString();
            } else {
                query = new StringBuilder("id:").append(usedQuery).toString();
            }
        }
        // For example, with types {req, task} and text "X" and no outline numbers, the result is
        // "(id:X) AND type:(req OR task)". A single type gives "type:req" without parentheses, and
        // type ids appear in the set's iteration order.
        if (allowedTypeIds != null && allowedTypeIds.size()>0) {
            if (query.length()>0) {
                query = new StringBuilder("(").append(query).append(") AND ").toString();
            }
            query = new StringBuilder(query).append("type:").toString();
            if (allowedTypeIds.size()>1) {
                query = new StringBuilder(query).append("(").toString();
            }
            boolean first = true;
            for(String typeId: allowedTypeIds) {
                if (first) {
                    first = false;
                } else {
                    query = new StringBuilder(query).append(" OR ").toString();
                }
                query = new StringBuilder(query).append(typeId).toString();
            }
            if (allowedTypeIds.size()>1) {
                query = new StringBuilder(query).append(")").toString();
            }
        }
        return query;
    }
    
    /**
     * usedQuery - matched against the work item id (and the outline number, if allowed)
     */
    public void setPickerParams(@Nullable Set<String> allowedTypeIds, @Nullable String usedQuery) {
        // The built query is passed to the block as its URL hash filter parameter.
        block.setFilterURLHashParam(pickerParamsToQuery(allowedTypeIds, usedQuery));
    }
    
}
