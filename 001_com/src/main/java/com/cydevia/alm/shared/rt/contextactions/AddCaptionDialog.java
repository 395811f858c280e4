/*
 * Builds a dialog for adding a caption to an image or table. The user types caption text, picks a
 * numbering label from a sorted combo, chooses top or bottom placement, and can add a new label
 * through a nested dialog. The constructor builds every widget at once, starting with the combo,
 * because the prefix label and the toggle state both read its selection. The top or bottom choice
 * for each label is kept as a map from label to "true" or "false" in the context's UI data under
 * one key. That map is read when the selection changes and written when a label is added or the
 * Add button is pressed. Pressing Add stores the placement and last-used label, then passes the
 * label, trimmed text and placement to the subclass's handleOk.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.CaptionManager;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply only handleOk, and the constructor fully builds the dialog, so show can be
 * called on a new instance straight away.
 */
public abstract class AddCaptionDialog {
    /**
     * These ids are given to widgets through ensureDebugId: the main dialog, its new-label button,
     * the nested dialog's input and add button, the caption input, the combo, the Add button and
     * the two toggles.
     */
    public static final String ADD_CAPTION_DIALOG = "addCaptionDialog";
    public static final String CAPTION_DIALOG_NEW_LABEL_BUTTON = "captionDialogNewLabel";
    public static final String CAPTION_NEW_LABEL_ADD_BUTTON = "captionNewLabelAddButton";
    public static final String CAPTION_NEW_LABEL_INPUT = "captionNewLabelInput";
    public static final String CAPTION_INPUT = "captionInput";
    public static final String CAPTION_COMBO = "captionCombo";
    public static final String CAPTION_ADD_BUTTON = "captionAddButton";
    public static final String CAPTION_TOP_TOGGLE = "captionTopToggle";
    public static final String CAPTION_BOTTOM_TOGGLE = "captionBottomToggle";
    /**
     * Style name of the label showing the selected label and " 1 " in front of the caption input.
     */
    public static final String SEQUENCE_LABLE_CLASS = "cydevia-DleAddCaptionDialog-sequenceLabel";
    /**
     * UI data key of the map from label to "true" for top placement or "false" for bottom.
     */
    private static final String CAPTION_SEQUENCES_POSITIONS_KEY = "captionSequences";
    private SharedDialog dialog;
    private SharedInput captionInput;
    private SharedLabel sequenceLabel;
    private SharedToggleButton topButton;
    private SharedToggleButton bottomButton;
    private SharedCombo<SharedItem> sequenceCombo;
    @NotNull private UiContext context;
    private boolean isImage;
    private boolean isTable;
    @NotNull private CaptionManager captionManager;
    
    /**
     * Checks a proposed label: validate keeps the localized message of the failed rule, and
     * getInvalidSymbolValidationMessage returns it, so the message always reflects the most recent
     * validate call.
     */
    private static class SequenceValidator implements SharedInputValidation.ValueValidator {
        
        @Nullable
        private String message = null;
        @NotNull private final UiContext context;


        public SequenceValidator(@NotNull UiContext context) {
            this.context = context;
        }

        @Override
        public boolean validate(@Nullable String value) {
            // The message is reset so that a failure from an earlier value does not survive a
            // later valid one.
            message = null;
            
            // The rules are checked in order: null or whitespace only, longer than 40 characters,
            // contains a double quote, contains a backslash. Only the first failure is reported,
            // so a 45-character value with a quote gets the length message.
            if (value == null || StringUtils.isEmptyTrimmed(value)) {
                message = this.context.localization().getString("dialog.addCaption.dialog.newLabelDialog.emptyMessage"); 
            } else if (value.length() > 40) {
                message = this.context.localization().getString("dialog.addCaption.dialog.newLabelDialog.longMessage");
            } else if (value.contains("\"")) { 
                message = this.context.localization().getString("dialog.addCaption.dialog.newLabelDialog.validation", new String[] { "\"" });
            } else if (value.contains("\\")) { 
                message = this.context.localization().getString("dialog.addCaption.dialog.newLabelDialog.validation", new String[] { "\\" });
            }
            
            // The value is valid exactly when none of the rules set a message.
            return message == null; 
        }

