/*
 * Field section with a description that reuses BackgroundSection's parsing and filtering.
 * Overriding createNewSection and cloneBeforeUse makes processed and cloned copies stay
 * PanelSections with the same description.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;

public class PanelSection extends BackgroundSection {

    protected String description;

    // serialization
    public PanelSection() {
        this("", new ArrayList<String>());
    }

    public PanelSection(String description, ArrayList<String> fields) {
        super(fields);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected ILayoutSection createNewSection(ArrayList<String> processedFields) {
        return new PanelSection(description, processedFields);
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        return new PanelSection(description, cloneFields());
    }
}
