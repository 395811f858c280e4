/*
 * Renders the verdict selector: a label naming the current verdict above a row of toggle buttons,
 * one per option, all inside a panel tinted with the current verdict's color. The buttons act as a
 * single-choice group that this class maintains. A click leads to setSelected, which sends the
 * choice to the model, untoggles the previously selected button, and recolors the panel, the
 * buttons and the label. Untoggling the selected button clears the verdict instead. skipNextClick
 * makes the click handler ignore one invocation after the old button is untoggled in code. Buttons
 * are enabled only in the record model's EXECUTE mode.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ColorUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TrxVerdictSelectorView {

    /**
     * Alpha values used for the background tints: the main panel gets 0.2 and a selected button
     * 0.4, while borders keep the opaque color.
     */
    private final float PANEL_BACKGROUND_OPACITY = 0.2f;
    private final float BUTTON_BACKGROUND_OPACITY = 0.4f;

    /**
     * DEFAULT_COLOR is used when there is no verdict or the verdict has no color;
     * DEFAULT_BUTTON_COLOR is used for every unselected button.
     */
    private final String DEFAULT_COLOR = "#fff6a9";
    private final String DEFAULT_BUTTON_COLOR = "#aaaaaa";

    @NotNull
    private TrxVerdictSelectorModel model;
    @NotNull
    private SharedPanel mainVerdictPanel;
    /**
     * The currently toggled button, or null when none is; it is set while building the buttons and
     * updated in setSelected.
     */
    private SharedToggleButton selectedButton;
    private SharedLabel verdictTitleLabel;
    /**
     * Set just before the previous button is untoggled in code, so that the click handler skips
     * exactly one invocation.
     */
    private boolean skipNextClick = false;

    TrxVerdictSelectorView(@NotNull TrxVerdictSelectorModel model, @NotNull UiContext context) {
        super();
        this.model = model;

        mainVerdictPanel = context.create().composite().verticalPanel();
        mainVerdictPanel.setStylePrimaryName("cydevia-trx-VerdictSelector-mainPanel");

        // The title label is added before the buttons so it sits above them; its text and the
        // panel color both come from the model's current verdict.
        SharedEnumOptionImpl verdict = model.getCurrentVerdict();
        mainVerdictPanel.add(updateVerdictTitle(context, verdict));

        SharedPanel verdictPanel = createSelectorButtons(context);
        mainVerdictPanel.add(verdictPanel);

        String color = getColor(verdict);
        colorizePanel(mainVerdictPanel, color, PANEL_BACKGROUND_OPACITY);
    }

    public @NotNull SharedWidget<?> getWidget() {
        return mainVerdictPanel;
    }

    /**
     * Falls back to DEFAULT_COLOR when the verdict is null or has no color of its own.
     */
    private @NotNull String getColor(@Nullable SharedEnumOptionImpl verdict) {
        String color = null;
        if (verdict != null) {
            color = verdict.getColor();
        }
        if (color == null) {
            color = DEFAULT_COLOR;
        }
        return color;
    }

    /**
     * The border gets the hex color unchanged, while the background gets the same color converted
     * to RGBA with the given opacity, for example 0.2 for the main panel.
     */
    private void colorizePanel(@NotNull SharedWidget widget, @NotNull String color, float opacity) {
        ColorUtils.RGBA rgbaColor = ColorUtils.hex2RGBA(color, opacity);
        widget.setStyleProperty("borderColor", color);
        widget.setStyleProperty("backgroundColor", rgbaColor.toCSS());
    }

    /**
     * Creates the label on the first call and relabels the same instance afterwards, showing empty
     * text when there is no verdict. It returns the label so the constructor can add it; later
     * callers ignore the result.
     */
    private @NotNull SharedLabel updateVerdictTitle(@NotNull UiContext context, @Nullable SharedEnumOptionImpl currentVerdict) {
        if (verdictTitleLabel == null) {
            verdictTitleLabel = context.create().simple().label("");
            verdictTitleLabel.setStylePrimaryName("cydevia-trx-VerdictSelector-verdictLabel");
        }
        String label = "";
        if (currentVerdict != null) {
            label = currentVerdict.getLabel();
        }
        verdictTitleLabel.setLabel(label);
        return verdictTitleLabel;
    }

    private @NotNull SharedPanel createSelectorButtons(@NotNull UiContext context) {
        SharedPanel buttonPanel = context.create().composite().horizontalPanel();
        List<SharedEnumOptionImpl> verdictOptions = model.getVerdictOptions();
        // The index is kept so the first and last buttons get their dependent style names; with a
        // single option, that button gets both.
        for (int i = 0; i < verdictOptions.size(); i++) {
            SharedEnumOptionImpl verdictOption = verdictOptions.get(i);
            SharedToggleButton button = createVerdictButton(context, verdictOption);
            // Every button starts gray. The one createVerdictButton toggled, because it matches
            // the current verdict, is recolored and remembered as selectedButton.
            colorizePanel(button, DEFAULT_BUTTON_COLOR, BUTTON_BACKGROUND_OPACITY);
            if (button.isToggled()) {
                selectedButton = button;
                colorizePanel(button, getColor(verdictOption), BUTTON_BACKGROUND_OPACITY);
            }
            buttonPanel.add(button);

            // mark the first and last buttons with dependent style names
            if (i == 0) {
                button.addStyleDependentName("first");
            }
            if (i == verdictOptions.size() - 1) {
                button.addStyleDependentName("last");
            }
        }
        return buttonPanel;
    }

    /**
     * Branches on the clicked button's toggle state: toggled selects its verdict, untoggled clears
     * the verdict.
     */
    void setSelected(@NotNull UiContext context, @NotNull SharedToggleButton button, @NotNull SharedEnumOptionImpl verdictOption) {
        if (button.isToggled()) {
            model.setVerdict(verdictOption.getId());
            colorizePanel(mainVerdictPanel, getColor(verdictOption), PANEL_BACKGROUND_OPACITY);
            if (selectedButton != null) {
                colorizePanel(selectedButton, DEFAULT_BUTTON_COLOR, BUTTON_BACKGROUND_OPACITY);
                // The flag is set before untoggling the old button. That way a handler invocation
                // for the old button is skipped instead of reaching the else branch, which would
                // set the verdict back to null.
                skipNextClick = true;
                selectedButton.setToggled(false);
            }
            selectedButton = button;
            colorizePanel(selectedButton, getColor(verdictOption), BUTTON_BACKGROUND_OPACITY);
            updateVerdictTitle(context, verdictOption);
        } else {
            // Clicking the selected button again leaves no verdict: the model gets null, the label
            // empties and the panel returns to DEFAULT_COLOR.
            model.setVerdict(null);
            if (selectedButton != null) {
                colorizePanel(selectedButton, DEFAULT_BUTTON_COLOR, BUTTON_BACKGROUND_OPACITY);
                selectedButton.setToggled(false);
                selectedButton = null;
            }
            updateVerdictTitle(context, null);
            colorizePanel(mainVerdictPanel, DEFAULT_COLOR, PANEL_BACKGROUND_OPACITY);
        }
    }

    private @NotNull SharedToggleButton createVerdictButton(@NotNull UiContext context, @NotNull SharedEnumOptionImpl verdictOption) {
        SharedToggleButton button = context.create().button().toggleTableBased();
        button.setEnabled(model.testRecordModel().getMode() == TrxTestRecordModel.Mode.EXECUTE);
        // The button starts toggled when its option equals the model's current verdict.
        button.setToggled(verdictOption.equals(model.getCurrentVerdict()));
        button.ensureDebugId("cydevia-trx-VerdictSelector-verdictButton-" + verdictOption.getId());
        button.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The flag is reset even when the invocation is skipped, so only one invocation is
                // ever ignored.
                if (!skipNextClick) {
                    setSelected(context, button, verdictOption);
                }
                skipNextClick = false;
            }

        });
        String icon = verdictOption.getIcon();
        String label = verdictOption.getLabel();
        // An icon takes precedence over the label on the button face, but the label is always set
        // as the title.
        if (icon != null) {
            button.setIcon(icon);
        } else {
            button.setLabel(label);
        }
        button.setTitle(label);
        button.setStylePrimaryName("cydevia-trx-VerdictSelector-verdictButton");
        return button;
    }

}
