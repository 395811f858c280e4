/*
 * Shows a fixed-width dialog that cannot be resized, with a text label and three buttons: Save,
 * Cancel and Don't Save. Save and Don't Save call the abstract save and dontSave hooks, which
 * subclasses supply, and then close the dialog. show builds a new dialog on each call and returns
 * it to the caller.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SharedSaveDialog {
    /**
     * Both ids are attached to their buttons in addButtons and are public so other code can refer
     * to them.
     */
    public static final String SAVE_DEBUG_ID = "saveId";
    public static final String DONT_SAVE_DEBUG_ID = "dontSaveId";

    @NotNull
    private final UiContext context;

    @NotNull
    private final String title;

    @NotNull
    private final String content;

    public SharedSaveDialog(@NotNull final UiContext context, @NotNull final String title, @NotNull final String content) {
        this.context = context;
        this.title = title;
        this.content = content;
    }

    @NotNull
    public SharedDialog show(@Nullable final SharedWidget<?> referenceWidget) {
        // Each call creates a new modal dialog, 450 wide and not resizable, so calling show twice
        // opens two dialogs.
        final SharedDialog dialog = context.create().composite().dialog().title(title).setWidth(450).setModal(true).setResizeable(false);
        final SharedLabel label = context.create().simple().label(content);
        dialog.setContent(label);
        addButtons(dialog);
        dialog.show(referenceWidget);
        return dialog;
    }

    private void addButtons(@NotNull final SharedDialog dialog) {
        // The hook runs before close, so if save throws, the dialog stays open. The Don't Save
        // button follows the same order.
        dialog.addGreenButton(context.localization().getString("definition.save"), false).ensureDebugId(SAVE_DEBUG_ID).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                save();
                dialog.close();
            }
        });
        // No handler is attached here. This button differs from Don't Save in the boolean passed
        // to addButton.
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        dialog.addButton(context.localization().getString("definition.dontSave"), false).ensureDebugId(DONT_SAVE_DEBUG_ID).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                dontSave();
                dialog.close();
            }
        }).setStyleProperty("marginLeft", "130px");
    }

    public abstract void save();
    public abstract void dontSave();
}
