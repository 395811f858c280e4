/*
 * Describes one value extractor for document analysis through setters and the descriptor
 * interface. When no name or tooltip is set, text is looked up in localization under keys built
 * from the id.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;
import com.cydevia.platform.i18n.Localization;

public class ValueExtractorContribution implements IValueExtractorDescriptor {
    
    private String id;
    private String name;
    private String tooltip;
    private ArgumentType argumentType;
    private IValueExtractor extractor;
    
    @Override
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    @Override
    public String getName() {
        // With no explicit name, the string under "core.word.extractors.<id>.name" is returned, so
        // the id must be set before the name is read.
        if (name == null) {
            return Localization.getString("core.word.extractors." + id + ".name");
        }
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getTooltip() {
        // Falls back in order: the explicit tooltip, then the ".tooltip" key if it exists, then
        // the name, which may itself come from localization.
        if (tooltip == null) {
            String tooltipKey = "core.word.extractors." + id + ".tooltip";
            if (Localization.keyExists(tooltipKey)) {
                return Localization.getString(tooltipKey);
            }
            return getName();
        }
        return tooltip;
    }
    
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
    
    @Override
    public ArgumentType getArgumentType() {
        return argumentType;
    }
    
    public void setArgumentTypeString(String argumentTypeStr) {
        // Only the enum parsed by ArgumentType.fromString is kept, not the given text.
        this.argumentType = ArgumentType.fromString(argumentTypeStr);
    }

    public IValueExtractor getExtractor() {
        return extractor;
    }

    public void setExtractor(IValueExtractor extractor) {
        this.extractor = extractor;
    }

}
