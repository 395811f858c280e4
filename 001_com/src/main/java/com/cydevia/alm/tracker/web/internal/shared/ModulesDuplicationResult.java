/*
 * Pairs a list of modules with an optional error text, serializable both by Java and by GWT RPC;
 * the private no-argument constructor exists only for GWT RPC.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModulesDuplicationResult implements Serializable, IsSerializable {
    
    private static final long serialVersionUID = 1;

    public ArrayList<JSModule> modules;
    
    @Nullable
    public String errors;

    @SuppressWarnings("unused")
    private ModulesDuplicationResult() {
        // required by GWT/RPC
    }

    public ModulesDuplicationResult(@NotNull ArrayList<JSModule> modules, @Nullable String errors) {
        this.modules = modules;
        this.errors = errors;
    }

    /**
     * Any non-null errors value counts, whatever its content.
     */
    public boolean hasErrors() {
        if (errors != null) {
            return true; 
        }
        return false;
    }

}
