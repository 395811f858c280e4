/*
 * Composite view that stacks every other view of the list in one row layout and fans most calls
 * out to them. The list may contain this view itself; each loop skips it, so no delegation
 * recurses into it. It starts out selected, and its label button reselects it and notifies the
 * listener.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class AllTopicView extends AbstractTopicView {

	private List<AbstractTopicView> views;
	private HTMLComposite rootHolder;
	private JButton topicLabelButton;

	@Deprecated
	public AllTopicView(TopicViewListener listener) {
		super(listener);
	}

	public AllTopicView(TopicViewListener listener,
			List<AbstractTopicView> views) {
		super(listener);
		this.views = views;
		rootHolder = new HTMLComposite();
		rootHolder.setLayout(new RowLayout(true, "0", WRProjectTemplates.css2().width100percent(),
				null));
		// Starts as the selected view, because its onShow never sets the flag.
		selected = true;
	}

	@Override
	public IHTMLJsWidget getContentWidget() {
		return rootHolder;
	}

	@Override
	public JButton getTopicLabel() {
		if (topicLabelButton == null) {
			topicLabelButton = new JButton(
					Localization.getString("definition.all"),
					TOPIC_ICO_CLOSED,
					Localization
							.getString("administration.project.showAllTemplates"),
					new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							selected = true;
							listener.topicSelected(AllTopicView.this);
						}
					}, false, css().topic());
		}
		return topicLabelButton;
	}

	@Override
	public void onShow() {
		// Children are rebuilt on each show, so repeated shows do not duplicate content. Each
		// sub-view is shown before its widget is added.
		rootHolder.removeAllChildren();
		for (AbstractTopicView view : views) {
			if (view == this) {
				continue;
			}
			view.onShow();
			rootHolder.addChild(view.getContentWidget(), null);
		}
	}

	@Override
	public void selectItem(HTMLTopicViewItem item) {
	}

	@Override
	public void onItemSelected(HTMLTopicViewItem item) {
		listener.onItemSelected(item);
	}

	@Override
	public void showProgress() {
		for (AbstractTopicView view : views) {
			if (view == this) {
				continue;
			}
			view.showProgress();
		}
	}

	@Override
	public boolean enableEditButton(HTMLTopicViewItem item) {
		boolean enable = false;
		for (AbstractTopicView view : views) {
			if (view == this) {
				continue;
			}
			// OR over the other views: the button is enabled if any of them enables it for the
			// item; with no other views the result is false.
			enable |= view.enableEditButton(item);
		}
		return enable;
	}

	@Override
	public boolean validateID(String id) {
		// AND over the other views: the id is valid only if all of them accept it, stopping at the
		// first rejection; with no other views any id passes.
		for (AbstractTopicView view : views) {
			if (view == this) {
				continue;
			}
			if (!view.validateID(id)) {
				return false;
			}
		}
		return true;
	}

}
