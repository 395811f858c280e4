/*
 * Wraps a plain text input in a one-row, two-column grid whose second cell holds a warning image,
 * shown while a caller-supplied ValueValidator rejects the input's value. Validation runs on every
 * key-up and on setValue. Each run updates the icon and its tooltip and, when the result differs
 * from lastValidState, runs the registered valid-state handlers. Most SharedInput calls are
 * forwarded to the inner input, while the grid is returned as the delegate widget. The constructor
 * builds the grid first, then fills its cells, and only then records the initial validity.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.shortcuts.SharedShortcutBuilder;
import com.cydevia.alm.shared.widget.simple.SharedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedInputValidation extends SharedDelegateWidget<SharedInput, SharedInputValidation> implements SharedInput {

    public interface ValueValidator {

        /**
         * @return true if the value is valid
         */
        boolean validate(@Nullable String value);

        /**
         * @return a message to be displayed on the validation symbol as tooltip
         */
        @NotNull
        String getInvalidSymbolValidationMessage(@NotNull UiContext context);

    }

    /**
     * Extra style put on the warning image while the input is disabled; it changes the image's
     * look, not its visibility.
     */
    private static final String VALIDATION_IMAGE_DISABLED_STYLE = "cydevia-InputValidation-IconCell-Disabled";

    private SharedGrid grid;
    private SharedImage validationImage;
    @NotNull
    private final ValueValidator validator;
    /**
     * The real text field. isValueValid reads it, so it must exist before any validation runs; it
     * is protected, so subclasses can reach it.
     */
    protected SharedInput delegatedInput;
    @NotNull
    private final UiContext context;
    @NotNull
    private StrictListImpl<Runnable> validStateChangeHandlers = new StrictListImpl<>();

    /**
     * Starts true, then the constructor stores the real initial result without showing the icon or
     * running handlers, so an initially invalid value shows no warning until the first key-up or
     * setValue.
     */
    private boolean lastValidState = true;

    public SharedInputValidation(@NotNull UiContext context, @NotNull ValueValidator validator) {
        this.context = context;
        this.validator = validator;

        createGrid();
        createDelegatedInputWithValidationHandler();
        createInvalidateIcon();
        this.lastValidState = isValueValid();
    }


    private void createGrid() {
        // Cell (0,0) receives the input and cell (0,1) receives the warning icon.
        grid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-InputValidation");
    }

    private void createDelegatedInputWithValidationHandler() {
        // This listener revalidates after each key release; handlers given to addKeyUpHandler are
        // added to the same input.
        delegatedInput = context.create().input().plain().addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                validateFireHandlersAndUpdateIcon();
            }
        });
        getInputCell().setStylePrimaryName("cydevia-InputValidation-InputCell").setWidget(delegatedInput);
    }


    private SharedGridCell getInputCell() {
        return grid.getCell(0, 0);
    }


    private SharedGridCell getInvalidateIconCell() {
        return grid.getCell(0, 1);
    }

    /**
     * Public so that callers can force a check. Example: lastValidState is true and a keystroke
     * makes the value invalid, so the icon and tooltip appear, the handlers run once and the state
     * becomes false; a further invalid keystroke only refreshes the icon and tooltip.
     */
    public boolean validateFireHandlersAndUpdateIcon() {
        boolean isValueValid = isValueValid();
        showInvalidateIconAndSetupTooltip(!isValueValid);

        if (isValueValid != lastValidState) {
            fireValidStateChangeHandlers();
        }
        this.lastValidState = isValueValid;
        return isValueValid;
    }

    public boolean isValueValid() {
        return validator.validate(delegatedInput.getValue());
    }


    private void createInvalidateIcon() {
        validationImage = context.create().simple().image("/cydevia/ria/images/warning.gif").setVisible(false);
        getInvalidateIconCell().setStylePrimaryName("cydevia-InputValidation-IconCell").setWidget(
                validationImage);
    }

    private void showInvalidateIconAndSetupTooltip(boolean showIcon) {
        validationImage.setVisible(showIcon);
        // Hiding leaves the previous tooltip on the hidden image.
        if (showIcon) {
            validationImage.setTitle(validator.getInvalidSymbolValidationMessage(context));
        }
    }

    @Override
    @NotNull
    public SharedInputValidation setValue(@Nullable String value) {
        delegatedInput.setValue(value);
        // Values set from code are validated too, so the icon and handlers follow them just as
        // they follow typing.
        validateFireHandlersAndUpdateIcon();
        return this;
    }

    @Override
    @NotNull
    public String getValue() {
        return delegatedInput.getValue();
    }

    @Override
    @NotNull
    public SharedInputValidation setChangeHandler(@NotNull SharedEventHandler handler) {
        // Change handlers go to the inner input; validation is not rerun on change events, only on
        // key-up and setValue.
        delegatedInput.setChangeHandler(handler);
        return this;
    }

    @Override
    @NotNull
    public SharedInputValidation setValueChangeHandler(@NotNull SharedEventHandler handler) {
        delegatedInput.setValueChangeHandler(handler);
        return this;
    }

    @Override
    @NotNull
    public SharedShortcutBuilder createShortcut() {
        return delegatedInput.createShortcut();
    }

    @Override
    @NotNull
    public SharedInputValidation setFocus(boolean focus) {
        delegatedInput.setFocus(focus);
        return this;
    }

    @Override
    @NotNull
    public SharedInputValidation setFocusLater() {
        delegatedInput.setFocusLater();
        return this;
    }

    @Override
    @NotNull
    public SharedInput setFocusLaterAndSelectText() {
        return this;
    }

    @NotNull
    @Override
    protected SharedWidget<?> getDelegate() {
        // The delegate is the grid, which holds both the input and the icon, rather than the input
        // itself.
        return grid;
    }

    @NotNull
    @Override
    public SharedInput addKeyDownHandler(@NotNull SharedEventHandler handler) {
        delegatedInput.addKeyDownHandler(handler);
        return this;
    }

    @NotNull
    @Override
    public SharedInputValidation addKeyUpHandler(@NotNull SharedEventHandler handler) {
        delegatedInput.addKeyUpHandler(handler);
        return this;
    }

    @NotNull
    @Override
    public SharedInputValidation setEnabled(boolean enabled) {
        delegatedInput.setEnabled(enabled);
        // Disabling restyles the icon but keeps its visibility; isEnabled reads only the inner
        // input.
        if (enabled) {
            validationImage.removeStyleName(VALIDATION_IMAGE_DISABLED_STYLE);
        } else {
            validationImage.addStyleName(VALIDATION_IMAGE_DISABLED_STYLE);
        }
        return this;
    }

    public SharedInputValidation addValidStateChangeHandler(@NotNull Runnable handler) {
        validStateChangeHandlers.add(handler);
        return this;
    }

    private void fireValidStateChangeHandlers() {
        // Handlers run synchronously inside validateFireHandlersAndUpdateIcon. If one throws, the
        // rest are skipped and lastValidState keeps its old value, since the caller assigns it
        // afterwards.
        for (Runnable handler : validStateChangeHandlers) {
            handler.run();
        }

    }

    @Override
    public boolean isEnabled() {
        return delegatedInput.isEnabled();
    }

    @NotNull
    @Override
    public SharedInput addFocusHandler(@NotNull SharedEventHandler handler) {
        delegatedInput.addFocusHandler(handler);
        return this;
    }

    @NotNull
    @Override
    public SharedInput addBlurHandler(@NotNull SharedEventHandler handler) {
        delegatedInput.addBlurHandler(handler);
        return this;
    }

    @NotNull
    @Override
    public SharedInput setFocusLaterAtPosition(@Nullable Integer pos) {
        delegatedInput.setFocusLaterAtPosition(pos);
        return this;
    }

    @NotNull
    @Override
    public SharedInput setSelectionRange(int pos, int length) {
        delegatedInput.setSelectionRange(pos, length);
        return this;
    }

    @NotNull
    @Override
    public SharedInput setAutocompleteOff() {
        delegatedInput.setAutocompleteOff();
        return this;
    }

    @NotNull
    @Override
    public SharedInput setPlaceholder(@Nullable String value) {
        delegatedInput.setPlaceholder(value);
        return this;
    }
}
