/*
 * Builds the lookup tables for converting attributes between Cydevia and ReqIF or RIF and answers
 * queries against them. The constructor fills them in a fixed order: default attributes for the
 * chosen mode, the shared "relations" default, the mode-specific type mappings, then mappings
 * common to both modes. After construction the tables are only read, except that
 * synchronizeAttributeValues edits the option list of the attribute passed in. filterAttributes
 * decides which attributes may be offered, createReqIfAttributeFor builds the target attribute,
 * and synchronizeAttributeValues fills its option list.
 */
package com.cydevia.alm.shared.reqif.metadata;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains mapping instructions for Cydevia <-> Reqif fields, types and
 * enumeration values.
 */
public class AttributeMap {

	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_TITLE = "title";
	/**
	 * Prefix for ReqIF default labels, e.g. reqIfId "Text" gives label "ReqIF.Text" and id
	 * "CREATE-ATTRIBUTE-FOR-ReqIF.Text".
	 */
	private static final String DEFAULT_NAME_PREFIX = "ReqIF.";

	/**
	 * Keyed by Cydevia attribute id; the stored instances are handed out directly by
	 * createReqIfAttributeFor, so they are shared between calls.
	 */
	private final StrictMap<String, AttributeMetadata> defaultAttributes = new StrictMapImpl<String, AttributeMetadata>();
	/**
	 * Filled only by addDefaultAttribute, so in RIF mode it stays empty and isExistingName always
	 * falls back to the attribute's label.
	 */
	private final StrictMap<String, String> nameMap = new StrictMapImpl<String, String>();
	/**
	 * Key is a type that can be converted, value is the type it becomes; every target type is also
	 * a key mapping to itself.
	 */
	private final StrictMap<FieldTypeData, FieldTypeData> typeMap = new StrictMapImpl<FieldTypeData, FieldTypeData>();

	/**
	 * forDoors only changes the two RIF default labels and has no effect when forRif is false.
	 */
	public AttributeMap(boolean forRif, boolean forDoors) {
		if (forRif) {
			addRifDefaults(forDoors);
		} else {
			addReqIfDefaults();
		}

		// Added in both modes; as a default it survives filterAttributes even though no "relation"
		// type is ever put into typeMap.
		AttributeMetadata relations = new AttributeMetadata("relations", Localization.getString("reqif.relationsLabel"), new FieldTypeData("relation", true),
				new StrictListImpl<OptionValue>());
		defaultAttributes.put("relations", relations);

		if (forRif) {
			mapRifTypes();
		} else {
			mapReqIfTypes();
		}

		// rich-text absorbs the true variant of comment and the false variant of teststeps; each
		// option variant maps only to itself, so the false and true variants are not
		// interchangeable.
		map(new FieldTypeData("rich-text", false), new FieldTypeData("comment", true), new FieldTypeData("teststeps", false));
		map(new FieldTypeData("option", false));
		map(new FieldTypeData("option", true));
	}

	/**
	 * Example: ("title", "string", "ChapterName") yields an attribute labelled "ReqIF.ChapterName"
	 * that maps back to "title".
	 */
	private void addReqIfDefaults() {
		addDefaultAttribute(KEY_TITLE, "string", "ChapterName");
		addDefaultAttribute(KEY_DESCRIPTION, "rich-text", "Text");
		addDefaultAttribute("id", "string", "ForeignID");
		addDefaultAttribute("author", "string", "ForeignCreatedBy");
		addDefaultAttribute("created", "date-time", "ForeignCreatedOn");
	}

	/**
	 * Only title and description are defaults here, with fixed ids and localized labels; neither
	 * is entered in nameMap.
	 */
	private void addRifDefaults(boolean forDoors) {
		String attributeLabel;

		attributeLabel = forDoors ? Localization.getString("dialog.reqif.mainConfiguration.objectHeading") : Localization.getString("field.WorkItem.title.label");
		AttributeMetadata titleAttribute = new AttributeMetadata("cydevia_attribute_title", attributeLabel, new FieldTypeData("string", false));
		titleAttribute.setMapTo(KEY_TITLE);
		defaultAttributes.put(KEY_TITLE, titleAttribute);

		attributeLabel = forDoors ? Localization.getString("dialog.reqif.mainConfiguration.objectText") : Localization.getString("field.WorkItem.description.label");
		AttributeMetadata descriptionAttribute = new AttributeMetadata("cydevia_attribute_description", attributeLabel, new FieldTypeData(
						"rich-text", false));
		descriptionAttribute.setMapTo(KEY_DESCRIPTION);
		defaultAttributes.put(KEY_DESCRIPTION, descriptionAttribute);
	}

