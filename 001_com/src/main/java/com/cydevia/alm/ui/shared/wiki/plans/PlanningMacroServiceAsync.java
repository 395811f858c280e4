/*
 * Asynchronous GWT counterpart of PlanningMacroService. The methods mirror it, with the string
 * result delivered to the trailing AsyncCallback instead of being returned.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface PlanningMacroServiceAsync {
    public void searchPlansMacroData(@NotNull Map<String,String> params, @NotNull AsyncCallback<String> callback);
    
    public void searchWorkitemsBoardMacroData(@NotNull SharedMacroContext macroContext, @NotNull Map<String,String> params, @NotNull AsyncCallback<String> callback);
}
