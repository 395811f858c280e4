/*
 * Shows a list of enum-like options in a combo box and reads the chosen one back. setOptions turns
 * each option into an item that carries the option itself as its data, then selects the first
 * option flagged as default. The getters read that data back, and layoutWithLabel adds a label and
 * then the box to a caller's grid container.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionComboBox extends JComboBox<JSEnumOption> {


	public OptionComboBox(@NotNull String name) {
		// The box starts with no items; options only arrive through setOptions.
		super(name, new ArrayList<Item<JSEnumOption>>(), -1, false, false);
	}

	public void setOptions(@NotNull List<JSEnumOption> options) {
		setItems(createItems(options));
		// Items are replaced before the default is looked up, so select targets an option among
		// the new items. When no option is flagged as default, no select call is made.
		JSEnumOption defaultOption = getDefaultOption(options);
		if (defaultOption != null) {
			select(defaultOption);
		}
	}

	@Nullable
	public JSEnumOption getSelectedOption() {
		return getSelectedItemData();
	}

	@Nullable
	public String getSelectedOptionId() {
		JSEnumOption option = getSelectedOption();
		return option != null ? option.getId() : null;
	}

	public void layoutWithLabel(@NotNull String label, boolean mandatory, @NotNull GridLayout.Data labelStyle,
			@NotNull HTMLComposite container) {
		// A mandatory field gets a red asterisk before its label, and a localized colon text
		// follows the label. For example, a mandatory label "Type" becomes the asterisk span, then
		// "Type", then the colon text.
		final String s = mandatory ? "<span style='color:red'>*</span>" : "";
		final String composedLabel = s + label + Localization.getString("definition.colon");
		container.addChild(new HTMLStyledTextWidget(composedLabel), labelStyle);
		container.addChild(this, null);
	}

	@NotNull
	private static List<Item<JSEnumOption>> createItems(@NotNull List<JSEnumOption> options) {
		List<Item<JSEnumOption>> result = new ArrayList<Item<JSEnumOption>>();
		for (final JSEnumOption option : options) {
			// The option object itself is stored as item data, which is what getSelectedOption
			// returns later.
			result.add(new ComboBoxItem(option.getLabel(), option.getId(), option.getIconUrl(), null, option, null));
		}
		return result;
	}

	@Nullable
	private static JSEnumOption getDefaultOption(@NotNull List<JSEnumOption> options) {
		for (final JSEnumOption option : options) {
			// If several options are flagged as default, the first one in list order wins.
			if (option.isDefault) {
				return option;
			}
		}
		return null;
	}

}
