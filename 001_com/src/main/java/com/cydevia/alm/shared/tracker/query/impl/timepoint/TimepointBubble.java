/*
 * Lets the user pick time points from an enumerated list, built on EnumeratedBubble and paired
 * with a TimepointBubbleRequest. Its filter panel sends search focus, item requests and the
 * selected-items filter back to the bubble. The panel's all/near switch writes the allTimepoints
 * flag on the request, and that flag decides which provider model is fetched next.
 */
package com.cydevia.alm.shared.tracker.query.impl.timepoint;

import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleFilterPanel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.widget.SharedViewerFilter;

import org.jetbrains.annotations.NotNull;

public class TimepointBubble extends EnumeratedBubble {
	
	@SuppressWarnings("unused")
	private TimepointBubble(){
	}

	public TimepointBubble(String fieldId, String fieldLabel, BubbleModelRequest modelRequest) {
		super(fieldId, fieldLabel, modelRequest);
	}
	
	/**
	 * Clones the request as well, so the copy gets its own request and models instead of sharing
	 * this bubble's.
	 */
	@Override
	@NotNull
	public Bubble myClone() {
		return new TimepointBubble(fieldId, fieldLabel, this.modelRequest.myClone());
	}
	
	@Override
	protected Bubble createCompleteClone() {
		return myClone();
	}
	
	@Override
	protected void createFilterPanel() {
		this.filterPanel = new EnumeratedBubbleFilterPanel<EnumeratedBubleItem>(this.context, this.multiValueSelector, this.context.localization().getString("bubblePanel.timepointBubble.Near")) {
			@Override
			protected void focusSearchField() {
				TimepointBubble.this.searchField.setFocus();
			}
			
			// The cast requires the bubble to have been built with a TimepointBubbleRequest; any
			// other request type fails here with ClassCastException.
			@Override
			protected void setAllToRequest(boolean value) {
				((TimepointBubbleRequest) TimepointBubble.this.modelRequest).setAllTimepoints(value);
			}
			
			@Override
			protected void requestItems() {
				TimepointBubble.this.requestItems();
			}

			@NotNull
			@Override
			protected SharedViewerFilter<EnumeratedBubleItem> getFilterForSelectedItems() {
				return TimepointBubble.this.getFilterForSelectedItemsImpl();
			}
		};
	}
	
}
