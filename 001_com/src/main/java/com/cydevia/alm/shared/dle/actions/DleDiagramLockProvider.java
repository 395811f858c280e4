/*
 * Gives AbstractDiagramLockProvider its attachment check, answered by whether the DLE model's
 * content area is still attached.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleModel;

public class DleDiagramLockProvider extends AbstractDiagramLockProvider {
	private DleModel model;
	
	public DleDiagramLockProvider(String userId, UiContext context, DleModel model) {
		super(userId, context);
		this.model = model;
	}

	@Override
	protected boolean isStillAttached() {
		return model.getContentModel().getArea().isStillAttached();
	}
}
