/*
 * Describes an enumeration field and builds its bubble. enumId2Projects maps each enumeration id
 * to a set of project ids and is handed to every bubble request. createBubble rejects range query
 * parts and builds a trivial model. When not lazy, it also builds a full initial model, then wraps
 * both with the query in a request. A valid request yields a ResolutionBubble for "resolution" and
 * an EnumeratedBubble for any other field. Otherwise the result is null.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.ResolutionBubble;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationFieldDescriptor extends FieldDescriptor {

	private LinkedHashMap<String, HashSet<String>> enumId2Projects = new LinkedHashMap<String, HashSet<String>>();

	public EnumerationFieldDescriptor(String fieldId, String fieldLabel) {
		super(fieldId, fieldLabel, false);
		// The field id serves as the only enum id, with an empty project set.
		this.enumId2Projects.put(fieldId, new HashSet<String>());
	}

	public EnumerationFieldDescriptor() {
	}

	/**
	 * This returns the live map, so changes by callers, such as added scope ids, affect later
	 * bubbles.
	 */
	public LinkedHashMap<String, HashSet<String>> getEnumIds() {
		return enumId2Projects;
	}

	public void setEnumIds(LinkedHashMap<String, HashSet<String>> enumIds) {
		this.enumId2Projects = enumIds;
	}

	@Override
	@Nullable
	public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
		// Range query parts cannot be expressed as an enumerated choice, so no bubble is made.
		if (initialQuery != null && initialQuery.isRangeSet()) {
			return null;
		}
		EnumeratedBubbleModel trivialModel = getTrivialModel();
		// A lazy bubble starts from the trivial model and skips loading the options.
		EnumeratedBubbleModel initialModel = lazy ? trivialModel : getInitialModel(context);
		AbstractEnumeratedBubbleRequest modelRequest = createRequest(initialQuery, trivialModel, initialModel);
		if (modelRequest.isInitialQueryValid()) {
			if ("resolution".equals(getFieldId())) {
				return new ResolutionBubble(getFieldId(), getFieldLabel(), modelRequest);
			}
			return new EnumeratedBubble(getFieldId(), getFieldLabel(), modelRequest);
		}
		return null;
	}

	protected EnumeratedBubbleRequest createRequest(LuceneQueryPart initialQuery, EnumeratedBubbleModel trivialModel, EnumeratedBubbleModel initialModel) {
		return new EnumeratedBubbleRequest(getFieldId(), enumId2Projects, trivialModel, initialModel, initialQuery);
	}

	protected EnumeratedBubbleModel getTrivialModel() {
		return new EnumeratedBubbleModel(isCustom());
	}

	protected EnumeratedBubbleModel getInitialModel(BubbleQueryContext context) {
		// The full model is computed without an initial model or query, through a provider bound
		// to this context.
		return (EnumeratedBubbleModel) new EnumeratedBubbleRequest(getFieldId(), enumId2Projects, getTrivialModel(), null, null).getFullModel(new BubbleModelProviderImpl(context));
	}

	@Override
	public boolean isForQueryPart(@NotNull LuceneQueryPart queryPart) {
		// A custom field matches a query part only on its id plus ".KEY". For example, field "cf"
		// matches "cf.KEY" but not "cf".
		if (!isCustom()) {
			return super.isForQueryPart(queryPart);
		}
		return StringUtils.areEqual(getFieldId() + ".KEY", queryPart.getFieldId());
	}

}
