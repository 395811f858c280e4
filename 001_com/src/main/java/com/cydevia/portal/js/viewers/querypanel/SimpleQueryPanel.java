/*
 * Builds a query panel with no query fields: an optional create button with a splitter, a refresh
 * button, an optional result area, a filler cell and empty hooks where subclasses add their own
 * cells. render fixes the order of the cells and wraps them in the container opened and closed by
 * the base class. Because getParameters returns an empty map every time, a navigation change
 * brings a new search only on the first call, when the scope changes or when the page path
 * changes.
 */
package com.cydevia.portal.js.viewers.querypanel;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleQueryPanel extends AbstractQueryPanel {

    protected ToolbarButton createButton;

    /**
     * A null title means no create button is built or rendered.
     */
    public SimpleQueryPanel(@Nullable String createButtonTitle) {
        this(createButtonTitle, null);
    }

    public SimpleQueryPanel(@Nullable String createButtonTitle, @Nullable String createButtonIconUrl) {
        // Turns on the width recalculation in sizeChanged.
        super(true);
        if (createButtonTitle != null) {
            createButton = new ToolbarButton(createButtonTitle, null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    create();
                }
            }, false);
            if (createButtonIconUrl != null) {
                createButton.setIconUrl(createButtonIconUrl);
            }
            registerChild(createButton);
        }

    }

    /**
     * Sends the create request with null values, so the create callback must accept a null map.
     */
    protected void create() {
        fireCreateCallback(null);
    }

    /**
     * A new empty map on each call, so the before/after comparison in setParameters always finds
     * the parameters equal.
     */
    @Override
    public Map<String, String> getParameters() {
        return new LinkedHashMap<String, String>();
    }

    /**
     * Uses the refresh label; since it is not null, the base constructor gives the search button
     * no icon.
     */
    @Override
    protected String getSearchButtonLabel() {
        return Localization.getString("definition.refresh");
    }

    protected String getContainerCssClass() {
        return null;
    }

    /**
     * The order of these calls is the left-to-right order of the cells; renderFreeCell fills the
     * remaining width, so cells from renderEndComponents land at the right edge.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, getContainerCssClass());
        renderStartComponents(builder);
        renderCreateButton(builder);
        renderSearchComponents(builder);
        renderSearchButton(builder);
        renderResult(builder);
        renderFreeCell(builder);
        renderEndComponents(builder);
        renderContainerEnd(builder);
    }

    protected void renderStartComponents(IHTMLJsBuilder builder) {

    }

    /**
     * Renders the button only if the constructor built one, followed by a splitter cell.
     */
    protected void renderCreateButton(IHTMLJsBuilder builder) {
        if (createButton != null) {
            renderWidget(createButton, builder);
            renderSplitter(builder);
        }
    }

    protected void renderSearchComponents(@NotNull IHTMLJsBuilder builder) {
    }

    protected void renderResult(IHTMLJsBuilder iJsBuilder) {

    }

    protected void renderEndComponents(IHTMLJsBuilder builder) {

    }
}
