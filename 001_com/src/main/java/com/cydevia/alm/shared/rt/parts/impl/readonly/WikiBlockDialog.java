/*
 * Wraps a 700 by 520 dock-layout dialog with a localized help label at the top, a text area in the
 * centre and OK and Cancel buttons. Callers set the text, call show with an OK callback, and read
 * the text back through getAreaValue inside that callback. OK closes the dialog before running the
 * callback, so the area value is still readable then. show stores the callback, so it must be
 * called before OK can act.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog used for modification of a wiki content.
 */
public class WikiBlockDialog {

    /**
     * Public so that styling code can target the text area by this primary style name.
     */
    public static final String AREA_CLASS = "cydevia-dle-WikiBlockDialog-Area";

    private final @NotNull UiContext context;
    private final @NotNull SharedDialog dialog;
    private final @NotNull SharedDockLayoutPanel dockLayoutPanel;
    private final @NotNull SharedTextArea area;
    private Runnable okCallback;

    /** Constructor */
    public WikiBlockDialog(@NotNull UiContext context) {
        this.context = context;
        // Fixed 700 by 520 size with a localized title.
        dialog = context.create().composite().dockLayoutDialog(700, 520, false)
                .addStyleName("cydevia-dle-WikiBlockDialog")
                .title(context.localization().getString("dialog.wikicontent.wikiContent"));

        dockLayoutPanel = context.create().composite().dockLayoutPanel();
        dialog.setContent(dockLayoutPanel);

        // The help label is docked north before the text area fills the centre.
        createHelp();

        area = context.create().input().textArea().setStylePrimaryName(AREA_CLASS);

        dockLayoutPanel.setCenter(area);
        createButtons();
    }

    /** This method creates the help for this section.*/
    private void createHelp() {
        // label
        SharedHtmlLabel help = context.create().simple().htmlLabel(context.localization().getString("dialog.wikicontent.help"));
        // Reserves 70 units of height at the top for the help text.
        dockLayoutPanel.addNorth(help, 70);
    }

    private void createButtons() {
        dialog.addGreenButton(context.localization().getString("clientDialog.button.ok"), false).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Closes first, then hands control to the callback stored by show.
                dialog.close();
                okCallback.run();
            }
        });
        // Cancel gets no handler here, so it never runs the callback.
        dialog.addButton(context.localization().getString("clientDialog.button.cancel"), true);
    }

    /** Set value for {@link #area}*/
    public void setAreaValue(String value) {
        area.setValue(value);
    }

    /** Returns current value of the {@link #area}.*/
    public @NotNull String getAreaValue() {
        return area.getValue();
    }

    /** Shows the dialog*/
    public void show(@Nullable SharedWidget referenceWidget, @NotNull Runnable okCallback) {
        // Replaces any callback from an earlier show on the same dialog.
        this.okCallback = okCallback;
        dialog.show(referenceWidget);
        // Focus is requested after showing so the area can take it once it is visible.
        area.setFocusLater();
    }

}
