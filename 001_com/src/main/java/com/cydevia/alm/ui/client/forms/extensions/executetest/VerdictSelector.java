package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row of toggle buttons, one per verdict; at most one is down. A click is handed to the callback,
 * which decides whether and when the new selection takes effect.
 */
public class VerdictSelector {

    /**
     * Decides about a selection the user asked for.
     */
    public interface VerdictSelectorCallback {
        /**
         * @param statusId the verdict to select, or null to clear the selection
         * @param performSelectionCallback makes the selection take effect when called
         */
        void handleSelection(@Nullable String statusId, @NotNull IJSCallback performSelectionCallback);
    }

    @NotNull
    private final HorizontalPanel panel = new HorizontalPanel();
    @NotNull
    private final Map<String, ToggleButton> buttons = new LinkedHashMap<String, ToggleButton>();
    @Nullable
    private VerdictSelectorCallback callback;
    @Nullable
    private String selection;

    /**
     * @param readOnly whether the buttons cannot be clicked
     */
    public VerdictSelector(@NotNull List<JSEnumOption> options, boolean readOnly) {
        panel.setStylePrimaryName("cydevia-VerdictSelector");
        // Option ids must not be null, since equals is called on them in the click handler.
        for (final JSEnumOption option : options) {
            String iconUrl = option.getIconUrl();
            // An option with an icon shows the icon, and one without shows its label; the title
            // shows the label as a tooltip.
            final ToggleButton button = iconUrl != null ? new ToggleButton(new Image(iconUrl)) : new ToggleButton(option.getLabel());
            button.setTitle(option.getLabel());
            // Read-only only blocks clicks; setSelection still changes which button is down.
            button.setEnabled(!readOnly);
            button.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // The toggle is undone at once; the callback decides about the new state.
                    button.setDown(option.getId().equals(selection));
                    // Clicking the selected verdict asks to clear the selection, and clicking any
                    // other asks to select it.
                    checkAndPerformSelection(option.getId().equals(selection) ? null : option.getId());
                }
            });
            // With duplicate ids the later button replaces the earlier one in the map, so
            // setSelection no longer updates the earlier one.
            buttons.put(option.getId(), button);
            panel.add(button);
        }
    }

    /**
     * Uses the small style of the buttons.
     */
    @NotNull
    public VerdictSelector small() {
        panel.addStyleDependentName("small");
        return this;
    }

    @NotNull
    public VerdictSelector callback(@NotNull VerdictSelectorCallback callback) {
        // This replaces any earlier callback; only one is kept.
        this.callback = callback;
        return this;
    }

    @NotNull
    public Widget getWidget() {
        return panel;
    }

    @Nullable
    public String getSelection() {
        return selection;
    }

    /**
     * Selects the verdict (null clears the selection) without asking the callback.
     */
    public void setSelection(@Nullable String statusId) {
        // Null or an id with no button leaves every button up, but the value is still stored.
        this.selection = statusId;
        for (Map.Entry<String, ToggleButton> entry : buttons.entrySet()) {
            entry.getValue().setDown(entry.getKey().equals(statusId));
        }
    }

    /**
     * Asks the callback about selecting the verdict, as if the user clicked it; without a
     * callback the verdict is selected at once.
     */
    public void checkAndPerformSelection(@Nullable final String statusId) {
        IJSCallback perform = new IJSCallback() {
            @Override
            public void callBack() {
                setSelection(statusId);
            }
        };
        // The callback may call perform later or never; until it does, selection and buttons stay
        // as they were.
        if (callback != null) {
            callback.handleSelection(statusId, perform);
        } else {
            perform.callBack();
        }
    }
}
