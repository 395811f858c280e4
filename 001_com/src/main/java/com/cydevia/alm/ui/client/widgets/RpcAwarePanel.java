/*
 * Wraps one content widget and, while the RPC delegate reports progress, swaps it for a loader
 * panel that is built the first time it is needed. setWidget, remove and clear keep the caller's
 * widget in the widget field even while only the loader is attached. updateImpl runs whenever the
 * delegate calls update() and decides which of the two is actually attached. Callback registration
 * and progress toggling are forwarded to the delegate, and resize notices go to the content widget
 * only.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCAwareWidgetDelegate;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;

public class RpcAwarePanel extends SimplePanel implements IRPCAwareWidget, RequiresResize, ProvidesResize {

	/**
	 * Routes the delegate's update() into updateImpl, so progress changes made through the
	 * delegate drive the widget swapping.
	 */
	private final RPCAwareWidgetDelegate delegate = new RPCAwareWidgetDelegate() {
		@Override
		protected void update() {
			updateImpl();
		}
	};

	private Widget widget;

	private Widget progressWidget;

	public Widget getWidget() {
		return widget;
	}

	/**
	 * While progress shows, the loader takes the content's current pixel height if positive (240
	 * becomes "240px") so the area keeps its size, then replaces the content; otherwise the loader
	 * is removed and the stored content re-attached.
	 */
	protected void updateImpl() {
		if (delegate.isProgressShown()) {
			if (progressWidget == null) {
				progressWidget = new SimplePanel();
				progressWidget.setHeight("100%"); //$NON-NLS-1$
				progressWidget.setWidth("100%"); //$NON-NLS-1$
				IHTMLBuilder builder = new HTMLBuilder();
				PageProgressLoader.render(builder);
				progressWidget.getElement().setInnerHTML(builder.toString());
			}
			if (widget != null) {
				int height = widget.getOffsetHeight();
				if (height > 0) {
					progressWidget.setHeight(height + "px"); //$NON-NLS-1$
				}
				super.remove(widget);
			}
			super.setWidget(progressWidget);
			return;
		}

		if (progressWidget != null) {
			super.remove(progressWidget);
		}
		super.setWidget(widget);
	}

	@Override
	public boolean remove(Widget w) {
		// Only the tracked content widget counts, so passing the loader or any other widget
		// returns false; during progress the content is not attached, so only the field is
		// cleared.
		if (widget != w) {
			return false;
		}
		widget = null;
		if (delegate.isProgressShown()) {
			return true;
		}
		return super.remove(w);
	}

	@Override
	public void setWidget(Widget w) {
		if (widget != null) {
			super.remove(widget);
		}
		widget = w;
		// During progress the new widget is only remembered, and updateImpl attaches it once
		// progress is hidden.
		if (delegate.isProgressShown()) {
			return;
		}
		super.setWidget(w);
	}

	@Override
	public void clear() {
		remove(widget);
	}

	@Override
	public void cancelAllRegisteredCallbacks() {
		delegate.cancelAllRegisteredCallbacks();
	}

	@Override
	public void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious) {
		delegate.registerCallback(callback, cancelPrevious);
	}

	@Override
	public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
		delegate.unRegisterCallback(callback);
	}

	public void showProgress() {
		delegate.showProgress();
	}

	public void hideProgress() {
		delegate.hideProgress();
	}

	@Override
	public void onResize() {
		if (widget instanceof RequiresResize) {
			((RequiresResize) widget).onResize();
		}
	}
}
