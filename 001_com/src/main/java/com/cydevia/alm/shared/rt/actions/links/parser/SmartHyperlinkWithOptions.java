/*
 * Adds an enum render option to a smart link. options holds every constant offered, and option
 * holds the current choice, which starts at the first constant marked default. Subclasses fill
 * optionsForView with the label of each option to show. getOptionWidgets turns each entry into a
 * radio button, checks the current one, and for the custom option in a non-popup dialog adds a
 * label input. Choosing a button sets option and fires the change handlers. getIdFromOption and
 * getOptionFromId map constants to lower-case ids, and initializeIfNeeded reads the id from
 * data-option-id.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SmartHyperlinkWithOptions<T extends Enum<T> & SmartHyperlinkWithOptions.Option> extends SmartHyperlinkWithScope {
    public static final String ATTR_OPTION_ID = "data-option-id";

    @NotNull
    protected Map<T, String> optionsForView = new LinkedHashMap<T, String>();
    @NotNull
    protected Map<T, String> optionsForEditor = new LinkedHashMap<T, String>();

    /**
     * Null when no constant reports isDefault.
     */
    protected T option;

    protected T[] options;

    protected SmartHyperlinkWithOptions() {

    }

    protected SmartHyperlinkWithOptions(@NotNull ReadOnlyTransaction transaction, @Nullable String projectId, @NotNull T[] options) {
        super(transaction, projectId);
        this.options = options;
        // Derived from options, so options must be assigned first.
        this.option = getDefaultOption();
    }

    @Nullable
    private T getDefaultOption() {
        for (T option : options) {
            if (option.isDefault()) {
                return option;
            }
        }
        return null;
    }

    @NotNull
    protected final String getIdFromOption(@NotNull T option) {
        // Example: LONG becomes long, and getOptionFromId upper-cases it back.
        return option.name().toLowerCase();
    }

    @SuppressWarnings("unchecked")
    @NotNull
    protected final T getOptionFromId(@Nullable String optionId) {
        // A null id falls back to the default and throws IllegalStateException if none exists. A
        // non-null id that names no constant makes Enum.valueOf throw IllegalArgumentException.
        // The enum type is taken from the current option, so option must be set.
        if (optionId == null) {
            T def = getDefaultOption();
            if (def == null) {
                throw new IllegalStateException("Could not parse option from id: " + optionId);
            }
            return def;
        } else {
            return (T) Enum.valueOf(option.getClass(), optionId.toUpperCase());
        }
    }

    @Override
    @NotNull
    protected List<SharedWidget<?>> getOptionWidgets(@NotNull final UiContext context, @NotNull SharedRadioButtonGroup buttonGroup, boolean isPopup) {
        List<SharedWidget<?>> options = new LinkedList<SharedWidget<?>>();
        for (final Map.Entry<T, String> entry : this.optionsForView.entrySet()) {
            SharedPanel optionsLine =
                    context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-optionPanel");
            final SharedRadioButton optionButton =
                    buttonGroup.createRadioButton().styleNormal().ensureDebugId(entry.getKey().getDebugId()).setHtml(entry.getValue());
            // Checks the button of the current option and sets the insert button to match, before
            // any user action.
            if (option == entry.getKey()) {
                optionButton.setValue(true);
                enableOrDisableInsertButton(context, entry.getKey().isCustom());
            }
            // Default handler only records the choice; for the inline custom option it is replaced
            // below.
            SharedEventHandler handler = new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    optionSelected(context, entry.getKey());
                }
            };

            optionsLine.add(optionButton);
            if (entry.getKey().isCustom()) {
                if (isPopup) {
                    // In a popup the custom option has no inline input; its text is wrapped in the
                    // insertAction message instead.
                    optionButton.setHtml(context.localization().getString("dialog.linkdialog.insertAction", entry.getValue()));
                } else {
                    optionButton.setHtml(entry.getValue() + context.localization().getString("definition.colon"));
                    optionButton.addStyleName("cydevia-LinkDialog-customOption");
                    // The inline input edits the same label field as createLabelPanel, because
                    // both come from createLabelInput.
                    final SharedInput input = createLabelInput(context);
                    optionsLine.add(input).setSize(input, "100%");
                    if (optionButton.getValue()) {
                        input.setFocusLater();
                    }
                    // Focusing the input checks the custom option's button if it is not checked
                    // already.
                    input.addFocusHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            if (!optionButton.getValue()) {
                                optionButton.setValue(true);
                            }
                        }
                    });
                    // Selecting the inline custom option moves focus to its input before recording
                    // the choice.
                    handler = new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            input.setFocus(true);
                            optionSelected(context, entry.getKey());
                        }
                    };
                }
            }
            optionButton.addValueChangeHandler(handler);
            options.add(optionsLine);
        }
        return options;
    }

    protected void optionSelected(@NotNull UiContext context, @NotNull T selected) {
        // Stored before firing, so handlers and validation see the new option.
        this.option = selected;
        fireChangeHandlers(context, selected.isCustom());
    }

    @Override
    @Nullable
    protected String getValidationMessage(@NotNull UiContext context) {
        // Only a custom option with an empty label yields a message. Other options, or no option,
        // yield null, which enables insertion.
        return (this.option != null && this.option.isCustom() && StringUtils.isEmptyTrimmed(getCustomLabel()))
                ? context.localization().getString("dialog.linkdialog.labelIsEmpty.tooltip") : null;
    }

    @Override
    protected void initializeIfNeeded(@Nullable HtmlElement input) {
        super.initializeIfNeeded(input);
        if (input != null) {
            // Re-read whenever an element is given; a missing attribute falls back to the default
            // option.
            this.option = getOptionFromId(input.getAttribute().byName(SmartHyperlinkWithOptions.ATTR_OPTION_ID));
        }
    }

    /**
     * Implemented by option enums: isCustom marks the option that uses the typed label, and
     * isDefault marks the initial choice.
     */
    interface Option extends IsSerializable, Serializable {
        @NotNull
        String getDebugId();

        boolean isCustom();

        boolean isDefault();
    }
}
