/*
 * Holds what the host hands every form extension widget: the table iterator, the edit and bulk
 * mode flags, and an optional form. Subclasses get helpers that replace a container's content with
 * a styled, localized notice when the widget cannot work in the current mode. The subclasses shown
 * read the mode flags once, while building their widgets on first render, so the setters must run
 * before that render.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for form extension widgets, with helpers for showing
 * messages when the widget is not available in edit or bulk mode.
 */
public abstract class AbstractFormExtensionWidget<T extends FormExtensionData> extends HTMLJsContainerWidget implements FormExtensionWidget<T>
{
    /**
     * Stored for subclasses; this class itself never reads it.
     */
    protected ITableIterator tableIterator;
    protected boolean inEditMode;
    protected boolean inBulkMode;
    /**
     * This isn't guaranteed to be set.
     * Some extensions will want to access it if available, while others don't care.
     */
    @Nullable
    protected PreviewForm form;

    @Override
    public void setTableIterator(final ITableIterator tableIterator)
    {
        this.tableIterator = tableIterator;
    }

    @Override
    public void setInEditMode(final boolean inEditMode)
    {
        this.inEditMode = inEditMode;
    }

    @Override
    public void setInBulkMode(final boolean inBulkMode)
    {
        this.inBulkMode = inBulkMode;
    }

    /**
     * Subclasses can change the notice text by overriding getMessageNotForEditMode; the same
     * pattern applies to bulk mode.
     */
    protected void showInEditModeMessage(final HTMLContainer container)
    {
        showInErrorModeMessage(container, getMessageNotForEditMode());
    }

    @NotNull
    protected String getMessageNotForEditMode()
    {
        return Localization.getString("core.testing.notForEditMode");
    }

    protected void showInBulkModeMessage(final HTMLContainer container)
    {
        showInErrorModeMessage(container, getMessageNotForBulkMode());
    }

    @NotNull
    protected String getMessageNotForBulkMode()
    {
        return Localization.getString("core.testing.notForBulkMode");
    }

    /**
     * setContent replaces whatever the container showed before. Both mode notices and any custom
     * text share one CSS class, so they look alike.
     */
    protected void showInErrorModeMessage(final HTMLContainer container, final String text)
    {
        container.setContent(new HTMLStyledTextWidget(text, "cydevia-Extensions-notValidModeHtml"));
    }

    @Override
    public void setForm(@NotNull PreviewForm form)
    {
        this.form = form;
    }
}
