/*
 * Fixed enumeration of four variation types, each an EnumOption with an "iconURL" property and a
 * sequence number from 0 to 3. Every instance builds its options once into a map keyed by option
 * id. Because the map has no order, the listing methods copy its values and sort them by sequence
 * number, which gives mandFeature, optFeature, orFeature, altFeature. The default option is
 * mandFeature whatever the control value.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.AbstractEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Custom Enumeration implementation with 4 options (mandatory, optional, or, alternative) that have
 * own icons as properties
 * 
 */
public class VariationTypeEnum extends AbstractEnumeration {
	/**
	 * Options are created with this id, not with the enumeration id given to the constructor.
	 */
	public static final String ENUM_ID = "variationType";
	/**
	 * Resolved once when the class loads, in the localization active at that moment.
	 */
	public static final String ENUM_NAME = Localization.getString("variants.VariationType.enum.name");
	/**
	 * Keyed by option id; createTypedWrapper and getDefaultOption read from it.
	 */
	private final Map<String, IEnumOption> variationTypes = new HashMap<String, IEnumOption>();

	public VariationTypeEnum(@NotNull String enumerationId) {
		super(enumerationId);


		variationTypes.put("mandFeature",
			createOption("/cydevia/ria/images/enums/variation_mandatory.gif", "mandFeature", Localization.getString("variants.VariationType.enum.mandatoryOption"), 0));
		variationTypes.put("optFeature",
			createOption("/cydevia/ria/images/enums/variation_optional.gif", "optFeature", Localization.getString("variants.VariationType.enum.optionalOption"), 1));
		variationTypes.put("orFeature", createOption("/cydevia/ria/images/enums/variation_or.gif", "orFeature", Localization.getString("variants.VariationType.enum.orOption"), 2));
		variationTypes.put("altFeature",
			createOption("/cydevia/ria/images/enums/variation_alternative.gif", "altFeature", Localization.getString("variants.VariationType.enum.altOption"),
				3));
	}

	/**
	 * The icon path travels as the "iconURL" entry of the option's properties.
	 */
	private IEnumOption createOption(@NotNull String iconURL, @NotNull String id, @NotNull String name, int number) {
		Properties props = new Properties();
		props.put("iconURL", iconURL);
		final IEnumOption enumOpt = new EnumOption(ENUM_ID, id, name, number, false, props);
		return enumOpt;
	}

	public IEnumOption getDefaultOption(String controlValue) {
		return variationTypes.get("mandFeature");
	}

	/**
	 * The control value is ignored, so all four options are always offered.
	 */
	protected List getAvailableOptions(String controlValue) {
		List<IEnumOption> options = new ArrayList<IEnumOption>(variationTypes.values());
		Collections.sort(options, new Comparator<IEnumOption>() {
			@Override
			public int compare(IEnumOption o1, IEnumOption o2) {
				// Subtraction cannot overflow here, since sequence numbers range only from 0 to 3.
				return o1.getSequenceNumber() - o2.getSequenceNumber();
			}
		});
		return options;
	}

	@Override
	protected List getAllSortedOptions() {
		List<IEnumOption> options = new ArrayList<IEnumOption>(variationTypes.values());
		Collections.sort(options, new Comparator<IEnumOption>() {
			@Override
			public int compare(IEnumOption o1, IEnumOption o2) {
				return o1.getSequenceNumber() - o2.getSequenceNumber();
			}
		});
		return options;
	}

	/**
	 * Returns this enumeration's own option with the same id; an id outside the four keys yields
	 * null from the map.
	 */
	protected IEnumOption createTypedWrapper(IEnumOption option) {
		return variationTypes.get(option.getId());
	}
}
