/*
 * Applies edited widget parameters as a single undoable command, and when saved page parameters
 * are supplied it also merges them into the page parameters. prepare builds the optional
 * page-parameter command from the context's current page parameters, cloned and overlaid with the
 * saved ones, and then returns the widget-parameter command's prepare result. execute and redo run
 * the page part first and the widget part second, while undo reverses that order.
 * setPageParametersCommand stays null when no saved page parameters exist, and every phase checks
 * it before delegating.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeSetWidgetParametersCommand;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpeSetPageParametersCommand;

import org.jetbrains.annotations.NotNull;

public class RpeApplyWidgetParametersChangesCommand implements CommonHybridCommand<RpeEventContext> {
    @NotNull
    private final RpeModel model;

    @NotNull
    private final StrictMap<String, RichPageParameterInternal> savedPageParameters;

    /**
     * Forwarded unchanged to both inner commands, so the page and widget steps refresh widgets
     * alike.
     */
    private final boolean refreshWidgets;

    @NotNull
    private final RpeSetWidgetParametersCommand setWidgetParametersCommand;

    /**
     * Assigned only in prepare and only when savedPageParameters is non-empty; null means the page
     * step is skipped in execute, undo and redo.
     */
    private RpeSetPageParametersCommand setPageParametersCommand;
    
    public RpeApplyWidgetParametersChangesCommand(@NotNull RpeModel model,
                                                  @NotNull RpeWidgetElementDelegate delegate,
                                                  @NotNull StrictMap<String, RichPageParameterInternal> widgetParameters,
                                                  @NotNull StrictMap<String, RichPageParameterInternal> savedPageParameters,
                                                  boolean refreshWidgets) {
        this.model = model;
        this.savedPageParameters = savedPageParameters;
        this.refreshWidgets = refreshWidgets;
        this.setWidgetParametersCommand = new RpeSetWidgetParametersCommand(model, delegate, widgetParameters, refreshWidgets);
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
        // An empty saved map leaves the page parameters untouched, and only the widget command
        // runs.
        if (!savedPageParameters.isEmpty()) {
            RpeEventContext context = transaction.getEventContext();
    
            // The current page parameters come from the context's page parameters looked up with a
            // null key, cast through the raw ReadOnlyStrictMap type and copied into a mutable
            // StrictMapImpl.
            StrictMap<String, RichPageParameterInternal> pageParameters = new StrictMapImpl<String, RichPageParameterInternal>((ReadOnlyStrictMap) context.getPageParameters().get(null));
            pageParameters = RichPageParameterUtil.cloneParametersMap(pageParameters);
            // Saved entries replace current ones with the same id and add any new ids; for
            // example, current {a, b} plus saved {b'} gives {a, b'}.
            pageParameters.putAll(savedPageParameters);
            
            // The fourth argument is a new empty string map.
            setPageParametersCommand = new RpeSetPageParametersCommand(model, 
                                                                     context, 
                                                                     pageParameters, 
                                                                     new StrictMapImpl<String, String>(), 
                                                                     refreshWidgets);
        }
        
        // Only the widget command is prepared here, so its result alone decides whether the whole
        // command proceeds.
        return setWidgetParametersCommand.prepare(transaction);
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction<RpeEventContext> transaction) {
        if (setPageParametersCommand != null) {
            setPageParametersCommand.execute(transaction);
        }
        
        setWidgetParametersCommand.execute(transaction);
    }

    @Override
    public void undo(@NotNull RpeEventContext context) {
        // Undo runs in reverse of execute: the widget parameters are undone before the page
        // parameters they were applied on top of.
        setWidgetParametersCommand.undo(context);

        if (setPageParametersCommand != null) {
            setPageParametersCommand.undo(context);
        }
    }

    @Override
    public void redo(@NotNull RpeEventContext context) {
        if (setPageParametersCommand != null) {
            setPageParametersCommand.redo(context);
        }
        
        setWidgetParametersCommand.redo(context);
    }
}
