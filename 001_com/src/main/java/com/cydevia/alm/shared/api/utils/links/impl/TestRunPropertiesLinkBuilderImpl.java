/*
 * Adds the properties tab, and optionally a selected field, to a link produced by its parent
 * builder. The builder is immutable: selectedField returns a new instance with the same parent.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.TestRunPropertiesLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunPropertiesLinkBuilderImpl extends AbstractLinkBuilder implements TestRunPropertiesLinkBuilder {
    private final LinkBuilderParent parent;
    @Nullable
    private final String selectedField;

    /**
     * This builder creates a link to a test run properties tab page
     * @param parent is a parent builder
     */
    public TestRunPropertiesLinkBuilderImpl(@NotNull LinkBuilderParent parent) {
        this(parent, null);
    }

    private TestRunPropertiesLinkBuilderImpl(@NotNull LinkBuilderParent parent, @Nullable String selectedField) {
        this.parent = parent;
        this.selectedField = selectedField;
    }

    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        // The parent builds the base link first, so these parameters are added on top of the
        // parent's anchor.
        EasyLinkBuilder linkBuilder = parent.create(kind, outsideOfBaseline);
        EasyURLPart anchor = linkBuilder.anchor();

        anchor.setQueryParam("tab", "properties");
        // A null or whitespace-only field id leaves out the selection parameter.
        if (!StringUtils.isEmptyTrimmed(selectedField)) {
            anchor.setQueryParam("selection", selectedField);
        }

        return linkBuilder;
    }

    @Override
    @NotNull
    public TestRunPropertiesLinkBuilder selectedField(@NotNull final String fieldId) {
        // Replaces any earlier selected field rather than adding a second one.
        return new TestRunPropertiesLinkBuilderImpl(parent, fieldId);
    }

}