	/**
	 * In ReqIF mode float, integer, text and both user variants all become string, and date
	 * becomes date-time.
	 */
	private void mapReqIfTypes() {
		map(new FieldTypeData("string", false), new FieldTypeData("user", false), new FieldTypeData("user", true), new FieldTypeData("float", false), new FieldTypeData("integer", false),
				new FieldTypeData("text", false));
		map(new FieldTypeData("date-time", false), new FieldTypeData("date", false));
	}

	/**
	 * RIF keeps integer and float as their own types, and date-time collapses into date instead.
	 */
	private void mapRifTypes() {
		map(new FieldTypeData("integer", false), new FieldTypeData("integer", false));
		map(new FieldTypeData("float", false), new FieldTypeData("float", false));
		map(new FieldTypeData("string", false), new FieldTypeData("user", false), new FieldTypeData("user", true), new FieldTypeData("text", false));
		map(new FieldTypeData("date", false), new FieldTypeData("date-time", false));
	}

	/** maps cydevia type (to) to imported types (from...) */
	private void map(@NotNull FieldTypeData to, @NotNull FieldTypeData... from) {
		// The target is registered first, so it counts as supported even when no source types are
		// given.
		typeMap.put(to, to);
		for (FieldTypeData fromType : from) {
			typeMap.put(fromType, to);
		}
	}

	/**
	 * Example: ("created", "date-time", "ForeignCreatedOn") gives id
	 * "CREATE-ATTRIBUTE-FOR-ReqIF.ForeignCreatedOn", label "ReqIF.ForeignCreatedOn", mapTo
	 * "created", and nameMap "created" -> "ReqIF.ForeignCreatedOn".
	 */
	private void addDefaultAttribute(@NotNull String cydeviaId, @NotNull String type, @NotNull String reqIfId) {
		AttributeMetadata attr = new AttributeMetadata("CREATE-ATTRIBUTE-FOR-" + DEFAULT_NAME_PREFIX + reqIfId, DEFAULT_NAME_PREFIX + reqIfId, new FieldTypeData(type, false));
		defaultAttributes.put(cydeviaId, attr);
		nameMap.put(cydeviaId, attr.getLabel());
		attr.setMapTo(cydeviaId);
	}

	/** get list of default attributes */
	@NotNull
	public ImmutableStrictList<AttributeMetadata> getDefaultAttributes() {
		return new ImmutableStrictList<AttributeMetadata>(defaultAttributes.values());
	}

	/** create ReqIf attribute based on cydevia attribute */
	@Nullable
	public AttributeMetadata createReqIfAttributeFor(@NotNull AttributeMetadata cydeviaAttribute) {
		// A default for the same id wins over type mapping; null is returned when the id is not a
		// default and its type is not in typeMap.
		AttributeMetadata out = defaultAttributes.get(cydeviaAttribute.getId());
		if (out == null) {
			FieldTypeData reqifFieldType = typeMap.get(cydeviaAttribute.getType());
			if (reqifFieldType != null) {
				String newId = "CREATE-ATTRIBUTE-FOR-" + cydeviaAttribute.getId();
				// A null option list stays null; otherwise the new attribute starts empty and gets
				// one "CREATE-VALUE-FOR-<id>" option per Cydevia option, e.g. id "high" becomes
				// "CREATE-VALUE-FOR-high" with mapTo "high".
				if (cydeviaAttribute.getAllowedValues() == null) {
					out = new AttributeMetadata(newId, cydeviaAttribute.getLabel(), reqifFieldType);
				} else {
					out = new AttributeMetadata(newId, cydeviaAttribute.getLabel(), reqifFieldType, new StrictListImpl<OptionValue>());
					synchronizeAttributeValues(out, cydeviaAttribute);
				}
			}
		}
		return out;
	}

