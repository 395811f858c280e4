/*
 * Produces HTML strings for two wiki macros requested by the client: a plan list and a work items
 * board. Plan list parameters go to PlansMacroDataProvider. Board properties are validated before
 * WorkItemsBoardRenderer renders them.
 */
package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.rp.widget.plan.WorkItemsBoardRenderer;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.wiki.macro.impl.DelegateMacroContext;
import com.cydevia.alm.ui.server.wiki.macro.impl.PlainMacroImpl;
import com.cydevia.alm.ui.server.wiki.plan.board.WorkItemsBoardParameters;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroService;
import com.cydevia.portal.shared.wiki.SharedMacroContext;
import com.cydevia.portal.shared.wiki.SharedMacroContextImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlanningMacroServiceImpl extends RPCServlet implements PlanningMacroService {

    @Override
    @NotNull
    public String searchPlansMacroData(@NotNull Map<String, String> parameters) {
        // The raw parameters also back the macro context, and renderPlans(true) lets the plan,
        // create-button and child-template parameters take effect.
        return new PlansMacroDataProvider(new SharedMacroContextImpl(parameters), parameters).renderPlans(true);
    }

    @Override
    @NotNull
    public String searchWorkitemsBoardMacroData(@NotNull SharedMacroContext macroContext, @NotNull Map<String, String> properties) {
        DelegateMacroContext context = new DelegateMacroContext(macroContext);
        // The properties are wrapped as a plain macro named workitems-board so the parameter
        // parser reads them as it would a macro in a page.
        WorkItemsBoardParameters parameters = new WorkItemsBoardParameters(context, new PlainMacroImpl("workitems-board", properties)); //$NON-NLS-1$
        Map<String, String> errors = parameters.validate();
        // Any validation error returns one localized generic message instead of the board, and the
        // individual errors are not reported.
        if (!errors.isEmpty()) {
            return ServerUiContext.getInstance().localization().getString("macro.workitems-board.unexpectedErrorAfterClientCallback"); //$NON-NLS-1$
        }
        return new WorkItemsBoardRenderer(parameters).getResult();
    }

}
