/*
 * Keeps the Enter-key setting as a string that is either newWI or newLine, compared without regard
 * to case.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EnterBehaviorSharedUiData extends StringSharedUiData {
    private static final String NEW_WI = "newWI";
    private static final String NEW_LINE = "newLine";

    public EnterBehaviorSharedUiData(@NotNull String key, @NotNull SharedUiProperties sharedUiProperties) {
        super(key, sharedUiProperties);
    }

    public boolean isNewLine() {
        return StringUtils.areEqualIgnoreCase(NEW_LINE, getValueWithDefault());
    }

    public void setNewLine() {
        set(NEW_LINE);
    }

    public void setNewWI() {
        set(NEW_WI);
    }

    public boolean isNewWI() {
        return StringUtils.areEqualIgnoreCase(NEW_WI, getValueWithDefault());
    }

    @NotNull
    private String getValueWithDefault() {
        // Unset counts as newWI, so isNewWI is true by default; a stored value matching neither
        // makes both checks false.
        return get(NEW_WI);
    }

}
