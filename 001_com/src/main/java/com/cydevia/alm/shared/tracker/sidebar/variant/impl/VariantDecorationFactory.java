/*
 * Builds the sidebar decoration for a work item URI in the variant panel: a color plus include,
 * exclude and problem actions. These come from the item's current link type, the implicit and
 * auto-selected feature sets, and its problems. While the item's link data is unknown,
 * getDecoration returns null and asks the VariantDataLoader to load it; the model then fires a
 * decoration change so the sidebar can ask again. Clicks on include or exclude go to the panel
 * callback. When the user lacks rights or the model is read-only, actions are disabled, get a
 * not-allowed tooltip and a nohover class.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems.ProblemType;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantDecorationFactory {
    /**
     * CSS class tokens combined into each action's class name; on or off marks whether the action
     * matches the current link type.
     */
    private static final String VARIANT_ACTION= "cydevia-Approvals-action"; //$NON-NLS-1$
    private static final String ON= "on"; //$NON-NLS-1$
    private static final String OFF= "off"; //$NON-NLS-1$
    private static final String INCLUDE= "approve"; //$NON-NLS-1$
    private static final String EXCLUDE= "disapprove"; //$NON-NLS-1$
    private static final String VARIANT_IMPLICIT= "cydevia-variants-implicit";
    private static final String NOHOVER= "nohover"; //$NON-NLS-1$
    
    @NotNull
    private VariantModel variantModel;
    @NotNull
    private VariantPanelWidget.VariantPanelWidgetCallback panelCallback;
    /**
     * Assigned from the model each time a decoration is built; the action helpers read
     * localization from it, so they rely on createDecoration having set it first.
     */
    private UiContext context;
    /**
     * False forces every action into the disabled, read-only form, whatever the model says.
     */
    private boolean canUseVariantManagement;
    
    public VariantDecorationFactory(@NotNull VariantModel variantModel, @NotNull VariantPanelWidget.VariantPanelWidgetCallback panelCallback, boolean canUseVariantManagement) {
        this.variantModel= variantModel;
        this.panelCallback= panelCallback;
        this.canUseVariantManagement= canUseVariantManagement;
    }

    /**
     * Returns null both for URIs that cannot be decorated and while data is pending. For example,
     * an unloaded URI with a known variant reference starts a load and yields null now, then a
     * decoration after the change event.
     */
    public Decoration getDecoration(@NotNull final String uri) {
        if (isInitialized() && canBeDecorated(uri)) {
            final VariantDetails details= variantModel.getDetails();
            final WorkItemReference ref= variantModel.getVariantReference();
            // Loaded means present in the server-loaded data, not merely edited.
            boolean loaded= details != null 
                      ? details.isLoaded(uri) 
                      : false;
            // Both the link data and the problems model are needed; otherwise the decoration is
            // deferred.
            if (loaded && variantModel.getProblemsModel() != null) {
                return createDecoration(uri, details.getCurrentVariantLinkType(uri), variantModel.getProblemsModel().getProblemsByFeature(uri));
            } else {
                if (ref != null) {
                    decorateAfterLoading(ref, uri);
                }
                return null;
            }
        }
        return null;
    }

    private boolean isInitialized() {
        if (variantModel.getDetails() != null) { 
            return true;
        }
        return false;
    }

    private boolean canBeDecorated(String uri) {
        // URIs that JSWorkItem reports as temporary get no decoration.
        return !JSWorkItem.isTemporary(uri); 
    }
    
    private void decorateAfterLoading(@NotNull WorkItemReference variant, @NotNull final String uri) {
        VariantDataLoader dataLoader = variantModel.getDataLoader();
        if (dataLoader != null) {
            // full=false keeps already-known entries; includeAllVisible=true passes the
            // visible-URI option to the loader.
            dataLoader.load(variant, uri, false, true, new ICallback<Set<String>>() {
                @Override
                public void callback(Set<String> loadedUris) {
                    // A URI the server did not return, such as one that is not a feature, causes
                    // no redraw.
                    if (loadedUris != null && loadedUris.contains(uri)) {
                        variantModel.fireDecorationChanged(Collections.singleton(uri));
                    }
                }
            });
        }
    }
    
    @NotNull
    private Decoration createDecoration(@NotNull String uri, @NotNull VariantLinkType linkType, @NotNull ReadOnlyStrictList<VariantProblem> problems) {
        this.context= variantModel.getUiContext();
        return createLinkTypeDecoration(uri, linkType, problems); 
    }
    
    @NotNull
    private Decoration createLinkTypeDecoration(final String uri, @NotNull VariantLinkType linkType, @NotNull ReadOnlyStrictList<VariantProblem> problems) {
        final BaseDecoration decoration= new BaseDecoration(); 
        // Keeps the text after the last '}' and cuts it at the first '%', e.g. "p}X-1%r" gives
        // "X-1"; the implicit and auto feature sets are matched against this short form.
        String uriName= uri.substring(uri.lastIndexOf("}") + 1);
        if (uriName.contains("%")) {
            uriName= uriName.substring(0, uriName.indexOf("%"));
        }
        final StrictCollection<String> implicitFeatures= variantModel.getImplicitFeatures();
        final StrictCollection<String> autoFeatures= variantModel.getAutoFeatures();
        final boolean implicitlySelected= implicitFeatures != null ? implicitFeatures.contains(uriName) : false;
        final boolean autoSelected= (autoFeatures != null) ? autoFeatures.contains(uriName) : false;
        // Implicit or auto selection recolors only an item with no explicit link, using the same
        // green as INCLUDED; an explicit include or exclude keeps its own color.
        if ((implicitlySelected || autoSelected) && linkType == VariantLinkType.NONE) {
            decoration.setColor("#48a74c");
        } else {
            decoration.setColor(linkType.getColor());
        }
        
        // Auto-selected items are passed as implicitly selected, so both get the implicit include
        // style.
        addIncludeAction(decoration, linkType, uri, implicitlySelected || autoSelected);
        addExcludeAction(decoration, linkType, uri);
        addProblemIcon(decoration, problems);

        return decoration;
    }

    private void addIncludeAction(@NotNull BaseDecoration decoration, @NotNull VariantLinkType linkType, @NotNull final String uri,
        final boolean implicitlySelected) {
        final BaseAction includeAction= decoration.addAction()
                                                  .setId("include"); 
        String className= null;
        // The implicit style applies unless the item is already explicitly included; otherwise the
        // class is e.g. "cydevia-Approvals-action on approve" for INCLUDED and "... off approve"
        // for the other link types.
        if (implicitlySelected && (linkType != VariantLinkType.INCLUDED)) {
            className= VARIANT_IMPLICIT;
            includeAction.setTooltip(context.localization().getString("variants.sidebar.action.include.tooltip"));
        } else {
            className= new StringBuilder(VARIANT_ACTION)
                           .append(" ") 
                           .append(linkType == VariantLinkType.INCLUDED ? ON : OFF)
                           .append(" ") 
                           .append(INCLUDE) 
                           .toString();
            includeAction.setTooltip(context.localization().getString("variants.sidebar.action.include.tooltip"));
        }
        
        if (!isReadOnly()) {
            includeAction.setClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    panelCallback.include(Collections.singleton(uri));
                }
            });
        } else {
            setDisabledAction(includeAction);
            // Read-only mode appends nohover to whichever class was chosen, e.g.
            // "cydevia-variants-implicit nohover".
            className= new StringBuilder(className)
                           .append(" ")
                           .append(NOHOVER)
                           .toString();
        }
        includeAction.setClassName(className);
    }

    private void addExcludeAction(@NotNull BaseDecoration decoration, @NotNull VariantLinkType linkType, @NotNull final String uri) {
        final BaseAction excludeAction= decoration.addAction()
                                                  .setId("exclude");
        String className= 
                new StringBuilder(VARIANT_ACTION)
                   .append(" ")
                   .append(linkType == VariantLinkType.EXCLUDED ? ON : OFF)
                   .append(" ")
                   .append(EXCLUDE)
                   .toString();
        excludeAction.setClassName(className);
        excludeAction.setTooltip(context.localization().getString("variants.sidebar.action.exclude.tooltip"));
        
        if (!isReadOnly()) {
            excludeAction.setClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    panelCallback.exclude(Collections.singleton(uri));
                }
            });
        } else {
            setDisabledAction(excludeAction);
            className= new StringBuilder(className)
                           .append(" ")
                           .append(NOHOVER)
                           .toString();
        }
        // Set again so that the nohover suffix, when added, reaches the action.
        excludeAction.setClassName(className);
    }

    private boolean isReadOnly() {
        // Read-only if the user may not use variant management or the model reports read-only.
        if (!canUseVariantManagement || variantModel.isReadOnly()) {
            return true;
        } else {
            return false;
        }
    }

    private void setDisabledAction(@NotNull BaseAction action) {
        action.setDisabled(true);
        // Replaces the tooltip set earlier with the not-allowed message.
        action.setTooltip(context.localization().getString("variants.sidebar.notAllowed"));
    }

    private void addProblemIcon(@NotNull BaseDecoration decoration, @NotNull ReadOnlyStrictList<VariantProblem> problems) {
        // The problem action is added even without problems; it then has no class and no tooltip.
        BaseAction problemAction= decoration.addAction()
                                             .setId("problem");
        if (!problems.isEmpty()) {
            UiContext uiContext= variantModel.getUiContext();
            if (uiContext != null) {
                StringBuilder tooltip= new StringBuilder();
                // One tooltip line per problem, each formatted by the ProblemType of its severity.
                for (VariantProblem problem : problems) {
                    tooltip.append(ProblemType.fromSeverity(problem.getSeverity()).getProblemTooltip(uiContext.localization(), problem.getMessage()));
                    tooltip.append("\n");
                }
                problemAction.setTooltip(tooltip.toString()); 
            }
            // The icon style comes from the first problem's severity only, so list order decides
            // which severity is shown; it is set even when no UI context is available for the
            // tooltip.
            problemAction.setClassName(ProblemType.fromSeverity(problems.get(0).getSeverity()).decoratorStyle);
        }
    }

}