	/** copies attribute values for comboboxes */
	public void synchronizeAttributeValues(@NotNull AttributeMetadata reqIfAttribute, @NotNull AttributeMetadata cydeviaAttribute) {
		// Used as a set of labels; the values are always null.
		StrictMap<String, String> valueMap = new StrictMapImpl<String, String>();

		StrictList<OptionValue> reqIfValues = reqIfAttribute.getAllowedValues();
		StrictList<OptionValue> cydeviaValues = cydeviaAttribute.getAllowedValues();

		// If either side has no option list, the ReqIF list is left untouched.
		if ((reqIfValues == null) || (cydeviaValues == null)) {
			return;
		}

		// Options that already map to a Cydevia value are removed and rebuilt below. Unmapped
		// ones stay, and their labels block duplicates.
		Iterator<OptionValue> it = reqIfValues.iterator();
		while (it.hasNext()) {
			OptionValue candidate = it.next();

			if (candidate.getMapTo() == null) {
				valueMap.put(candidate.getLabel(), null);
			} else {
				// Removing through the iterator edits the caller's list in place while it is being
				// walked. Example: ReqIF [A→x, B unmapped] and Cydevia [x "A", y "B"] leaves [B,
				// new option for x labelled "A"].
				it.remove();
			}
		}

		for (OptionValue opt : cydeviaValues) {
			// Matching is by label only: a Cydevia option whose label equals an unmapped ReqIF
			// option's label is not added again.
			if (!valueMap.containsKey(opt.getLabel())) {
				OptionValue option = new OptionValue("CREATE-VALUE-FOR-" + opt.getId(), opt.getLabel());
				option.setMapTo(opt.getId());
				// New options are appended after the kept unmapped ones, in Cydevia order.
				reqIfValues.add(option);
			}
		}
	}

	/**
	 * Filter attributes, remove unsupported ones and those with existing names
	 * 
	 * @param cydeviaAttributes
	 *        list of attributes (fields)
	 * @param existingAttributeNames
	 *        list of existing names on cydevia side
	 * @return filtered attributes
	 */
	@NotNull
	public ImmutableStrictList<AttributeMetadata> filterAttributes(
	@NotNull ImmutableStrictList<AttributeMetadata> cydeviaAttributes, @NotNull StrictList<String> existingAttributeNames) {
		// Input order is kept; a default attribute skips the type check but is still dropped if
		// its name already exists.
		StrictList<AttributeMetadata> out = new StrictListImpl<AttributeMetadata>();

		for (AttributeMetadata attributeMetadata : cydeviaAttributes) {

			// remove unsupported
			if (!isDefault(attributeMetadata) && !isSupportedType(attributeMetadata)) {
				continue;
			}

			// remove names with same name
			if (isExistingName(existingAttributeNames, attributeMetadata)) {
				continue;
			}

			out.add(attributeMetadata);
		}

		return new ImmutableStrictList<AttributeMetadata>(out);
	}

	private boolean isExistingName(@NotNull StrictList<String> existingAttributeNames, @NotNull AttributeMetadata attributeMetadata) {
		String attributeName;
		// ReqIF defaults are checked under their generated label, e.g. title as
		// "ReqIF.ChapterName"; any other attribute is checked under its own label.
		attributeName = nameMap.get(attributeMetadata.getId());
		if (attributeName == null) {
			attributeName = attributeMetadata.getLabel();
		}

		boolean exists = existingAttributeNames.contains(attributeName);
		return exists;
	}

	private boolean isSupportedType(@NotNull AttributeMetadata attributeMetadata) {
		// True when the type is either a source or a target in typeMap.
		FieldTypeData fieldTypeData = typeMap.get(attributeMetadata.getType());
		if (fieldTypeData != null) {
			return true;
		}
		return false;
	}

	private boolean isDefault(@NotNull AttributeMetadata attributeMetadata) {
		AttributeMetadata defaultAttribute = defaultAttributes.get(attributeMetadata.getId());
		if (defaultAttribute != null) {
			return true;
		}
		return false;
	}

	/** is given name the label of a default attribute */
	public boolean isDefaultAttribute(@NotNull String attributeName) {
		// Matches by label, not id, with a linear scan; in ReqIF mode the labels compared are the
		// "ReqIF." ones.
		for (AttributeMetadata metaData : defaultAttributes.values()) {
			if (attributeName.equals(metaData.getLabel())) {
				return true;
			}
		}
		return false;
	}
}
