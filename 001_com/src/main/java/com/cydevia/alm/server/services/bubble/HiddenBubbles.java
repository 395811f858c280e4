/*
 * Decides whether a field id is hidden for a prototype by looking it up in a fixed id set for
 * Module, Plan or TestRun.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.platform.persistence.model.IPrototype;

import org.jetbrains.annotations.NotNull;

public class HiddenBubbles {

    private static final StrictHashSet<String> hiddenForModule = new StrictHashSet<>(new String[] {
            "allowedWITypes",
            "autoSuspect",
            "derivedFromLinkRole",
            "areLinksFromParentToChild",
            "structureLinkRole",
            "usesOutlineNumbering",
    });

    private static final StrictHashSet<String> hiddenForPlan = new StrictHashSet<>(new String[] {
            "isTemplate",
            "sortOrder",
    });

    private static final StrictHashSet<String> hiddenForTestRun = new StrictHashSet<>(new String[] {
            "isTemplate",
            "selectTestCasesBy",
    });

    /**
     * Matches on the prototype's name, and any prototype other than these three hides nothing.
     * Sets are per prototype: sortOrder is hidden for Plan but not for TestRun, while isTemplate
     * is hidden for both.
     */
    public static boolean isHidden(@NotNull IPrototype prototype, @NotNull String id) {
        switch (prototype.getName()) {
        case "Module":
            return hiddenForModule.contains(id);
        case "Plan":
            return hiddenForPlan.contains(id);
        case "TestRun":
            return hiddenForTestRun.contains(id);
        }
        return false;
    }

}
