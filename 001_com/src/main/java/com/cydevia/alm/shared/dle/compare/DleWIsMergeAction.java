/*
 * Base class for merge actions shown as sidebar buttons. Each subclass supplies an action id, the
 * execute logic, and a default title, description, background colour and text colour. configure
 * can override these four values from an XML element, and each getter falls back to the subclass
 * default when no override was read. createButton builds a button whose HTML is a two-row table
 * holding the title and description, and it stores that button, so markSelected must not run
 * before createButton.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public abstract class DleWIsMergeAction implements IsSerializable, Serializable {
    @Nullable
    private String title;
    @Nullable
    private String description;
    @Nullable
    private String color;
    @Nullable
    private String textColor;

    /**
     * Transient, so it is not part of the serialized state; createButton sets it and markSelected
     * uses it.
     */
    private transient SharedButton button;

    @NotNull
    public final SharedButton createButton(@NotNull UiContext context) {

        // Each call replaces the stored button, so markSelected then styles only the button that
        // was created last.
        button = context.create().button().plain().setStylePrimaryName("cydevia-Merge-sidebar-actionButton");

        // The title and the description each go in their own row, in a cell with its own style
        // class, and both use the override-or-default getters.
        final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder table = builder.tag().table();
        HtmlTagBuilder tr = table.append().tag().tr();
        HtmlTagBuilder td = tr.append().tag().td();
        td.attributes().className("cydevia-Merge-sidebar-actionButton-title");
        td.append().text(title(context.localization()));
        tr = table.append().tag().tr();
        td = tr.append().tag().td();
        td.attributes().className("cydevia-Merge-sidebar-actionButton-description");
        td.append().text(description(context.localization()));
        button.setHtml(builder.toString());

        // The subclass's action id becomes the button's debug id.
        button.ensureDebugId(actionId());

        return button;
    }

    @NotNull
    public abstract String actionId();

    public final void markSelected(boolean selected) {
        if (selected) {
            // When selected, the text and background colours come from the configured or default
            // values; when deselected, both style properties are set to null.
            button.setStyleProperty("color", textColor());
            button.setStyleProperty("backgroundColor", color());
        } else {
            button.setStyleProperty("color", null);
            button.setStyleProperty("backgroundColor", null);
        }
    }

    public abstract void execute(@NotNull DleWIsMergeActionExecuter executer);

    @NotNull
    public final String title(@NotNull final SharedLocalization localization) {
        // A configured title takes priority; otherwise the subclass default is used.
        return null != title ? title : defaultTitle(localization);
    }

    @NotNull
    protected abstract String defaultTitle(@NotNull SharedLocalization localization);

    @Nullable
    public final String description(@NotNull final SharedLocalization localization) {
        return null != description ? description : defaultDescription(localization);
    }

    @Nullable
    protected abstract String defaultDescription(@NotNull SharedLocalization localization);

    @NotNull
    public final String color() {
        return null != color ? color : defaultColor();
    }

    @NotNull
    protected abstract String defaultColor();

    @NotNull
    public final String textColor() {
        return null != textColor ? textColor : defaultTextColor();
    }

    @NotNull
    protected abstract String defaultTextColor();

    /**
     * Server side only. It reads the title and description child elements and the color and
     * text-color attributes, and every call overwrites all four fields, with null where a value is
     * missing.
     */
    @GwtIncompatible
    public void configure(@NotNull Element element) {
        title = getTextContainedInChildElement(element, "title");
        description = getTextContainedInChildElement(element, "description");
        color = getAttributeValue(element, "color");
        textColor = getAttributeValue(element, "text-color");
    }

    @Nullable
    @GwtIncompatible
    private String getTextContainedInChildElement(@NotNull Element element, @NotNull String name) {
        // A missing child element yields null, so the matching getter falls back to the subclass
        // default.
        final Element ce = DOMHelper.getContainedElement(element, name);
        if (null != ce) {
            return StringUtils.getNullOrNotEmptyTrimmed(DOMHelper.getContainedText(ce));
        }
        return null;
    }

    @Nullable
    @GwtIncompatible
    private String getAttributeValue(@NotNull Element element, @NotNull String name) {
        return StringUtils.getNullOrNotEmptyTrimmed(DOMHelper.getAttributeValue(element, name));
    }
}
