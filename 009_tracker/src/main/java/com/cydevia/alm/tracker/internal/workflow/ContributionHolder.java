/*
 * Describes one workflow contribution (a condition, function, validator or signature policy): its
 * implementing class, the prototype it applies to, its name, its parameters and its display texts.
 * Registration in ContributionsManager indexes holders by prototype and name and instantiates them
 * through getClazz. The label and description come from the explicit value if one is set, else
 * from a localization key built from the class's kind and the name.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.ICondition;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.alm.tracker.workflow.IValidator;
import com.cydevia.alm.tracker.workflow.config.IContribution;
import com.cydevia.alm.tracker.workflow.config.IParameter;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContributionHolder implements IContribution {
    @Nullable
    private String prototype = "WorkItem";
    @Nullable
    private String name;
    private String label;
    @Nullable
    private Class clazz;
    private boolean hidden;
    @Nullable
    private String description;
    @NotNull
    private final List<IParameter> parameters = new ArrayList<IParameter>();

    /**
     * The "*" wildcard is stored as null, which ContributionsManager files under its null-keyed
     * generic bucket and falls back to for any prototype.
     */
    public void setPrototype(@Nullable String prototype) {
        if ("*".equals(prototype)) {
            prototype = null;
        }
        this.prototype =  prototype;
    }

    @Nullable
    public String getPrototype() {
        return prototype;
    }

    @NotNull
    public Class getClazz() {
        return ObjectUtils.notNull(clazz);
    }

    public void setClazz(@NotNull Class clazz) {
        this.clazz = ObjectUtils.notNull(clazz);
    }

    @NotNull
    public String getName() {
        return ObjectUtils.notNull(name);
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Resolution order is the explicit label, then a localized text, then the name, so a non-null
     * value always comes back.
     */
    @NotNull
    public String getLabel() {
        if (!ObjectUtils.emptyString(label)) {
            return label;
        }

        String key = getLocalizationKey("label");
        if (Localization.keyExists(key)) {
            return Localization.getString(key);
        }

        return getName();
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    /**
     * Uses the same order as getLabel, but returns null instead of the name when neither an
     * explicit nor a localized text exists.
     */
    @Nullable
    public String getDescription() {
        if (!ObjectUtils.emptyString(description)) {
            return description;
        }

        String key = getLocalizationKey("description");
        if (Localization.keyExists(key)) {
            return Localization.getString(key);
        }

        return null;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * The checks do not return early, so a class implementing several kinds gets the last matching
     * one. For example, an IFunction class named ClearField with suffix "label" gives
     * "core.workflow.component.function.ClearField.label".
     */
    @NotNull
    private String getLocalizationKey(@NotNull String suffix) {
        String name = "";

        if (ICondition.class.isAssignableFrom(clazz)) {
            name = "condition";
        }

        if (IFunction.class.isAssignableFrom(clazz)) {
            name = "function";
        }

        if (IValidator.class.isAssignableFrom(clazz)) {
            name = "validator";
        }

        if (ISignaturePolicy.class.isAssignableFrom(clazz)) {
            name = "signaturePolicy";
        }

        return "core.workflow.component." + name + "." + getName() + "." + suffix;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns a new array on each call, so callers cannot add to or reorder the held parameter
     * list through it.
     */
    @NotNull
    public IParameter[] getParameters() {
        return parameters.toArray(new IParameter[parameters.size()]);
    }

    public void addParameter(@NotNull IParameter param) {
        parameters.add(param);
    }
}
