/*
 * A labelled text input with a filter icon and an OK button, used to commit a query value and then
 * run a callback. confirmedValue holds the last committed text, and the OK button is visible only
 * while the input differs from it. Clicking OK, or pressing Enter while the text differs, stores
 * the input text as confirmed and then runs queryClick; callers read the result through
 * getConfirmedQueryValue. setParameterValue commits a value the same way but does not run the
 * callback.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryComponent {

    public static final String QUERY_COMPONENT_OK_BUTTON = "cydevia-DependentEnum-QueryComponent-MainGrid-QueryOKButton";
    public static final String QUERY_COMPONENT_QUERY_INPUT_STYLE = "cydevia-DependentEnum-QueryComponent-MainGrid-QueryInput";
    public static final String QUERY_COMPONENT_MAIN_GRID_STYLE = "cydevia-DependentEnum-QueryComponent-MainGrid";

    @NotNull
    private final UiContext context;
    @NotNull
    private final Runnable queryClick;
    private SharedInput input;
    private SharedGrid grid;
    private SharedButton button;
    @Nullable
    private String confirmedValue;

    public QueryComponent(@NotNull final UiContext context, @NotNull final Runnable queryClick, @Nullable final String fieldLabel) {
        this.context = context;
        this.queryClick = queryClick;
        // The label goes through StringUtils.getNotNull, so createQueryComponent always receives a
        // non-null string.
        createQueryComponent(StringUtils.getNotNull(fieldLabel));
    }

    private void createQueryComponent(@NotNull final String fieldLabel) {
        // Cell (0,0) holds the label, (0,1) is left empty, (1,0) holds the icon and input, and
        // (1,1) holds the OK button.
        grid = context.create().composite().grid().resize(2, 2).setStylePrimaryName(QUERY_COMPONENT_MAIN_GRID_STYLE);
        createQueryInput(fieldLabel);
        createButton();

        // Must come after createButton, since updateButtonState dereferences button; it sets the
        // button's starting visibility from input and confirmedValue.
        updateButtonState();
    }

    private void createQueryInput(@NotNull final String fieldLabel) {
        getLabelCell().setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-ParameterLabel")
                .setWidget(context.create().simple().label(fieldLabel + context.localization().getString("definition.colon")));
        // Clears cell (0,1) so the label row has nothing in its second column.
        grid.getCell(0, 1).setWidget(null);
        final SharedGrid inputGrid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-InputGrid");
        final SharedImage image = context.create().simple().image("/cydevia/ria/images/control/filtericon.gif").setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-FilterImage");
        inputGrid.getCell(0, 0).setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-FilterImageCell").setWidget(image);
        input = context.create().input().plain().setStylePrimaryName(QUERY_COMPONENT_QUERY_INPUT_STYLE)
                .setChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        updateButtonState();
                    }
                });
        input.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Enter commits only when the text differs from the confirmed value, so pressing
                // Enter again without editing does not run queryClick a second time.
                if (event != null && event.isKey().enter() && isInputValueChanged()) {
                    handleOk();
                }
            }
        });
        inputGrid.getCell(0, 1).setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-InputCell").setWidget(input);
        getQueryInputCell().setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-QueryInputCell").setWidget(inputGrid);
    }

    @NotNull
    private SharedGridCell getLabelCell() {
        return grid.getCell(0, 0);
    }

    private void createButton() {
        button = context.create().button().plain().setLabel(context.localization().getString("definition.ok"))
                .setStylePrimaryName(QUERY_COMPONENT_OK_BUTTON);
        button.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                handleOk();
            }
        });
        grid.getCell(1, 1).setWidget(button);
    }

    private void handleOk() {
        // The value is committed before the callback runs, so queryClick already sees the new
        // value through getConfirmedQueryValue, and the OK button is hidden again.
        setParameterValue(input.getValue());
        queryClick.run();
    }

    @NotNull
    private SharedGridCell getQueryInputCell() {
        return grid.getCell(1, 0);
    }

    private void updateButtonState() {
        button.setVisible(isInputValueChanged());
    }

    private boolean isInputValueChanged() {
        // Compared through StringUtils.areEqual because confirmedValue is null until the first
        // commit.
        return !StringUtils.areEqual(confirmedValue, input.getValue());
    }

    public void setVisible(final boolean isVisible) {
        grid.setVisible(isVisible);
    }

    public void setParameterValue(@Nullable final String value) {
        input.setValue(value);
        // Reads the value back from the input instead of keeping the argument, so confirmedValue
        // matches exactly what the input holds and the button hides.
        confirmedValue = input.getValue();
        updateButtonState();
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return grid;
    }

    @Nullable
    public String getConfirmedQueryValue() {
        // The stored value is passed through StringUtils.getNullOrNotEmpty before it is returned.
        return StringUtils.getNullOrNotEmpty(confirmedValue);
    }

}
