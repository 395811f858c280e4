/*
 * Undoable command that replaces the page parameters and updates the widgets that depend on them.
 * prepare walks the page widgets only when a refresh is requested or ids changed. Delegates whose
 * parameters report a changed id are queued together with their parameter maps, and delegates
 * whose parameters use any page parameter are queued for refresh; each queued part is marked for
 * change. execute, which depends on lists filled by prepare, gives each queued delegate its map,
 * stores the new parameters, and reruns the page script while lazily loading the refresh widgets.
 * undo and redo switch between the earlier snapshot and the new map and refresh the sidebar.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeWidgetsLazyLoader;
import com.cydevia.alm.shared.rpe.layouts.RpeWidgetsVisitor;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.widgets.RpeWidgetsSidebar;

import org.jetbrains.annotations.NotNull;

public final class RpeSetPageParametersCommand implements CommonHybridCommand<RpeEventContext> { 
    
    @NotNull
    private final RpeModel model;
    
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> oldParameters;
    
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> newParameters;
    
    /**
     * Passed to each widget parameter's pageParameterIdsChanged. An empty map skips the changed-id
     * pass.
     */
    @NotNull
    private final StrictMap<String, String> changedIds;
    
    private final boolean refreshWidgets;
    
    /**
     * Parallel to parametersForDelegates: entry i of one belongs with entry i of the other.
     */
    @NotNull
    private final StrictList<RpeWidgetElementDelegate> delegates = new StrictListImpl<RpeWidgetElementDelegate>();
    
    @NotNull
    private final StrictListImpl<StrictMap<String, RichPageParameterInternal>> parametersForDelegates = new StrictListImpl<StrictMap<String, RichPageParameterInternal>>();
    
    /**
     * Their bookmarks become the widgets that execute reloads.
     */
    @NotNull
    private final StrictListImpl<RpeWidgetElementDelegate> delegatesToRefresh = new StrictListImpl<RpeWidgetElementDelegate>();
    
    /**
     * Constructor.
     * @param context current context of RPE event.
     * @param newParameters new set of page parameters.
     * @param changedIds changed IDs.
     * @param refreshWidgets true to refresh all widgets including RPE script.
     */
    public RpeSetPageParametersCommand(@NotNull RpeModel model, @NotNull RpeEventContext context, @NotNull StrictMap<String, RichPageParameterInternal> newParameters, @NotNull StrictMap<String, String> changedIds, boolean refreshWidgets) {
        this.model = model;
        this.changedIds = changedIds;
        this.refreshWidgets = refreshWidgets;
        
        // Immutable snapshot of the parameters in place before the command, used by the visitor
        // and by undo.
        this.oldParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) context.getPageParameters().get(null).toImmutable();
        // The incoming map is passed through cloneParametersMap. Both execute and redo install the
        // result.
        this.newParameters = RichPageParameterUtil.cloneParametersMap(newParameters);
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
        // The widget walk is skipped when nothing would be collected. prepare never vetoes the
        // command, since it always returns true.
        if (this.refreshWidgets || !this.changedIds.isEmpty()) {
            transaction.getEventContext().getParts().visitWidgets(new Visitor(transaction));
        }
        return true;
    }
    
    private class Visitor implements RpeWidgetsVisitor {
        
        @NotNull
        private final CommonPrepareCommandTransaction<RpeEventContext> transaction;
        
        @NotNull
        private final RpeWidgetsSidebar widgetsSidebar;
        
        @NotNull
        private final Scope scope;

        public Visitor(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
            this.widgetsSidebar = RpeSetPageParametersCommand.this.model.getSidebarModel().getWidgetsSidebar();
            this.scope = RpeSetPageParametersCommand.this.model.getDisplayedScope();
            this.transaction = transaction;
        }
        
        @Override
        public void visit(@NotNull RpePart part, @NotNull RpeWidgetElementDelegate delegate) {
            String widgetId = delegate.getWidgetId();
            ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition = this.widgetsSidebar.getParametersDefinition(widgetId);
            // Widgets for which the widgets sidebar has no parameter definition are ignored.
            if (parametersDefinition == null) {
                return;
            }
            // Resolved against the old parameters, because the new ones are not installed until
            // execute.
            StrictMap<String, RichPageParameterInternal> widgetParameters = delegate.getParameters(parametersDefinition, this.scope, RpeSetPageParametersCommand.this.oldParameters);
            
            if (!RpeSetPageParametersCommand.this.changedIds.isEmpty()) {
                this.procesChangedIds(part, delegate, widgetParameters);
            }
            
            // Both passes run independently, so one delegate can land in both queues.
            if (RpeSetPageParametersCommand.this.refreshWidgets) {
                this.procesForRefresh(part, delegate, widgetParameters);
            }
        }
        
        private void procesChangedIds(@NotNull RpePart part, @NotNull RpeWidgetElementDelegate delegate, @NotNull StrictMap<String, RichPageParameterInternal> widgetParameters) {
            boolean usesParameterWithChangedId = false;
            // Does not stop at the first match, so pageParameterIdsChanged is called on every
            // parameter of the widget. Any single true queues the delegate once.
            for (RichPageParameterInternal parameter : widgetParameters.values()) {
                if (parameter.pageParameterIdsChanged(RpeSetPageParametersCommand.this.changedIds)) {
                    usesParameterWithChangedId = true;
                }
            }
            if (!usesParameterWithChangedId) {
                return;
            }
            this.transaction.partForChange(part);
            RpeSetPageParametersCommand.this.delegates.add(delegate);
            RpeSetPageParametersCommand.this.parametersForDelegates.add(widgetParameters);
        }

        private void procesForRefresh(@NotNull RpePart part, @NotNull RpeWidgetElementDelegate delegate, @NotNull StrictMap<String, RichPageParameterInternal> widgetParameters) {
            // Returns after the first parameter that uses a page parameter, so a delegate is
            // queued at most once per visit. A widget with no such parameter is left alone.
            for (RichPageParameterInternal parameter : widgetParameters.values()) {
                if (!parameter.usesSomePageParameter()) {
                    continue;
                }
                this.transaction.partForChange(part);
                RpeSetPageParametersCommand.this.delegatesToRefresh.add(delegate);
                return;
            }
        }
    }
   
    @Override
    public void execute(@NotNull CommonCommandTransaction<RpeEventContext> transaction) {
        RpeEventContext context = transaction.getEventContext();
        // Each delegate receives the map that was computed for it in prepare, using the shared
        // index.
        for (int i=0; i<this.delegates.size(); ++i) {
            this.delegates.get(i).setParameters(this.parametersForDelegates.get(i));
        }
        // Parameters are installed after the delegates are updated and before the page script
        // reruns.
        this.setPageParameters(context, this.newParameters);
        
        // Converts the refresh queue into bookmarks in queue order for the lazy loader.
        RpeWidgetsLazyLoader loader = new RpeWidgetsLazyLoader(this.model, this.delegatesToRefresh.toTransformed(new StrictTransformer<RpeWidgetElementDelegate, RpeWidgetBookmark>() {
            @Override
            @NotNull
            public RpeWidgetBookmark transform(@NotNull RpeWidgetElementDelegate element) {
                return element.getBookmark();
            }
        }).toImmutable());
        loader.executePageScriptAndLazyLoadWidgets(null);
    }
    
    private void setPageParameters(@NotNull RpeEventContext context, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> value) {
        context.getPageParameters().set(value);
    }

    @Override
    public void undo(@NotNull RpeEventContext context) {
        this.setPageParameters(context, this.oldParameters);
        this.refreshSidebar();
    }

    @Override
    public void redo(@NotNull RpeEventContext context) {
        this.setPageParameters(context, this.newParameters);
        this.refreshSidebar();
    }
    
    protected final void refreshSidebar() {
        this.model.getSidebarModel().getPageParametersSidebar().refresh();
    }
}
