/*
 * Identifies a data set by a prototype and an optional subtype. The subtype comes either from a
 * plain string or from an enum option item, and the item wins when both are present. Equality,
 * hashing, persistence and the Lucene filter all go through subtype(), so a type built from a
 * string and one built from an item are equal when the ids match. Rendering, label and tooltip
 * prefer the option item. createFromInitializer rebuilds a type from the persisted keys and falls
 * back to a default.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataSetType implements SharedItem, Renderable
{
	public static final String keyPrototype = "prototype";
	public static final String keySubtype = "subtype";

	/**
	 * WorkItem is the prototype left by the no-argument constructor.
	 */
	@NotNull
	private PrototypeEnum prototype = PrototypeEnum.WorkItem;
	private String subtype;
	private SharedEnumOptionItem subTypeItem;

	@SuppressWarnings("unused")
	private DataSetType()
	{
	}

	public DataSetType(@NotNull PrototypeEnum prototype, @Nullable SharedEnumOptionItem subTypeItem)
	{
		this.prototype = prototype;
		this.subTypeItem = subTypeItem;
	}

	public DataSetType(@NotNull PrototypeEnum prototype, @Nullable String subtype)
	{
		this.prototype = prototype;
		this.subtype = subtype;
	}

	public DataSetType(@NotNull PrototypeEnum prototype)
	{
		this.prototype = prototype;
	}

	@NotNull
	public PrototypeEnum prototype()
	{
		return prototype;
	}

	@Nullable
	public String subtype()
	{
		// When an option item is set, the plain subtype field is ignored.
		return subTypeItem != null ? subTypeItem.getReference().id() : subtype;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((prototype == null) ? 0 : prototype.hashCode());
		String subtype = subtype();
		result = prime * result + ((subtype == null) ? 0 : subtype.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Uses instanceof; since the class is final this accepts only DataSetType. The prototype
		// is an enum, so it is compared by identity.
		if (obj instanceof DataSetType)
		{
			DataSetType other = (DataSetType) obj;
			if (this.prototype == other.prototype && ObjectUtils.areEqual(this.subtype(), other.subtype()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		// A type with no subtype prints as, for example, "WorkItem/null".
		return prototype + "/" + subtype();
	}

	@Override
	public void render(@NotNull HtmlContentBuilder builder)
	{
		// With no subtype at all the prototype is rendered with its icon; otherwise a div holds
		// either the item's own rendering or the label in italics.
		if (subTypeItem == null && subtype == null)
		{
			prototype.render(builder.context()).withIcon(true).htmlTo(builder);
		}
		else
		{
			HtmlTagBuilder div = builder.tag().div();
			div.attributes().className("cydevia-rpe-dataSet-subTypeItem");

			if (subTypeItem != null)
			{
				subTypeItem.render(div.append());
			}
			else
			{
				div.append().tag().i().append().text(getLabel());
			}
		}
	}

	@Override
	@Deprecated
	@Nullable
	public String getIcon()
	{
		return null;
	}

	@Override
	@NotNull
	public String getLabel()
	{
		if (this.subTypeItem != null)
		{
			return this.subTypeItem.getLabel();
		}
		// Falls back to the plain subtype string, then to the prototype name.
		return this.subtype != null ? this.subtype : StringUtils.getNotNull(prototype.name());
	}

	@Override
	@Nullable
	public String getTooltip()
	{
		return this.subTypeItem != null ? this.subTypeItem.getTooltip() : getLabel();
	}

	/**
	 * The subtype key is written only when subtype() is non-null, so a missing key on reading
	 * means no subtype.
	 */
	public void persist(@NotNull RichPageParametersPersistor persistor)
	{
		persistor.add(keyPrototype).string(prototype().name());
		String subtype = subtype();
		if (subtype != null)
		{
			persistor.add(keySubtype).string(subtype);
		}
	}

	/**
	 * A missing prototype key or an unknown prototype name returns defaultValue. A subtype is
	 * dropped for prototypes that DataSetTypesRequest says do not support subtypes.
	 */
	@NotNull
	public static DataSetType createFromInitializer(@NotNull RichPageParametersInitializer initializer, @NotNull DataSetType defaultValue)
	{
		String newPrototypeString = initializer.get(keyPrototype).getString();
		if (newPrototypeString != null)
		{
			String newSubtype = initializer.get(keySubtype).getString();

			try
			{
				PrototypeEnum prototype = PrototypeEnum.valueOf(newPrototypeString);
				if (!DataSetTypesRequest.supportSybtypes(prototype))
				{
					newSubtype = null;
				}
				return new DataSetType(prototype, newSubtype);
			}
			catch (IllegalArgumentException e)
			{
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * With subtype "task", the query "status:open" becomes "type:task AND (status:open)", a blank
	 * query becomes "type:task", and with no subtype the query, even null, is returned unchanged.
	 */
	@Nullable
	public String addSubtypeToLuceneQuery(@Nullable String query)
	{
		String subtype = subtype();
		if (subtype == null)
		{
			return query;
		}

		String result = new StringBuilder("type:").append(subtype).toString();

		if (!StringUtils.isEmptyTrimmed(query))
		{
			result = new StringBuilder(result).append(" AND (").append(query).append(")").toString();
		}

		return result;
	}

	public static void buildAllowedValuesDocumentation(@NotNull ParameterDocumentationMainBuilder builder)
	{
		// Lists every PrototypeEnum value as allowed for the prototype key, including any that
		// createFromInitializer would not treat specially.
		builder.allowedValues(keyPrototype, PrototypeEnum.values());
	}
}
