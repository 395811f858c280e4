/*
 * Shows the html string of an HtmlExtensionData as the container's content, or a localized no-data
 * text when given null. It ignores the table iterator, the modes and the form, so it shows the
 * same content in edit and bulk mode and never reports changes.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class HtmlExtensionWidget extends HTMLSimpleContainer implements FormExtensionWidget<HtmlExtensionData> {

    @Override
    public void setData(Set<String> allContributors, LinkedHashMap<String, String> linksRidToToSourceWorkItemId, HtmlExtensionData data) {
        // Only null data brings up the notice; data whose html is null still goes to
        // setHTMLContent.
        if(data != null)
            setHTMLContent(data.html);
        else
            setContent(new HTMLTextWidget(Localization.getString("form.workitem.extensions.noData")));
    }

    @Override
    public void setTableIterator(ITableIterator tableIterator) {
    }

    @Override
    public void setInEditMode(boolean inEditMode) {
    }

    @Override
    public void setInBulkMode(boolean inBulkMode) {
    }

    /**
     * Display only, so there is never anything to save.
     */
    @Override
    public boolean isModified()
    {
        return false;
    }

    @Override
    public void setForm(@NotNull PreviewForm form)
    {
        // not supported here
    }


}
