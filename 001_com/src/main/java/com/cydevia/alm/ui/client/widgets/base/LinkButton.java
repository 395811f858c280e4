/*
 * Builds a clickable button widget that shows an optional label above an optional overview text
 * and runs a click handler when pressed. The URL constructor supplies a handler that opens the
 * address in a new window. The other constructor takes any handler. create() nests a
 * RpcAwarePanel, a centred HorizontalPanel, a MultiButtonWidget and a VerticalClickablePanel
 * holding the text cells. Each call to create() builds a new widget tree, and every tree shares
 * the one stored handler.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.MultiButtonWidget;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.widgets.basic.VerticalClickablePanel;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkButton {
    @Nullable
    private final String label;
    @Nullable
    private final String overview;
    @NotNull
    private final ClickHandler clickHandler;

    /**
     * Opens the address in a new browser window through JSUtil, passing null as the second
     * argument.
     */
    public static void navigate(@NotNull final String url) {
        JSUtil.openInNewWindow(url, null);
    }

    /**
     * The anonymous handler captures url. A null or empty url makes clicks do nothing, but the
     * button still renders.
     */
    public LinkButton(@Nullable final String label, @Nullable final String overview, @Nullable final String url) {
        this(label, overview,new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (url!=null && !url.isEmpty()) {
                    navigate(url);
                }
            }
        });
    }
    
    /**
     * Either text may be null. create() then leaves that line out of the button instead of showing
     * an empty cell.
     */
    public LinkButton(@Nullable final String label, @Nullable final String overview, @NotNull final ClickHandler clickHandler) {
        super();
        this.label = label;
        this.overview = overview;
        this.clickHandler = clickHandler;
    }

    /**
     * Builds a fresh widget tree on every call, so one LinkButton can supply several independent
     * buttons that all run the same clickHandler.
     */
    @NotNull
    public RpcAwarePanel create() {
        RpcAwarePanel mainPanel = new RpcAwarePanel();
        HorizontalPanel macroPanel = new HorizontalPanel();
        mainPanel.add(macroPanel);
        macroPanel.setStylePrimaryName("cydevia-TestsExecutionButton-buttonPanel");
        macroPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        macroPanel.add(createButton());
        return mainPanel;
    }

    @NotNull
    private MultiButtonWidget createButton() {
        MultiButtonWidget button = new MultiButtonWidget("cydevia-MultiButton-default-buttons");
        button.addStyleName("cydevia-TestsExecutionButton-button");
        // The content panel is registered with the stored clickHandler, so clicks on the label or
        // overview reach it through the MultiButtonWidget.
        button.addButtonContent(null, createButtonContent(), clickHandler, false);
        return button;
    }

    @NotNull
    private Widget createButtonContent() {
        VerticalClickablePanel buttonContent = new VerticalClickablePanel();
        // Sets the CSS table-layout of the content element to fixed, so cell widths follow the set
        // widths rather than the length of the text.
        buttonContent.getElement().getStyle().setProperty("tableLayout", "fixed");
        addLabel(buttonContent);
        addOverview(buttonContent);
        return buttonContent;
    }

    private void addLabel(@NotNull VerticalClickablePanel buttonContent) {
        // With no label, none of the sizing below is applied, and the panel keeps its natural
        // size.
        if (label == null) {return;}
        // The HTML widget inserts the label as markup, not as escaped text.
        HTML labelText = new HTML(label);
        labelText.setStylePrimaryName("cydevia-TestsExecutionButton-labelText");
        buttonContent.add(labelText);
        buttonContent.setWidth("100%");
        buttonContent.setHeight("100%");
        // The label cell takes 65% of the height and is bottom-aligned, so the label sits low in
        // the upper part, just above the overview.
        buttonContent.setCellHeight(labelText, "65%");
        buttonContent.setCellVerticalAlignment(labelText, HasVerticalAlignment.ALIGN_BOTTOM);
        buttonContent.setCellHorizontalAlignment(labelText, HasHorizontalAlignment.ALIGN_CENTER);
    }

    /**
     * Called after addLabel, so the overview is appended below the label. The overview cell takes
     * whatever height the label cell leaves.
     */
    private void addOverview(@NotNull VerticalClickablePanel buttonContent) {
        if (overview == null) {return;}
        HTML overviewText = new HTML(overview);
        overviewText.setStylePrimaryName("cydevia-TestsExecutionButton-sumText");
        buttonContent.add(overviewText);
        buttonContent.setCellVerticalAlignment(overviewText, HasVerticalAlignment.ALIGN_MIDDLE);
        buttonContent.setCellHorizontalAlignment(overviewText, HasHorizontalAlignment.ALIGN_CENTER);
    }
}
