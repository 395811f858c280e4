/*
 * Holds a work item URI together with whether the reference is external; both are set only in the
 * constructor and exposed through getters.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;

public class ModuleWorkItem {
    
    @NotNull
    private SubterraURI uri;
    private boolean external;

    public ModuleWorkItem(@NotNull SubterraURI uri, boolean external) {
        this.uri = uri;
        this.external = external;
    }
    
    @NotNull
    public SubterraURI getUri() {
        return uri;
    }
    
    public boolean isExternal() {
        return external;
    }
    
}