        @NotNull
        @Override
        public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
            // After a valid value the message is null, so it is turned into a non-null string to
            // meet the annotation.
            return StringUtils.getNotNull(message);
        }
    }
    
    /**
     * isImage and isTable are used only to pick the initial combo selection, and only when
     * captionManager has no last-used label.
     */
    public AddCaptionDialog(@NotNull UiContext context, boolean isImage, boolean isTable, @NotNull CaptionManager captionManager) {
        this.context = context;
        this.isImage = isImage;
        this.isTable = isTable;
        this.captionManager = captionManager;
        createDialog();
    }

    private void createDialog() {
        // The combo must exist before the prefix label and the toggles are built, since
        // getSequence and setupToggleButtons read its selection.
        createCombo();
        captionInput = context.create().input().plain().ensureDebugId(CAPTION_INPUT).setStylePrimaryName("cydevia-DleAddCaptionDialog-captionInput").setWidth(100).setFocusLater();
        // The prefix reads, for example, "Table 1 " and is refreshed by the combo's selection
        // handler.
        sequenceLabel = context.create().simple().label(getSequence() + " 1 ").setStylePrimaryName(SEQUENCE_LABLE_CLASS);

        SharedLocalization localization = context.localization();

        // The grid has four rows and two columns: caption, placement toggles, label combo, and the
        // new-label button in the last row's second column.
        SharedGrid dialogGrid = context.create().composite().grid().resize(4, 2);
        dialogGrid.getCell(0, 0).setWidget(
                context.create().simple().label(localization.getString("dialog.addCaption.label.caption") + localization.getString("definition.colon")).setWidth(60).setStylePrimaryName("cydevia-DleAddCaptionDialog-label"));

        dialogGrid.getCell(0, 1).setWidget(context.create().composite().horizontalPanel().add(sequenceLabel).add(captionInput).setStylePrimaryName("cydevia-DleAddCaptionDialog-horizontalPanel"));
        dialogGrid.getCell(1, 0).setWidget(context.create().simple().label(localization.getString("dialog.addCaption.label.showAt") + localization.getString("definition.colon")).setStylePrimaryName("cydevia-DleAddCaptionDialog-label"));
        dialogGrid.getCell(1, 1).setWidget(createToggleButtonComponent());
        dialogGrid.getCell(2, 0).setWidget(context.create().simple().label(localization.getString("dialog.addCaption.label.label") + localization.getString("definition.colon")).setStylePrimaryName("cydevia-DleAddCaptionDialog-label"));
        dialogGrid.getCell(2, 1).setWidget(sequenceCombo);

        dialog = context.create().composite().dialog().setResizeable(false).title(localization.getString("dialog.addCaption.title")).setWidth(300).setContent(dialogGrid);
        dialog.ensureDebugId(AddCaptionDialog.ADD_CAPTION_DIALOG);

        // The new-label button's handler uses the dialog field, read when clicked, as the widget
        // passed when showing the nested dialog.
        dialogGrid.getCell(3, 1).setWidget(createNewLabelDialog());

        // Add and Cancel are attached to the dialog, so this must run after the dialog is created.
        createButtons();
    }

    @NotNull
    private SharedWidget<?> createNewLabelDialog() {
        SharedButton newLabelButton = context.create().button().plain().setWidth(30).setLabel(context.localization().getString("dialog.addCaption.button.newLabelButton")).setStylePrimaryName("cydevia-DleAddCaptionDialog-newLabelButton");
        newLabelButton.ensureDebugId(CAPTION_DIALOG_NEW_LABEL_BUTTON);
        return newLabelButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Building a fresh dialog per click means each time starts with an empty input and
                // a new validator.
                SharedDialog newCaptionDialog = createDialog();
                newCaptionDialog.show(dialog);
            }

            @NotNull
            private SharedDialog createDialog() {
                // Input checked by SequenceValidator; its value is read only through isValueValid
                // and getValue when the add button is pressed.
                SharedInputValidation captionLabelInput = context.create().input().inputValidation(new SequenceValidator(context)).setFocusLater().ensureDebugId(CAPTION_NEW_LABEL_INPUT);

                SharedDialog newLabelDialog = context.create().composite().dialog().setResizeable(false).title(context.localization().getString("dialog.addCaption.dialog.newLabelDialog.title")).setWidth(240)
                        .setContent(createNewLabelDialogContent(captionLabelInput));
                
                //add button
                newLabelDialog.addButton(context.localization().getString("dialog.addCaption.dialog.newLabelDialog.addButton"), false).ensureDebugId(CAPTION_NEW_LABEL_ADD_BUTTON).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The nested dialog is closed here only when a valid label was added;
                        // invalid input leaves it open.
                        if (newSequenceHandleOk(captionLabelInput)) {
                            newLabelDialog.close();  
                        }
                    }
                });

                newLabelDialog.addButton(context.localization().getString("definition.cancel"), true);
                return newLabelDialog;
            }

            @NotNull
            private SharedPanel createNewLabelDialogContent(@NotNull SharedInputValidation captionLabelInput) {
                return context.create().composite().verticalPanel().add(
                        context.create().simple().label(context.localization().getString("dialog.addCaption.dialog.newLabelDialog.label") + context.localization().getString("definition.colon")))
                        .add(captionLabelInput);
            }

            // For valid input, the label is trimmed, registered with captionManager, given the
            // placement currently toggled in the main dialog, and selected in the rebuilt, sorted
            // combo. For invalid input nothing changes and false is returned.
            private boolean newSequenceHandleOk(@NotNull SharedInputValidation captionLabelInput) {
                if (captionLabelInput.isValueValid()) {
                    String trimmedLabel = StringUtils.trimNotNull(captionLabelInput.getValue());
                    SharedItemImpl<SharedItemImpl> newItem = new SharedItemImpl<SharedItemImpl>(trimmedLabel);
                    captionManager.addSequence(newItem);
                    setSequecePositionToUIData(trimmedLabel, topButton.isToggled());
                    // The combo is rebuilt from captionManager so that the new item appears in
                    // sorted position before it is selected.
                    updateComboItems();
                    sequenceCombo.select(newItem);
                    return true;
                } else {
                   return false; 
                }

            }
        });
    }

    @NotNull
    private SharedGrid createToggleButtonComponent() {
        SharedRadioButtonGroup buttonsGroup = new SharedRadioButtonGroup();
        topButton = context.create().button().toggle().setIcon("/cydevia/ria/images/control/captionTop.png").setStylePrimaryName("cydevia-DleAddCaptionDialog-toggleButton")
                .ensureDebugId(CAPTION_TOP_TOGGLE).setTitle(context.localization().getString("dialog.addCaption.title.topButton"));
        topButton.workAsRadioButton(true);
        buttonsGroup.registerButton(topButton);
        bottomButton = context.create().button().toggle().setIcon("/cydevia/ria/images/control/captionBottom.png").setStylePrimaryName("cydevia-DleAddCaptionDialog-toggleButton")
                .ensureDebugId(CAPTION_BOTTOM_TOGGLE).setTitle(context.localization().getString("dialog.addCaption.title.bottomButton"));
        bottomButton.workAsRadioButton(true);
        buttonsGroup.registerButton(bottomButton);

        //toggle buttons defined
        SharedGrid toggleGrid = context.create().composite().grid().resize(1, 2);
        toggleGrid.setStylePrimaryName("cydevia-DleAddCaptionDialog-toggleGrid");
        topButton.setEnabled(true);
        bottomButton.setEnabled(true);

        // Runs after both toggles exist, since setupToggleButtons sets the toggled state of each.
        setupToggleButtons();

        toggleGrid.getCell(0, 0).setWidget(topButton);
        toggleGrid.getCell(0, 1).setWidget(bottomButton);
        return toggleGrid;
    }

    /**
     * When a stored map exists, the selected label's entry is used. A missing entry defaults to
     * top only for the localized table label and is saved. Without a map, the same default is
     * computed from the selected item and not stored, so "Figure" gives "false" and bottom is
     * toggled.
     */
    private void setupToggleButtons() {
        LinkedHashMap<String, String> seqWithPosition = getSequencesPositionUiData(context);
        
        String top = null;
        if (seqWithPosition != null) {
            String sequence = getSequence();
            top = seqWithPosition.get(sequence);

            if (top == null) { //no info => save default and select current
                seqWithPosition.put(sequence, String.valueOf(context.localization().getString("dialog.addCaption.combo.table").equals(sequence)));
                // The whole map is written back so the default stays for this label from now on.
                context.uiData().setMapStringToString(CAPTION_SEQUENCES_POSITIONS_KEY, seqWithPosition); 
                top = seqWithPosition.get(sequence);
            } 
        } else {
            SharedItem selectedItem = sequenceCombo.getSelectedItem();
            if (selectedItem != null) {
                top = String.valueOf(StringUtils.areEqual(selectedItem.getLabel(), context.localization().getString("dialog.addCaption.combo.table")));
            }
        }

        // Boolean.valueOf(String) is true only for "true", ignoring case, so a null top, as with
        // no map and no selection, toggles bottom.
        topButton.setToggled(Boolean.valueOf(top)); 
        bottomButton.setToggled(!Boolean.valueOf(top));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static LinkedHashMap<String, String> getSequencesPositionUiData(@NotNull UiContext context) {
        return (LinkedHashMap<String, String>) context.uiData().getValue(CAPTION_SEQUENCES_POSITIONS_KEY);
    }

    /**
     * Adds or replaces the entry for one label, creating the map on first use, and writes the
     * whole map back under the key.
     */
    private void setSequecePositionToUIData(@NotNull String sequence, boolean top) {
        LinkedHashMap<String, String> sequencesPositions = getSequencesPositionUiData(context);      
        if (sequencesPositions == null) {
            sequencesPositions = new LinkedHashMap<String, String>();
        }
        
        sequencesPositions.put(sequence, String.valueOf(top));
        context.uiData().setMapStringToString(CAPTION_SEQUENCES_POSITIONS_KEY, sequencesPositions); 
    }

    @NotNull
    private SharedCombo<SharedItem> createCombo() {
        sequenceCombo = context.create().input().combo().setStyleProperty("margin", "2px");
        sequenceCombo.setWidth(104).ensureDebugId(CAPTION_COMBO);

        updateComboItems();

        //initial select
        String lastUsed = captionManager.getLastUsed();
        if (lastUsed != null) {
            sequenceCombo.select(getComboItem(lastUsed));
        } else if (isTable && ! isImage) {
            sequenceCombo.select(getComboItem(context.localization().getString("dialog.addCaption.combo.table")));
        } else {
            sequenceCombo.select(getComboItem(context.localization().getString("dialog.addCaption.combo.figure")));
        }
        
        // The handler is registered after the initial select. On each later change it refreshes
        // the prefix text and the toggles for the new label.
        sequenceCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                sequenceLabel.setLabel(getSequence() + " 1 ");
                setupToggleButtons();
            }
        });
        
        return sequenceCombo;
    }

    @Nullable
    private SharedItem getComboItem(@NotNull String item) {
        Iterator<SharedItem> iterator = sequenceCombo.getItems().iterator();
        while (iterator.hasNext()) {
            SharedItem sharedItem = iterator.next();
            if (StringUtils.areEqual(item, sharedItem.getLabel())) {
                return sharedItem;
            }
        }
        
        return null;
    }

    /**
     * Copies captionManager's labels, sorts them by label ignoring case, for example "figure",
     * "Listing", "Table", and replaces the combo's items.
     */
    private void updateComboItems() {
        List<SharedItem> items = captionManager.getSequences().toArrayList();
        
        Collections.sort(items, new Comparator<SharedItem>() {

            @Override
            public int compare(SharedItem o1, SharedItem o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        
        sequenceCombo.setItems(new ImmutableStrictList<SharedItem>(items));
    }

    /**
     * The Add handler stores the placement, records the selected label as last used, and only then
     * calls handleOk.
     */
    private void createButtons() {
        SharedButton addButton = dialog.addButton(context.localization().getString("dialog.addCaption.button.add"), true).ensureDebugId(CAPTION_ADD_BUTTON);
        addButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                boolean top = topButton.isToggled();
                String sequence = getSequence();
                
                // Saving the placement lets the toggles show the same choice the next time this
                // label is selected.
                setSequecePositionToUIData(sequence, top);
                
                SharedItem selectedItem = sequenceCombo.getSelectedItem();
                if (selectedItem != null) {
                    captionManager.setLastUsed(selectedItem.getLabel());
                }
                
                // The caption text is trimmed before it is passed on.
                handleOk(sequence, getCaptionTextValue(), top);
            }
        });
        
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    @NotNull
    private String getCaptionTextValue() {
        return StringUtils.trimNotNull(captionInput.getValue());
    }

    @NotNull
    private String getSequence() {
        SharedItem comboItem = sequenceCombo.getSelectedItem();
        return comboItem != null ? comboItem.getLabel() : ""; 
    }

    /**
     * The widget is passed straight to SharedDialog.show, as the nested dialog does with the main
     * dialog.
     */
    public void show(@Nullable SharedWidget<?> widget){
        dialog.show(widget);
    }
    
    /**
     * Called by Add after the placement and last-used label are stored, with the selected label,
     * the trimmed caption text, and true for top placement.
     */
    abstract void handleOk(@NotNull String sequence, @NotNull String captionText, boolean top);    
}
