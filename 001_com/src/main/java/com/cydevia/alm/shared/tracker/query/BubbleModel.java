/*
 * GWT-serializable value model behind a bubble that must be able to clone itself.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

public interface BubbleModel extends IsSerializable {

	@NotNull
	BubbleModel myClone();
}
