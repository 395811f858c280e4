/*
 * GWT RPC service, served at the relative path in the annotation. Each method takes the macro's
 * parameter map (the board search also takes the macro context) and returns the macro data as a
 * string.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@RemoteServiceRelativePath("PlanningMacroService")
public interface PlanningMacroService extends RemoteService {
    
    public @NotNull String searchPlansMacroData(@NotNull Map<String,String> params);
    
    public @NotNull String searchWorkitemsBoardMacroData(@NotNull SharedMacroContext macroContext, @NotNull Map<String,String> params);
}
