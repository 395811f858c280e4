/*
 * Shows a clickable bar with an error icon and a message label, visible only while a non-blank
 * message is set. Clicks on the focus panel run the registered Runnables. setMessage updates the
 * label and the bar's visibility. When the text changes, it also calls panelUpdated on the view's
 * validation panel so listeners can react to the new height. getPanelHeight derives that height
 * from the same blank test that setMessage uses for visibility.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleUniversalValidationPanel {

    @NotNull
    private final DleModel model;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedFocusPanel panel;

    @NotNull
    private final SharedPanel horizontalPanel;

    @NotNull
    private final SharedLabel message;

    /**
     * Keeps the caller's raw value, which may be null, apart from the label (which gets "" for
     * null), so change detection and the height see what was actually set.
     */
    @Nullable
    private String messageText;

    /**
     * Filled through addClickHandler(Runnable) and run in insertion order on every click; nothing
     * removes entries.
     */
    @NotNull
    private StrictListImpl<Runnable> clickHandlers = new StrictListImpl<Runnable>();

    public DleUniversalValidationPanel(@NotNull final DleModel model, @NotNull final UiContext context) {
        this.model = model;
        this.context = context;

        this.panel = context.create().composite().focusPanel().setStylePrimaryName("cydevia-dle-InfoPanel"); //$NON-NLS-1$
        this.horizontalPanel = context.create().composite().horizontalPanel().verticalAlignment().middle().setStylePrimaryName(
                "cydevia-dle-InfoPanel-Table"); //$NON-NLS-1$
        this.message = context.create().simple().label("").setStylePrimaryName("cydevia-dle-InfoPanel-Message"); //$NON-NLS-1$
        // The handler list already exists from its field initializer, so wiring the panel click
        // here is safe before any Runnable is registered.
        addClickHandler();
        createContent();
    }

    private void addClickHandler() {
        this.panel.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                fireClickHandlers();
            }
        });
    }

    void setTooltip(@Nullable String tooltip) {
        this.panel.setTitle(tooltip);
    }

    void addClickHandler(@NotNull Runnable clickHandler) {
        this.clickHandlers.add(clickHandler);
    }

    private void createContent() {
        this.horizontalPanel.add(this.context.create().simple().image("/cydevia/ria/images/error_occured.gif").setStylePrimaryName( //$NON-NLS-1$
                "cydevia-dle-InfoPanel-Icon")); //$NON-NLS-1$
        this.horizontalPanel.add(this.message);
        this.horizontalPanel.setSize(this.message, "100%"); //$NON-NLS-1$

        this.panel.setContent(this.horizontalPanel);
    }

    private void fireClickHandlers() {
        for (Runnable handler : this.clickHandlers) {
            handler.run();
        }
    }

    @NotNull
    SharedWidget<?> getWidget() {
        return this.panel;
    }

    /**
     * Example: setting "Field X is required" shows the bar; setting "   " afterwards keeps the
     * label text but hides the bar, because isEmptyTrimmed ignores whitespace.
     */
    public void setMessage(@Nullable final String value) {
        String oldValue = this.messageText;
        this.messageText = value;
        this.message.setLabel(value != null ? value : ""); //$NON-NLS-1$
        this.panel.setVisible(!StringUtils.isEmptyTrimmed(value));

        // Only a change in text, as judged by StringUtils.areEqual, notifies the view, so setting
        // the same message again triggers no extra update.
        if (!StringUtils.areEqual(oldValue, messageText)) {
            this.model.getView().getValidationPanel().panelUpdated();
        }
    }

    /**
     * Fixed 30 for a visible bar, 0 for a hidden one; the blank test matches setMessage, so the
     * height reported agrees with visibility.
     */
    public int getPanelHeight() {
        return StringUtils.isEmptyTrimmed(this.messageText) ? 0 : 30;
    }
}
