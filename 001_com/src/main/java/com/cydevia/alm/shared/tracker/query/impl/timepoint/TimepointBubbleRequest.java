/*
 * Fetches the list of time points that a timepoint bubble offers. getModelFromProvider chooses
 * between the provider's all-timepoints model and its near-timepoints model, using a flag that the
 * bubble's filter panel sets through setAllTimepoints.
 */
package com.cydevia.alm.shared.tracker.query.impl.timepoint;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimepointBubbleRequest extends AbstractEnumeratedBubbleRequest {
	
	public static String TIMEPOINT_ID = "timePoint.id";
	
	/**
	 * False by default, so the near-timepoints model is requested until the panel switches to all.
	 */
	private boolean allTimepoints;

	@SuppressWarnings("unused")
	private TimepointBubbleRequest(){
	}
	
	public TimepointBubbleRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
		super(trivialModel, initialModel, initialQuery);
	}
	/**
	 * Copies the trivial and initial models but shares the initial query object with the clone.
	 */
	@NotNull
	@Override
	public BubbleModelRequest myClone() {
		return new TimepointBubbleRequest((EnumeratedBubbleModel) this.getTrivialModel().myClone(), (EnumeratedBubbleModel) this.getInitialModel().myClone(), this.initialQuery);
	}
	
	@NotNull
	@Override
	protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
		// A throwaway request holding a fresh empty model and the same initial query supplies the
		// ids, so the list does not depend on this request's own models.
		StrictListImpl<String> listOfIds = (new TimepointBubbleRequest(new EnumeratedBubbleModel(false), null, this.initialQuery)).getListOfIds();
		return this.allTimepoints ? provider.getAllTimepointsModel(listOfIds) : provider.getNearTimepointsModel(listOfIds);
	}
	
	public void setAllTimepoints(boolean value) {
		this.allTimepoints = value;
	}
	
}
