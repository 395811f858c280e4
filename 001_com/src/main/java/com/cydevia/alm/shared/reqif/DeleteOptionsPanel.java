/*
 * Builds the delete-options section of the specification configuration: a bold title, a radio
 * group with three choices (ignore, move to trash, change status) and a combo of statuses. The
 * choice is kept in the parent configuration as one string: "ignore", "moveToTrash", or "status:"
 * followed by a status id. fillDeleteStatus works out the statuses that every type with a "status"
 * attribute shares and passes them to setAvailableStatuses. That method fills the combo, reselects
 * the saved status and only then sets isInitialized, so combo changes write to the parent only
 * after the items exist.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteOptionsPanel {

    /**
     * Each constant is written to the parent unchanged, except CHANGE_STATUS_OPTION, which is a
     * prefix that gets the status id appended, e.g. "status:closed".
     */
    public static final String MOVE_TO_TRASH_OPTION = "moveToTrash";
    public static final String IGNORE_OPTION = "ignore";
    public static final String CHANGE_STATUS_OPTION = "status:";

    @NotNull
    private UiContext context;

    @NotNull
    private SharedPanel content;

    @NotNull
    private SharedRadioButtonGroup options;

    private SharedRadioButton statusOption;

    private SharedCombo<SharedItemImplWithId<SharedItemImpl>> statusCombo;

    @NotNull
    private SpecificationConfigurationData parent;

    /**
     * Read once from the parent in the constructor and never reassigned; the handlers update the
     * parent only, so selectStatus always restores the value the panel was built with.
     */
    private String deleteOption;

    /**
     * Stays false until setAvailableStatuses has filled the combo; while false,
     * selectDeleteStatusOption does nothing.
     */
    private boolean isInitialized;

    public DeleteOptionsPanel(@NotNull UiContext context, @NotNull SpecificationConfigurationData parent) {

        this.context = context;
        this.parent = parent;
        this.deleteOption = parent.getDeleteOption();
        this.content = context.create().composite().verticalPanel().addStyleName("cydevia-reqif-well");

        content.add(createTitle());

        // The combo must exist before the radio buttons, because the constructor adds it to the
        // panel and setAvailableStatuses disables it.
        createStatusCombo();

        // The group has to exist before the three create methods run, since each of them creates
        // its button from it.
        options = context.create().input().radioButtonGroup();
        content.add(createIgnoreOption());
        content.add(createRecycleOption());

        content.add(createStatusOption());
        content.add(statusCombo);
    }

    public void createStatusCombo() {
        statusCombo = ((SharedCombo<SharedItemImplWithId<SharedItemImpl>>) context.create().input().combo().addStyleName("cydevia-reqif-deleteStatusSelection")).addSelectionChangedHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                selectDeleteStatusOption();
            }
        });
    }

    @NotNull
    private SharedRadioButton createIgnoreOption() {

        // Selected when the saved option is "ignore" or there is none, so a null option falls back
        // to ignore.
        SharedRadioButton option = options.createRadioButton().setText(context.localization().getString("dialog.reqif.mainConfiguration.deleteOptionIgnore")).addValueChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                statusCombo.setEnabled(false);
                parent.setDeleteOption(IGNORE_OPTION);
            }

        }).setValue(IGNORE_OPTION.equals(deleteOption) || deleteOption == null);
        return option;
    }

    private SharedRadioButton createRecycleOption() {
        SharedRadioButton option = options.createRadioButton().setText(context.localization().getString("dialog.reqif.mainConfiguration.deleteOptionRemove")).addValueChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                statusCombo.setEnabled(false);
                parent.setDeleteOption(MOVE_TO_TRASH_OPTION);
            }
        }).setValue(MOVE_TO_TRASH_OPTION.equals(deleteOption));
        return option;
    }

    @NotNull
    private SharedRadioButton createStatusOption() {
        // Enabling the combo and writing the current selection at once means picking this option
        // stores e.g. "status:closed" without touching the combo again; the button starts selected
        // for any saved value that begins with "status:".
        SharedRadioButton option = options.createRadioButton().setText(context.localization().getString("dialog.reqif.mainConfiguration.deleteOptionStatus")).addValueChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                statusCombo.setEnabled(true);
                selectDeleteStatusOption();
            }
        }).setValue(deleteOption != null && deleteOption.startsWith(CHANGE_STATUS_OPTION));
        // Kept in a field so setAvailableStatuses can disable it when no status is available.
        statusOption = option;
        return option;
    }

    @NotNull
    private SharedLabel createTitle() {
        return context.create().simple().label(context.localization().getString("dialog.reqif.mainConfiguration.deleteOptionsTitle")).addStyleName("cydevia-reqif-boldText");
    }

    @NotNull
    public SharedWidget getContent() {
        return content;
    }

    public void setAvailableStatuses(@NotNull Map<String, String> allowedValues) {
        List<SharedItemImplWithId<SharedItemImpl>> items = new LinkedList<SharedItemImplWithId<SharedItemImpl>>();
        // Items keep the map's iteration order, which is sorted by id when called from
        // fillDeleteStatus.
        if (!allowedValues.isEmpty()) {
            for (Map.Entry<String, String> status : allowedValues.entrySet()) {
                items.add(new SharedItemImplWithId<SharedItemImpl>(status.getKey(), status.getValue()));
            }
        } else {
            // With no statuses, a single placeholder item is shown and both the status option and
            // the combo are disabled, so the placeholder cannot be chosen.
            items.add(new SharedItemImplWithId<SharedItemImpl>("null", context.localization().getString("dialog.reqif.mainConfiguration.noStatusFound")));
            statusOption.setEnabled(false);
            statusCombo.setEnabled(false);
        }
        statusCombo.setItems(new ImmutableStrictList<SharedItemImplWithId<SharedItemImpl>>(items));
        selectStatus(deleteOption);
        // Set only after the items are in place and the saved status is selected, so changes made
        // while filling the combo do not overwrite the parent's option.
        setInitialized(true);
    }

    private void selectStatus(@Nullable String deleteOption) {
        if (deleteOption == null || !deleteOption.contains(":")) {
            return;
        }

        // Takes the part after the colon, e.g. "status:closed" gives "closed"; if no item has that
        // id, the combo selection is left as it was.
        String option = deleteOption.split(":")[1];
        for (final SharedItemImplWithId<SharedItemImpl> item : statusCombo.getItems()) {
            if (item.getId().equals(option)) {
                statusCombo.select(item);
                break;
            }
        }

    }

    private void selectDeleteStatusOption() {
        if (isInitialized) {
            // Assumes the combo has a selected item whenever this runs after initialization.
            String selectedStatus = ObjectUtils.notNull(statusCombo.getSelectedItem()).getId();
            parent.setDeleteOption(CHANGE_STATUS_OPTION + selectedStatus);
        }
    }

    public void fillDeleteStatus(@NotNull ImmutableStrictList<TypeMetadata> typeMetadatas) {
        // A TreeMap keeps the ids sorted. Example: type A allows {open, closed} and type B allows
        // {closed, done}, so the result is {closed}, with the label taken from type A. Types
        // without a "status" attribute do not change the result, and if no type has one the map
        // stays empty and the placeholder is shown.
        SortedMap<String, String> allowedValues = new TreeMap<>();
        boolean seenStatusType = false;

        for (TypeMetadata typeData : typeMetadatas) {
            for (AttributeMetadata attData : typeData.getContent()) {
                if ("status".equals(attData.getId())) {
                    Map<String, String> statusForType = new HashMap<>();
                    // A status attribute with no allowed values counts as an empty set: as the
                    // first such type it seeds nothing, and later it empties the intersection.
                    if (attData.getAllowedValues() != null) {
                        for (OptionValue option : ObjectUtils.notNull(attData.getAllowedValues())) {
                            statusForType.put(option.getId(), option.getLabel());
                        }
                    }
                    // The first type with a "status" attribute seeds the result. Later types
                    // intersect it, so an empty intersection stays empty.
                    if (!seenStatusType) {
                        allowedValues.putAll(statusForType);
                        seenStatusType = true;
                    } else {
                        allowedValues.keySet().retainAll(statusForType.keySet());
                    }
                }
            }
        }
        setAvailableStatuses(allowedValues);
    }

    /**
     * Public, so callers can also switch off writes from the combo to the parent.
     */
    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }
}
