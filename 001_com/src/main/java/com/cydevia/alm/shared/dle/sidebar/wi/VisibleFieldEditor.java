/*
 * Builds the editing grid for one VisibleFieldListBoxItem. Three radio buttons choose where the
 * field appears (sidebar only, document only, or both), and a sub-grid holds start/end toggle
 * buttons and, for enum fields only, a render-type combo. Each control writes straight back into
 * the item, whose setters for representation and end appearance refresh its list row and run its
 * change handler. The sub-grid is visible only while the field is placed in the document. Every
 * control takes its starting state from the item and is disabled when the editor is not editable.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.ui.shared.FieldRenderType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VisibleFieldEditor {
	
	/**
	 * The same icon URLs are used by VisibleFieldListBoxItem for its row's start/end icon.
	 */
	public static final String AT_END_ICON_URL = "/cydevia/ria/images/control/end.png";
	public static final String AT_START_ICON_URL ="/cydevia/ria/images/control/start.png";
	
	/**
	 * Debug ids applied to the widgets through ensureDebugId.
	 */
	public static String ID = "VISIBLE_FIELD_EDITOR_ID";
	public static String START_BUTTON_ID = "START_BUTTON_ID";
	public static String END_BUTTON_ID = "END_BUTTON_ID";
	public static String RENDER_COMBO_ID = "RENDER_COMBO_ID";
	
	
	public static String ONLY_SIDEBAR_ID = "ONLY_SIDEBAR_RADIO_ID";
	public static String ONLY_DOCUMENT_ID = "ONLY_DOCUMENT_RADIO_ID";
	public static String SIDEBAR_AND_DOCUMENT_ID = "SIDEBAR_AND_DOCUMENT_RADIO_ID";

    @NotNull
    private final UiContext context;
    @NotNull
    private final VisibleFieldListBoxItem item;

	/**
	 * Outer grid: rows 0 to 2 hold the radio buttons and row 3 holds subFieldOptionsGrid.
	 */
	private SharedGrid fieldOptionsGrid;
	/**
	 * Created in createSubFieldsGrid and read by the radio handlers to show or hide the start/end
	 * and render options.
	 */
	private SharedGrid subFieldOptionsGrid;
	private SharedToggleButton startButton;
	private SharedToggleButton endButton;

	private boolean isEditable;

    public VisibleFieldEditor(@NotNull UiContext context, boolean isEditable, @NotNull VisibleFieldListBoxItem item) {
        this.context = context;
        this.isEditable = isEditable;
        this.item = item;
        createItemEditor();
    }

    @NotNull
    public SharedGrid getWidget() {
        return fieldOptionsGrid;
    }
	
    /**
     *  create internal SharedGrid fieldOptionsGrid
     */
    private void createItemEditor() {
        // Four rows, one column, matching the cells filled in create().
        fieldOptionsGrid = context.create().composite().grid().setStylePrimaryName("cydevia-DleFieldConfigurationDialog-EditorGrid").resize(4, 1).ensureDebugId(ID);
        create();
    }

    private void create() {
		// All three radio buttons come from this one group.
		SharedRadioButtonGroup radioButtonGroup = context.create().input().radioButtonGroup();
        final SharedRadioButton onlySidebar = radioButtonGroup.createRadioButton().ensureDebugId(ONLY_SIDEBAR_ID);
        final SharedRadioButton onlyDocument = radioButtonGroup.createRadioButton().ensureDebugId(ONLY_DOCUMENT_ID);
        final SharedRadioButton sidebarAndDocument = radioButtonGroup.createRadioButton().ensureDebugId(SIDEBAR_AND_DOCUMENT_ID);
		
		onlySidebar.setText(context.localization().getString("dialog.selectfields.sidebarOnly")).addValueChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
                // The start/end and render options apply only when the field appears in the
                // document, so they are hidden here.
                subFieldOptionsGrid.setVisible(false);
				// The item runs its row refresh and change handler only if this differs from its
				// current representation.
				item.setRepresentationAndFireChangeHandler(VisibleFieldListBoxItem.ONLY_SIDEBAR);
			}
		});
		onlyDocument.setText(context.localization().getString("dialog.selectfields.documentOnly")).addValueChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
                subFieldOptionsGrid.setVisible(true);
				item.setRepresentationAndFireChangeHandler(VisibleFieldListBoxItem.ONLY_DOCUMENT);
			}
		});
		sidebarAndDocument.setText(context.localization().getString("dialog.selectfields.sidebarAndDocument")).addValueChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
                subFieldOptionsGrid.setVisible(true);
				item.setRepresentationAndFireChangeHandler(VisibleFieldListBoxItem.DOCUMENT_AND_SIDEBAR);
			}
		});
		
		fieldOptionsGrid.getCell(0, 0).setWidget(onlySidebar);
		fieldOptionsGrid.getCell(1, 0).setWidget(onlyDocument);
		fieldOptionsGrid.getCell(2, 0).setWidget(sidebarAndDocument);
		// The handlers above read subFieldOptionsGrid only when they run, so building it here,
		// after they are registered, is enough.
		createSubFieldsGrid();
		fieldOptionsGrid.getCell(3, 0).setWidget(subFieldOptionsGrid);
		// Each flag compares the item's representation with one of the three constants, so for one
		// of those values exactly one button starts checked.
		onlySidebar.setValue(item.isSidebarOnly());
		onlyDocument.setValue(item.isDocumentOnly());
		sidebarAndDocument.setValue(item.isDocumentAndSidebar());

		onlySidebar.setEnabled(isEditable);
		onlyDocument.setEnabled(isEditable);
		sidebarAndDocument.setEnabled(isEditable);
	}
	
	private void createSubFieldsGrid() {
		// Two by two: row 0 holds the "show at" label and toggle pair, and row 1 holds the render
		// label and combo only for enum fields.
		subFieldOptionsGrid = context.create().composite().grid().setStylePrimaryName("cydevia-DleFieldConfigurationDialog-subFieldsGrid").resize(2, 2);

		subFieldOptionsGrid.getCell(0, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.selectfields.showAt")));
		SharedGrid toggleGrid = createToggleButtonComponent();
		subFieldOptionsGrid.getCell(0, 1).setWidget(toggleGrid);
		
		if(item.isEnum) {
			subFieldOptionsGrid.getCell(1, 0).setWidget(context.create().simple().label(context.localization().getString("dialog.selectfields.renderAs")));
			SharedCombo<SharedItem> combo = createCombo();
			subFieldOptionsGrid.getCell(1, 1).setWidget(combo);
		}
		
		// Same rule as the radio handlers: visible for document only or document and sidebar,
		// hidden for sidebar only.
		subFieldOptionsGrid.setVisible(item.isDocumentAndSidebar() || item.isDocumentOnly());
	}

	@NotNull
	private SharedCombo<SharedItem> createCombo() {
		// Combo order is icon with text, icon, text.
		final ArrayList<SharedItem> items = new ArrayList<>();
		final SharedItemImpl<SharedItemImpl> iconText = new SharedItemImpl(context.localization().getString("dialog.selectfields.iconText"));
		final SharedItemImpl<SharedItemImpl> icon = new SharedItemImpl(context.localization().getString("dialog.selectfields.icon"));
		final SharedItemImpl<SharedItemImpl> text = new SharedItemImpl(context.localization().getString("dialog.selectfields.text"));
		items.add(iconText);
		items.add(icon);
		items.add(text);
		final SharedCombo<SharedItem> combo = (SharedCombo) context.create().input().combo().setItems(new ImmutableStrictList<>(items)).ensureDebugId(RENDER_COMBO_ID);
		// Maps the stored value to a combo item: TEXT selects text, IMGTXT selects iconText and
		// IMAGE selects icon. A null or other value leaves the selection to the combo.
		String renderType = item.getRenderType();
		if(renderType != null) {
    		if(FieldRenderType.TEXT.getValue().equals(renderType)) {
                combo.select(text);
    		} else if(FieldRenderType.IMGTXT.getValue().equals(renderType)) {
                combo.select(iconText);
    		} else if(FieldRenderType.IMAGE.getValue().equals(renderType)) {
                combo.select(icon);
    		}
		}
		
		// Reverse of the mapping above, matching the selected item against the three instances
		// created here. setRenderType only assigns, so unlike position and representation changes
		// this neither refreshes the list row nor runs the change handler.
		combo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedItem selectedItem = combo.getSelectedItem();
                if(selectedItem != null) {
                    if(selectedItem.equals(text)) {
                    	item.setRenderType(FieldRenderType.TEXT.getValue());
                    } else if(selectedItem.equals(iconText)) {
                    	item.setRenderType(FieldRenderType.IMGTXT.getValue());
                    } else if(selectedItem.equals(icon)) {
                    	item.setRenderType(FieldRenderType.IMAGE.getValue());
                    }
                }
            }   
        });
		combo.setEnabled(isEditable);
		return combo;
	}

	/**
	 * Builds a one-row, two-column grid with the start button on the left and the end button on
	 * the right; both buttons report clicks to togglePerformed.
	 */
	private SharedGrid createToggleButtonComponent() {
		startButton = context.create().button().toggle().setIcon(AT_START_ICON_URL).setTitle(context.localization().getString("dialog.selectfields.button.showAtStart.tooltip")).setStylePrimaryName("cydevia-DleFieldConfigurationDialog-toggleButton").ensureDebugId(START_BUTTON_ID);
		startButton.workAsRadioButton(true);
        startButton.addClickHandler(new SharedEventHandler() {
            @Override
			public void handle(@Nullable SharedEvent event) {
                // Passes which button was clicked and its toggled state after the click.
                togglePerformed(true, startButton.isToggled());
            }
        });
		endButton = context.create().button().toggle().setIcon(AT_END_ICON_URL).setTitle(context.localization().getString("dialog.selectfields.button.showAtEnd.tooltip")).setStylePrimaryName("cydevia-DleFieldConfigurationDialog-toggleButton").ensureDebugId(END_BUTTON_ID);
		endButton.workAsRadioButton(true);
		endButton.addClickHandler(new SharedEventHandler() {
            @Override
			public void handle(@Nullable SharedEvent event) {
                togglePerformed(false, endButton.isToggled());
            }
		});
		
		// Starts with exactly one button toggled: end when the item shows at the end, otherwise
		// start.
		startButton.setToggled(!item.isEndAppereance());
		endButton.setToggled(item.isEndAppereance());
		
		SharedGrid toggleGrid = context.create().composite().grid().setStylePrimaryName("cydevia-DleFieldConfigurationDialog-toggleGrid").resize(1, 2);
		startButton.setEnabled(isEditable);		
		endButton.setEnabled(isEditable);		
		toggleGrid.getCell(0, 0).setWidget(startButton);
		toggleGrid.getCell(0, 1).setWidget(endButton);
		
		return toggleGrid;
	}
	
	/**
	 * Keeps the two buttons opposite and stores the side. A click that leaves start toggled
	 * untoggles end and sets endAppereance false, and one that leaves end toggled untoggles start
	 * and sets it true. If a click leaves its button untoggled, the other button becomes toggled
	 * and the stored side follows that other button.
	 */
	protected void togglePerformed(boolean fromStartButton, boolean toggled) {
        if (fromStartButton) {
            endButton.setToggled(!toggled);
            // setEndAppereance also redraws the row icon and runs the item's change handler, even
            // when the value is unchanged.
            item.setEndAppereance(!toggled);
        } else {
            startButton.setToggled(!toggled);
            item.setEndAppereance(toggled);
        }
	}

}
