/*
 * Shows a heading and a flow panel of template items, filled from getProjectTemplates(true, ...).
 * onShow marks the view selected and puts a progress image in the wrapper. On reply it stores the
 * DTO, rebuilds the panel, swaps the panel in and tells the listener the view has loaded. Item
 * clicks come back through onItemSelected and go on to the listener.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * View that lists the Cydevia templates, loaded from the service each time it is shown.
 */
public class CydeviaTemplatesTopicView extends AbstractTopicView {

	private HTMLComposite rootHolder = new HTMLComposite();
	/**
	 * Holds one HTMLTopicViewItem per template and stays off screen until refreshContentView
	 * places it in the wrapper.
	 */
	private HTMLFlowPanel contentPanel;

	/**
	 * Alternates between the progress image and contentPanel.
	 */
	private HTMLContainer contentWrapper;

	private JButton topicLabelButton;

	public CydeviaTemplatesTopicView(TopicViewListener listener) {
		super(listener);

		rootHolder.setLayout(new RowLayout(true, "10", null, null));
		HTMLContainer label = new HTMLContainer();
		label.setHTMLContent(Localization
				.getString("administration.project.cydeviaTemplates"));
		label.setCssClass(css().viewLabel());
		rootHolder.addChild(label, new RowLayout.Data(css().height30px()));

		contentWrapper = new HTMLContainer();
		contentWrapper.setStyles("overflow:visible;");
		contentPanel = new HTMLFlowPanel("100%");
		rootHolder.addChild(contentWrapper, null);

	}

	@Override
	public JButton getTopicLabel() {
		if (topicLabelButton == null) {
			topicLabelButton = new JButton(
					Localization
							.getString("administration.project.cydeviaTemplates"),
					TOPIC_ICO_CLOSED,
					Localization
							.getString("administration.project.showCydeviaTemplates.tooltip"),
					new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							// Unlike AllTopicView, this handler does not set selected; onShow
							// does.
							listener.topicSelected(CydeviaTemplatesTopicView.this);
						}
					}, false, css().topic());
		}
		return topicLabelButton;
	}

	@Override
	public void onShow() {
		selected = true;
		showProgress();
		service.getProjectTemplates(true,
				new RPCRegisteredCallback<ProjectTemplatesDTO>() {

					@Override
					public void callback(ProjectTemplatesDTO result) {
						dto = result;
						// Old markup and earlier items are cleared before the new items are added.
						contentPanel.removeChildren();
						for (JSProjectTemplate template : result.templates) {
							contentPanel
									.addChild(new HTMLTopicViewItem(template,
											CydeviaTemplatesTopicView.this));
						}
						refreshContentView();
					}
				});
	}

	private void refreshContentView() {
		contentWrapper.setContent(contentPanel);
		listener.onViewLoaded(this);
	}

	@Override
	public IHTMLJsWidget getContentWidget() {
		return rootHolder;
	}

	@Override
	public void onItemSelected(HTMLTopicViewItem item) {
		listener.onItemSelected(item);
	}

	@Override
	public void selectItem(HTMLTopicViewItem itemSelected) {
		// Each child must be an HTMLTopicViewItem. Only the item identical to the argument is
		// selected and all others are reset; if the argument is not in the panel, every item is
		// reset.
		for (IHTMLJsWidget widget : contentPanel.children) {
			HTMLTopicViewItem item = (HTMLTopicViewItem) widget;
			if (item != itemSelected) {
				item.select(false);
			} else {
				item.select(true);
			}
		}
	}

	@Override
	public void showProgress() {
		contentWrapper.setHTMLContent(PROGRESS_HTML);
	}

	@Override
	public boolean validateID(String id) {
		// id must be non-null. Blank or whitespace-only ids are rejected.
		if ("".equals(id.trim())) {
			return false;
		}
		// Ids already used by a loaded template are rejected, so the result depends on the last
		// completed onShow; before any reply the panel is empty and every non-blank id passes.
		for (IHTMLJsWidget widget : contentPanel.children) {
			HTMLTopicViewItem item = (HTMLTopicViewItem) widget;
			if (item.getTemplate().id.equals(id)) {
				return false;
			}
		}
		return true;
	}

}
