/*
 * Renders layout sections by picking a layouter that matches each section's runtime type and
 * storing that layouter on the section. Later required-state and visibility notifications then
 * reach the same instance that drew the section. One lazily created instance serves all callers.
 * It keeps one horizontal and one grid layouter and reuses them for every section of those kinds,
 * while every other kind gets a new layouter on each render. Because render records the layouter
 * before drawing, requiredChanged and visibilityChanged forward only for sections that were
 * rendered.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.GridSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.PanelSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LayouterFactory implements IJSLayouter<ILayoutSection> {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LayouterFactory instance;

    static public LayouterFactory getInstance() {
        if (instance == null) {
            instance = new LayouterFactory();
        }
        return instance;
    }

    /**
     * These two instances are shared by every horizontal and grid section. Other kinds get a fresh
     * layouter per render, so state such as a vertical layouter's list of sections to align stays
     * with one section.
     */
    private HorizontalSectionLayouter horizontalLayouter;
    private GridSectionLayouter gridSectionLayouter;

    private LayouterFactory() {
        horizontalLayouter = new HorizontalSectionLayouter();
        gridSectionLayouter = new GridSectionLayouter();
    }

    /**
     * Checks the runtime type in a fixed order and returns the first match. For any other section
     * type it returns null.
     */
    private IJSLayouter getLayouterOrCreate(ILayoutSection section) {
        if (section instanceof HorizontalSection) {
            return horizontalLayouter;
        }
        else if (section instanceof VerticalSection) {
            return new VerticalSectionLayouter();
        }
        else if (section instanceof PanelSection) {
            return new PanelSectionLayouter();
        }
        else if (section instanceof BackgroundSection) {
            return new BackgroundSectionLayouter();
        }
        else if (section instanceof ComplexFieldSection) {
            return new ComplexFieldSectionLayouter();
        }
        else if (section instanceof ExtensionSection) {
            return new ExtensionSectionLayouter();
        }
        else if (section instanceof GridSection) {
            return gridSectionLayouter;
        }
        return null;
    }

    /**
     * Overload for background sections that carry a CSS value: it builds a
     * BackgroundSectionLayouter with that CSS instead of using the type-based lookup.
     */
    public void render(@NotNull BackgroundSection section, @NotNull IHTMLBuilder builder, @NotNull ILayoutClient client, @Nullable String backgroundCss) {
        BackgroundSectionLayouter layouter = new BackgroundSectionLayouter(backgroundCss);
        section.setUsedLayouter(layouter);
        layouter.render(section, builder, client);
    }

    @Override
    public void render(ILayoutSection section, IHTMLBuilder builder, ILayoutClient client) {
        if (section != null) {
            IJSLayouter layouter = getLayouterOrCreate(section);
            // The layouter is recorded before rendering. Notifications can then find it, and
            // VerticalSectionLayouter can inspect it right after this call returns.
            section.setUsedLayouter(layouter);
            layouter.render(section, builder, client);
        }
        else {
            // A null section only logs a stack trace and writes nothing to the builder.
            Logger.logStackTrace("ERROR: section is Null");
        }
    }

    @Override
    public void requiredChanged(ILayoutSection section, String fieldId) {
        @SuppressWarnings("unchecked")
        IJSLayouter usedLayouter = (IJSLayouter)section.getUsedLayouter();
        if (usedLayouter != null) {
            usedLayouter.requiredChanged(section, fieldId);
        }
    }

    @Override
    public void visibilityChanged(ILayoutSection section, String fieldId) {
        @SuppressWarnings("unchecked")
        IJSLayouter usedLayouter = (IJSLayouter)section.getUsedLayouter();
        if (usedLayouter != null) {
            usedLayouter.visibilityChanged(section, fieldId);
        }
    }
}
