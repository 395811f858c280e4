/*
 * Base for an error bar: a clickable panel holding an error icon, a message label, and previous
 * and next buttons separated by a bar. The constructor builds the widgets, attaches the panel
 * click handler, lays out the content and then sets visibility, so subclass overrides of
 * createContent or setVisible run inside the superclass constructor. Every click ends in navigate,
 * with fromPanel telling whether it came from the panel body or from a button.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWorkItemValidationPanel {
    protected final @NotNull
    UiContext context;
    protected final @NotNull
    SharedFocusPanel panel;
    protected final @NotNull
    SharedPanel horizontalPanel;
    protected final @NotNull
    SharedLabel message;
    /**
     * Null or blank text keeps the base panel hidden; see setVisible.
     */
    protected @Nullable
    String messageText = null;

    public AbstractWorkItemValidationPanel(@NotNull UiContext context) {
        this.context = context;
        this.panel = context.create().composite().focusPanel().setStylePrimaryName("cydevia-dle-InfoPanel").setTitle(context.localization().getString("richtext.validationbar.tooltip"));
        this.horizontalPanel = context.create().composite().horizontalPanel().verticalAlignment().middle().setStylePrimaryName("cydevia-dle-InfoPanel-Table");
        this.message = context.create().simple().label("").setStylePrimaryName("cydevia-dle-InfoPanel-Message");
        addClickHandler();
        createContent();
        setVisible();
    }

    private void addButtonPrevious() {
        horizontalPanel.add(context.create().button().plain()
                .setLabel(context.localization().getString("richtext.validationbar.button.previous"))
                .setStylePrimaryName("cydevia-dle-InfoPanel-Button")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        if (event != null) {
                            // Stopping propagation keeps the enclosing panel's click handler from
                            // also running navigate for the same click.
                            event.stopPropagation();
                        }
                        navigate(true, false);
                    }
                }));
    }

    private void addButtonNext() {
        horizontalPanel.add(context.create().button().plain()
                .setLabel(context.localization().getString("richtext.validationbar.button.next"))
                .setStylePrimaryName("cydevia-dle-InfoPanel-Button")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        if (event != null) {
                            event.stopPropagation();
                        }
                        navigate(false, false);
                    }
                }));
    }

    /**
     * Any click on the panel body calls navigate with fromPanel true; subclasses decide whether
     * that moves anything.
     */
    public void addClickHandler() {
        this.panel.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                navigate(false, true);
            }
        });
    }

    protected void createContent() {
        horizontalPanel.add(context.create().simple()
                .image("/cydevia/ria/images/error_occured.gif").setStylePrimaryName("cydevia-dle-InfoPanel-Icon"));
        horizontalPanel.add(message);
        // The message cell takes the full remaining width, leaving the icon, buttons and separator
        // at their natural size.
        horizontalPanel.setSize(message, "100%");
        addButtonPrevious();
        horizontalPanel.add(context.create().simple().label("|"));
        addButtonNext();
        panel.setContent(horizontalPanel);
    }

    protected void setVisible() {
        // Visible only when the message has non-whitespace text; subclasses may override this with
        // their own rule.
        panel.setVisible(!StringUtils.isEmptyTrimmed(messageText));
    }

    public abstract void navigate(boolean previous, boolean fromPanel);

    public @NotNull
    SharedWidget<?> getWidget() {
        return panel;
    }
}
