/*
 * Builds a one-row, three-cell grid holding a combo of enum types that have no field mapping yet,
 * plus an add button that starts hidden. Choosing an entry in the combo reveals the button, and
 * clicking the button passes the selected item to the caller's callback. The combo items are
 * computed once in the constructor from the enum list, minus ids that are keys of the mapping map,
 * so later changes to that map do not refresh the list. The constructor must create the grid
 * before the combo and the button, since both place themselves into its cells.
 */
package com.cydevia.alm.shared.portal.editors.enumdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.EnumTypeData;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddEnumMappingComponent {

	public static final String SELECT_ENUM_COMBO_STYLE = "cydevia-EnumMappingAdministration-AddEnumMappingComponent-Combo";
	public static final String ADD_ENUM_ADD_BUTTON_ID = "cydevia-EnumMappingAdministration-addEnumButton-ID";

	/**
	 * Full list of candidate enum types; its order is kept when filtering in getNotUsedEnumTypes.
	 */
	@NotNull
	private StrictListImpl<EnumTypeData> enumTypes;

	/**
	 * Only the key set of this map is read, to exclude enum ids that already have mappings; the
	 * mapping lists themselves are never inspected.
	 */
	@NotNull
	private StrictMap<String, StrictListImpl<FieldMapping>> enumIdToFieldMapping;

	private SharedCombo<EnumIdComboItem> enumTypeCombo;
	private SharedButton addMappingButton;
	@NotNull
	private SharedGrid mainGrid;

	@NotNull
	private ICallback<EnumIdComboItem> callback;

	public AddEnumMappingComponent(@NotNull final UiContext context, @NotNull final StrictListImpl<EnumTypeData> enumTypes, @NotNull final StrictMap<String, StrictListImpl<FieldMapping>> enumIdToFieldMapping,
			@NotNull final ICallback<EnumIdComboItem> callback) {
		this.enumTypes = enumTypes;
		this.enumIdToFieldMapping = enumIdToFieldMapping;
		this.callback = callback;
		// The single row has three columns: column 0 holds the combo, column 1 the add button, and
		// column 2 stays an empty styled filler cell.
		this.mainGrid = context.create().composite().grid().resize(1, 3).setStylePrimaryName("cydevia-EnumMappingAdministration-AddEnumMappingComponent-MainGrid");
		this.mainGrid.getCell(0, 2).setStylePrimaryName("cydevia-EnumMappingAdministration-AddEnumMappingComponent-EmptyCell");

		createEnumTypeCombo(context);
		createAddMappingButton(context);

	}

	private void createEnumTypeCombo(@NotNull final UiContext context) {
		this.enumTypeCombo = (SharedCombo<EnumIdComboItem>) context.create().input().combo().setStylePrimaryName("cydevia-EnumMappingAdministration-AddEnumMappingComponent-Combo");
		StrictListImpl<EnumIdComboItem> comboItems = createComboItems();
		enumTypeCombo.setPrompt(context.localization().getString("definition.notSelected"));
		enumTypeCombo.setItems(comboItems.toImmutable());
		// Each selection change re-checks the selected item rather than trusting the event, which
		// may be null.
		enumTypeCombo.addSelectionChangedHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				handleEnumTypeSelected();
			}
		});
		this.mainGrid.getCell(0, 0).setWidget(enumTypeCombo).setStylePrimaryName("cydevia-EnumMappingAdministration-AddEnumMappingComponent-ComboCell");
	}

	private void createAddMappingButton(@NotNull final UiContext context) {
		this.addMappingButton = context.create().button().tableBased();
		addMappingButton.setIcon("/cydevia/ria/images/control/tablePlus.png").addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				// The callback fires only when an item is selected, so a click with no selection
				// does nothing.
				EnumIdComboItem selectedItem = enumTypeCombo.getSelectedItem();
				if (selectedItem != null) {
					callback.callback(selectedItem);
				}
			}
		}).ensureDebugId(ADD_ENUM_ADD_BUTTON_ID)
				.setLabel(context.localization().getString("administration.workItems.enumerations.mapping.button.addMapping"))
				.setTitle(context.localization().getString("administration.workItems.enumerations.mapping.button.tooltip.addMapping"));
		addMappingButton.setVisible(false); // button will be visible only when
											// enum is selected
		mainGrid.getCell(0, 1).setStylePrimaryName("cydevia-EnumMappingAdministration-AddEnumMappingComponent-AddButtonCell").setWidget(addMappingButton);
	}

	@NotNull
	private StrictListImpl<EnumIdComboItem> createComboItems() {
		Set<EnumTypeData> notUsedEnums = getNotUsedEnumTypes();
		StrictListImpl<EnumIdComboItem> comboItems = new StrictListImpl<>();
		for (EnumTypeData enumData : notUsedEnums) {
			comboItems.add(new EnumIdComboItem(enumData));
		}
		return comboItems;
	}

	@NotNull
	private Set<EnumTypeData> getNotUsedEnumTypes() {
		// LinkedHashSet keeps the enumTypes order and drops repeated equal entries; for example,
		// enum types [A, B, C] with mapping keys {B} yield [A, C].
		Set<EnumTypeData> notUsedEnums = new LinkedHashSet<>();
		Set<String> usedEnumIds = this.enumIdToFieldMapping.keySet();
		for (EnumTypeData enumType : enumTypes) {
			String enumTypeId = enumType.getId();
			if (!usedEnumIds.contains(enumTypeId)) {
				notUsedEnums.add(enumType);
			}
		}
		return notUsedEnums;
	}

	/**
	 * Visibility only ever switches to true here, so the null check in the click handler is what
	 * covers a selection cleared later.
	 */
	private void handleEnumTypeSelected() {
		EnumIdComboItem selectedItem = this.enumTypeCombo.getSelectedItem();
		if (selectedItem != null) {
			this.addMappingButton.setVisible(true);
		}
	}

	@NotNull
	public SharedWidget<?> getWidget() {
		return mainGrid;
	}

	/* package */static class EnumIdComboItem extends SharedItemImpl<EnumIdComboItem> {

		/**
		 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
		 */
		private EnumTypeData enumData;

		public EnumIdComboItem() {
		}

		public EnumIdComboItem(@NotNull EnumTypeData enumData) {
			// The enum's name becomes the item label shown in the combo.
			super(enumData.getName());
			this.enumData = enumData;
		}

		@NotNull
		public EnumTypeData getEnumData() {
			return enumData;
		}

		/**
		 * Combines the superclass hash with the enum data's hash, matching equals, which requires
		 * both super.equals and equal enum data.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + enumData.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			if (!super.equals(obj))
				return false;
			EnumIdComboItem other = (EnumIdComboItem) obj;
			// ObjectUtils.areEqual compares the two enum data values, so items wrapping equal
			// EnumTypeData with the same label are equal.
			return ObjectUtils.areEqual(enumData, other.enumData);
		}

	}

}
