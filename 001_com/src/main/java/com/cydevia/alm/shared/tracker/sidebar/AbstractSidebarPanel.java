/*
 * Base for sidebar panels that supplies decoration listener fan-out, a discard-changes
 * confirmation guard, a parameters-changed callback, and default bodies for several parameter and
 * instance methods of SidebarPanel. Subclasses provide areThereUnsavedChanges and
 * clearUnsavedChanges and set context, which checkDiscardChanges reads. A null URI set passed to
 * listeners means every decoration changed.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSidebarPanel implements SidebarPanel {
    
    protected UiContext context;
    protected SidebarCallback callback;
    
    /**
     * Listeners are kept in registration order, duplicates included, and nothing here removes
     * them.
     */
    private List<DecorationListener> listeners = new ArrayList<Decorator.DecorationListener>();
    
    @Override
    public void addDecorationListener(@NotNull DecorationListener listener) {
        listeners.add(listener);
    }

    public void fireDecorationChanged(Set<String> uris) {
        for (DecorationListener l : listeners) {
            l.decorationChanged(uris);
        }
    }
    
    /**
     * Converts each reference to its URI in iteration order. The LinkedHashSet collapses
     * references that give the same URI, and null maps to the all-decorations signal.
     */
    public void fireDecorationChangedByReferences(@Nullable StrictHashSet<WorkItemReference> items) {
        if (items == null) {
            fireDecorationChanged((Set<String>) null);
        } else {
            Set<String> uris = new LinkedHashSet<String>();
            for (WorkItemReference item : items) {
                uris.add(JSWorkItem.getSubteraURI(item));
            }
            for (DecorationListener l : listeners) {
                l.decorationChanged(uris);
            }
        }
    }
    
    public void fireDecorationChanged(String uri) {
        // Listeners receive an immutable singleton set here, so they must not modify the set they
        // are given.
        fireDecorationChanged(Collections.singleton(uri));
    }
    
    public void fireAllDecorationsChanged() {
        fireDecorationChanged((Set<String>) null);
    }
    
    @Override
    public void setCallback(@Nullable SidebarCallback callback) {
        this.callback = callback;
    }

    /**
     * Set when the user declines to discard changes and reset by a timeout of 1 scheduled through
     * the browser proxy. Checks made before that timeout runs return false without a second
     * prompt.
     */
    private boolean cancelled = false;

    @Override
    public boolean checkDiscardChanges() {
        if (cancelled) {
            return false;
        }
        boolean ok = true;
        // With no unsaved changes the method returns true and shows no prompt.
        if (areThereUnsavedChanges()) {
            ok = context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"));
            // Confirming clears the unsaved changes; declining leaves them and returns false.
            if (ok) {
                clearUnsavedChanges();
            } else {
                cancelled = true;

                context.browserProxy().scheduleTimeout(1, new Runnable() {

                    @Override
                    public void run() {
                        cancelled = false;
                    }

                });

            }
        }
        return ok;
    }

    @Override
    public void setParameters(PortalSiteContext context, String portalPageId, Map<String, String> params) {
    }

    @Override
    @NotNull
    public Map<String, String> getParameters() {
        // Returns a new empty mutable map on each call.
        return new HashMap<>();
    }
    
    private IJSCallback parametersChangedCallback; 

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.parametersChangedCallback = callback;
    }
    
    protected void fireParametersChanged() {
        // Does nothing when no callback has been set.
        if (parametersChangedCallback != null) {
            parametersChangedCallback.callBack();
        }
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> params) {
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Returns null by default, not an empty map.
        return null;
    }

    @Override
    public void instancesCreated(@NotNull Set<String> uri) {
    }

    @Override
    public boolean loadAllLimitUsed() {
        return false;
    }

    @Override
    public void instancesLoaded(@NotNull Set<String> uris) {
    }

    @NotNull
    @Override
    public Map<String, Object> instancesMoved(@NotNull List<String> uris, @Nullable String id) {
        return new HashMap<>();
    }

    @Override
    public boolean areThereChangesForSave() {
        // Save state equals unsaved state unless a subclass overrides this.
        return areThereUnsavedChanges();
    }

}
