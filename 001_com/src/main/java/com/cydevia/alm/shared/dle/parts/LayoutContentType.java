/*
 * Enumerates how a work item's content is laid out; each constant carries a string id and whether
 * the layout includes test steps.
 */
package com.cydevia.alm.shared.dle.parts;

import org.jetbrains.annotations.NotNull;

public enum LayoutContentType {

    UNRESOLVED("unresolved", false),

    DESCRIPTION("paragraph", false),

    TITLE_AND_DESCRIPTION("section", false),

    TITLE_AND_TEST_STEPS("titleTestSteps", true),

    TITLE_AND_DESCRIPTION_AND_TEST_STEPS("titleDescTestSteps", true);

    private final String id;

    private final boolean hasTestSteps;

    private LayoutContentType(@NotNull String id, boolean hasTestSteps) {
        this.id = id;
        this.hasTestSteps = hasTestSteps;
    }

    @NotNull
    public String getId() {
        return this.id;
    }

    public boolean hasTestSteps() {
        return hasTestSteps;
    }

    /**
     * Scans the constants in order; an id that matches none falls back to DESCRIPTION, not
     * UNRESOLVED, so byId("section") gives TITLE_AND_DESCRIPTION while byId("x") gives
     * DESCRIPTION.
     */
    @NotNull
    public static LayoutContentType byId(@NotNull String id) {
        for (LayoutContentType type : LayoutContentType.values()) {
            if (id.equals(type.getId())) {
                return type;
            }
        }
        return DESCRIPTION;
    }

}
