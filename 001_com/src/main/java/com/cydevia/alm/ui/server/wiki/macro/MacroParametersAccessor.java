/*
 * Looks up a macro's raw parameters by name and remembers every parameter it returns, so
 * getUnknownParameters can list the ones nobody asked for. The getParameter forms never return
 * null, the getDefaultParameter forms fall back to the unnamed parameter, and the two-name
 * variants try the first name before the second.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.ui.server.wiki.macro.impl.PlainMacroParameterImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacroParametersAccessor {
    @NotNull
    private final PlainMacro macro;

    /**
     * Filled only by getParameter0 on a match; placeholders made for absent names are never added.
     */
    @NotNull
    private final Set<PlainMacroParameter> knownParameters = new LinkedHashSet<PlainMacroParameter>();

    public MacroParametersAccessor(@NotNull PlainMacro macro) {
        this.macro = macro;
    }

    /**
     * Example: for a macro written with only an unnamed parameter, getDefaultParameter("project")
     * finds no "project" entry and returns that unnamed parameter.
     */
    @NotNull
    public PlainMacroParameter getDefaultParameter(@NotNull String name) {
        PlainMacroParameter parameter = getParameter0(name);
        return parameter != null ? parameter : getParameter("");
    }

    @NotNull
    public PlainMacroParameter getDefaultParameter(@NotNull String name1, @NotNull String name2) {
        PlainMacroParameter parameter = getParameter0(name1);
        return parameter != null ? parameter : getDefaultParameter(name2);
    }

    /**
     * An absent name yields a new parameter with that name and a null value, which callers read as
     * not given.
     */
    @NotNull
    public PlainMacroParameter getParameter(@NotNull String name) {
        PlainMacroParameter parameter = getParameter0(name);
        return parameter != null ? parameter : new PlainMacroParameterImpl(name, null);
    }

    @NotNull
    public PlainMacroParameter getParameter(@NotNull String name1, @NotNull String name2) {
        PlainMacroParameter parameter = getParameter0(name1);
        return parameter != null ? parameter : getParameter(name2);
    }

    /**
     * Scans the parameters in macro order and returns the first one with the name, so a repeated
     * name leaves its later copies unknown.
     */
    @Nullable
    private PlainMacroParameter getParameter0(@NotNull String name) {
        for (PlainMacroParameter parameter : macro.getParameters()) {
            if (name.equals(parameter.getName())) {
                knownParameters.add(parameter);
                return parameter;
            }
        }
        return null;
    }

    @NotNull
    public List<PlainMacroParameter> getUnknownParameters() {
        List<PlainMacroParameter> result = new ArrayList<PlainMacroParameter>();
        for (PlainMacroParameter parameter : macro.getParameters()) {
            if (!knownParameters.contains(parameter)) {
                result.add(parameter);
            }
        }
        return result;
    }
}
