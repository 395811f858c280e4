/*
 * Abstract base for bulk edit forms over a set of URIs. The constructor creates a white RPC-aware
 * main panel and a vertical content panel, then calls initialize, which builds a title row and an
 * options panel and places the content panel in the main one. Subclasses supply the title text
 * through getForPrototype and add their choices through addOptions, where createOption builds each
 * button row. getContent wraps the main panel for the JS widget layer.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BulkEditForm {

    private HTMLJsGwtWidget wrapper;

    @NotNull
    protected final Set<String> uris;
    @NotNull
    protected UiContext context;
    @NotNull
    protected SharedRpcAwarePanel main;
    @NotNull
    protected SharedPanel panel;

    /**
     * Created in createContent just before addOptions is called, so addOptions can add rows to it;
     * it is null until then.
     */
    protected SharedPanel options;

    protected boolean canDelete;
    protected boolean canModify;

    @NotNull
    protected abstract String getForPrototype();

    protected BulkEditForm(@NotNull UiContext context, @NotNull Set<String> uris, boolean canDelete) {
        this(context, uris, canDelete, false);
    }

    protected BulkEditForm(@NotNull UiContext context, @NotNull Set<String> uris, boolean canDelete, boolean canModify) {
        this.context = context;
        this.uris = uris;
        this.canDelete = canDelete;
        this.canModify = canModify;
        main = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        // getTableStyleName is called from the constructor, so an override runs before the
        // subclass's own fields are initialized.
        panel = context.create().composite().verticalPanel().setStylePrimaryName(getTableStyleName());
        // initialize, and through it getForPrototype, youCanLabel and addOptions, runs during
        // construction, so subclass overrides cannot rely on fields set in their own constructors.
        initialize();
    }

    protected void initialize() {
        createContent();
        main.setContent(panel);
    }

    private void createContent() {

        SharedPanel titlePanel = context.create().composite().horizontalPanel();
        titlePanel.add(context.create().simple().image("/cydevia/ria/images/dialogs/bulk_operation.png"));
        SharedLabel l = context.create().simple().label(getForPrototype());
        l.setStylePrimaryName("cydevia-BulkEditForm-label");
        titlePanel.add(l);
        panel.add(titlePanel);

        options = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-BulkEditForm-options");

        SharedLabel youCan = context.create().simple().label(youCanLabel());
        options.add(youCan);
        addOptions();
        panel.add(options);

    }

    @NotNull
    protected String getTableStyleName() {
        return "cydevia-TestRunBulkDelete-panel";
    }

    @NotNull
    protected String youCanLabel() {
        return Localization.getString("form.workitem.label.bulkEditYouCan");
    }

    protected abstract void addOptions();

    /**
     * Builds one row: an empty bullet item as a marker, an inline button with the given label,
     * tooltip, enabled state and click handler, and then the message label.
     */
    protected SharedPanel createOption(@NotNull String label, @NotNull String message, @Nullable String toolTip, boolean enabled,
            @NotNull SharedEventHandler handler) {
        SharedPanel option = context.create().composite().horizontalPanel();
        SharedButton optionButton = context.create().button().inline().setLabel(label);
        optionButton.setTitle(toolTip).setEnabled(enabled).setStylePrimaryName("cydevia-BulkEditForm-button");
        optionButton.addClickHandler(handler);
        option.add(context.create().simple().htmlLabel("<ul><li></li></ul>"));
        option.add(optionButton);
        option.add(context.create().simple().label(message));
        return option;
    }

    @NotNull
    public IHTMLJsWidget getContent() {
        // Creates a new wrapper on each call and keeps only the latest one in the field.
        wrapper = new HTMLJsGwtWidget(main);
        return wrapper;
    }

}
