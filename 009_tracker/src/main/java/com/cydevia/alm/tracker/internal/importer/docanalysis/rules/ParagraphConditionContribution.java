/*
 * Holds the id, display texts, argument type and implementation of one paragraph condition, filled
 * through setters. Getters for unset texts fall back to localization keys built as
 * core.word.conditions.text. followed by the id and a suffix. Names fall back unconditionally,
 * while tooltips are looked up only when the key exists and otherwise stay null.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.platform.i18n.Localization;

/**
 * Descriptor of a contributed paragraph condition.
 */
public class ParagraphConditionContribution implements IParagraphConditionDescriptor {

    private String id;
    private String name;
    private String tooltip;
    private String negativeName;
    private String negativeTooltip;
    private ArgumentType argumentType;
    private IParagraphCondition condition;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * An explicitly set name wins; otherwise the text comes from the key ending in .name, looked
     * up without checking that the key exists. For id "x" the key is
     * core.word.conditions.text.x.name.
     */
    @Override
    public String getName() {
        if (name == null) {
            return Localization.getString("core.word.conditions.text." + getId() + ".name");
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike the name, a missing tooltip key yields null rather than a lookup.
     */
    @Override
    public String getTooltip() {
        if (tooltip == null) {
            String key = "core.word.conditions.text." + getId() + ".tooltip";
            if (Localization.keyExists(key)) {
                return Localization.getString(key);
            }
        }
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Same fallback as the name, using the key ending in .negativeName.
     */
    @Override
    public String getNegativeName() {
        if (negativeName == null) {
            return Localization.getString("core.word.conditions.text." + getId() + ".negativeName");
        }
        return negativeName;
    }

    public void setNegativeName(String negativeName) {
        this.negativeName = negativeName;
    }

    /**
     * Same fallback as the tooltip, using the key ending in .negativeTooltip; returns null when
     * neither a value nor the key exists.
     */
    @Override
    public String getNegativeTooltip() {
        if (negativeTooltip == null) {
            String key = "core.word.conditions.text." + getId() + ".negativeTooltip";
            if (Localization.keyExists(key)) {
                return Localization.getString(key);
            }
        }
        return negativeTooltip;
    }

    public void setNegativeTooltip(String negativeTooltip) {
        this.negativeTooltip = negativeTooltip;
    }

    @Override
    public ArgumentType getArgumentType() {
        return argumentType;
    }

    /**
     * Stores the argument type parsed from its string form by ArgumentType.fromString; no setter
     * takes an ArgumentType directly.
     */
    public void setArgumentTypeString(String argumentTypeStr) {
        this.argumentType = ArgumentType.fromString(argumentTypeStr);
    }

    public IParagraphCondition getCondition() {
        return condition;
    }

    public void setCondition(IParagraphCondition condition) {
        this.condition = condition;
    }
}
