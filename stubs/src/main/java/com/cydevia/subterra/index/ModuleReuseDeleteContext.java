// Stand-in for the host's marker that a document's work items are being reused or deleted.
package com.cydevia.subterra.index;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class ModuleReuseDeleteContext extends ThreadBasicContext {

    public enum ModuleAction {
        REUSE, DELETE
    }

    private final ModuleAction action;

    public ModuleReuseDeleteContext(ModuleAction action) {
        this.action = action;
    }

    public static boolean isIn() {
        return isIn(ModuleReuseDeleteContext.class);
    }
}
