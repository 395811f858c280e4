/*
 * Shows the active baseline as a button and hides a caller-supplied container when no baseline is
 * active. The button's action handler asks the provider to leave the baseline. updateState fetches
 * the current baseline from the provider asynchronously and passes it to setBaseline. setBaseline
 * then sets the button text, the tooltip and the container's visibility.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Panel;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class BaselineButton extends Composite {

	private IPortalBaseProvider provider;
	private SimpleButton button;
	private Panel visibilityContainer;

	public BaselineButton(Panel visibilityContainer, IPortalBaseProvider provider) {
		this.visibilityContainer = visibilityContainer;
		this.provider = provider;
		// The button must exist before setBaseline(null) clears it and hides the container, and
		// before initWidget wraps it.
		create();
		setBaseline(null);

		initWidget(button);
	}

	private void create() {
		String baselineImage = "/cydevia/ria/images/actions/baseline.png"; //$NON-NLS-1$
		String cancelIcon = "/cydevia/ria/images/actions/cross_white.png"; //$NON-NLS-1$
		String cancelTooltip = Localization.getString("currentBaseline.action.leaveBaseline.tooltip"); //$NON-NLS-1$
		button = new SimpleButton(baselineImage, "", null, cancelIcon, cancelTooltip); //$NON-NLS-1$
		button.addStyleName("cydevia-BaselineButton"); //$NON-NLS-1$
		button.setActionHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				buttonPressed();
			}
		});
	}

	public void setBaseline(JSBaseline baseline) {
		// A baseline sets the label, a tooltip and shows the container; null clears the text and
		// tooltip and hides the container.
		if (baseline != null) {
			button.setText(baseline.getLabel());
			String tooltip;
			// The tooltip includes the formatted date and time only when the baseline has a date;
			// otherwise it names the baseline alone.
			if (baseline.getDate() == null) {
				tooltip = Localization.getString("currentBaseline.tooltip", baseline.getName());
			} else {
				tooltip = Localization.getString("currentBaseline.tooltipWithDate", baseline.getName(), JSSharedUtil.formatDateAndTime(baseline.getDate()));
			}
			button.setTooltip(tooltip);
			visibilityContainer.setVisible(true);
		} else {
			button.setText(""); //$NON-NLS-1$
			button.setTooltip(null);
			visibilityContainer.setVisible(false);
		}
	}

	protected void buttonPressed() {
		provider.leaveBaseline();
	}

	public void updateState() {
		// The reply arrives later through the callback, and a null baseline there hides the
		// container.
		provider.getCurrentBaseline(new IPortalBaseProvider.ICallback<JSBaseline>() {
			@Override
			public void callback(JSBaseline baseline) {
				setBaseline(baseline);
			}
		});
	}
}
