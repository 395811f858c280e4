/*
 * Contract between a form and one extension widget: the host passes data, the table iterator, the
 * mode flags and the form through setters, and asks isModified whether the widget reports changes.
 * T ties each widget to its own data class.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;

import java.util.LinkedHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface FormExtensionWidget<T extends FormExtensionData> extends IHTMLJsWidget {

    public void setData(final Set<String> allContributors, final LinkedHashMap<String, String> linksRidToToSourceWorkItemId, final T data);

    public void setTableIterator(final ITableIterator tableIterator);

    public void setInEditMode(boolean inEditMode);

    public void setInBulkMode(boolean inBulkMode);

    boolean isModified();

    void setForm(@NotNull PreviewForm form);
}
