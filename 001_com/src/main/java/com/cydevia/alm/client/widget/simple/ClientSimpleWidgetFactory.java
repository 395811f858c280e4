/*
 * Creates the GWT implementations of the shared simple widgets: labels and HTML labels in block or
 * inline form, images, menu bars, menu items and anchors. Each call builds a new, independent
 * widget, and the factory itself holds no state.
 */
package com.cydevia.alm.client.widget.simple;

import com.cydevia.alm.client.widget.button.ClientMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientSimpleWidgetFactory implements SharedSimpleWidgetFactory {

    @Override
    @NotNull
    public SharedLabel label(@Nullable String label) {
        // False gives a block-level Label; labelInline passes true to get one built on a span.
        return new ClientLabel(label, false);
    }

    @Override
    @NotNull
    public SharedLabel labelInline(@Nullable String label) {
        return new ClientLabel(label, true);
    }

    @Override
    @NotNull
    public SharedHtmlLabel htmlLabel(@Nullable String htmlLabel) {
        // The content is interpreted as HTML markup, unlike label, which shows text literally.
        return new ClientHtmlLabel(htmlLabel, false);
    }

    @Override
    @NotNull
    public SharedHtmlLabel htmlLabelInline(@Nullable String htmlLabel) {
        return new ClientHtmlLabel(htmlLabel, true);
    }

    @Override
    @NotNull
    public SharedImage image(@NotNull String url) {
        return new ClientImage(url);
    }

    @Override
    @NotNull
    public SharedMenuBar menuBar(boolean vertical) {
        return new ClientMenuBar(vertical);
    }

    @Override
    @NotNull
    public SharedMenuItem menuItem(@NotNull String label) {
        return new ClientMenuItem(label);
    }

    @Override
    public @NotNull SharedAnchor anchor(@Nullable String href) {
        // setHref returns the anchor itself, so the new anchor comes back with its href already
        // set; a null href is passed on to GWT unchanged.
        return new ClientAnchor().setHref(href);
    }

}
