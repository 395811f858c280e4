/*
 * Builds a clickable banner that tells the user a filter is applied to the document, with a hint
 * that clicking hides it. The constructor creates the focus panel, sets its tooltip and click
 * handler, then fills it with a row holding an icon, the filter message and the hide hint. The
 * owning view places the panel by calling getWidget and shows or hides it with showInfoPanel.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInfoPanel {

	
	@NotNull
	private final UiContext context;
	@NotNull
	private final SharedFocusPanel panel;

	public DleInfoPanel(@NotNull final DleView view, @NotNull UiContext context) {
		this.context = context;

		panel = context.create().composite().focusPanel();
		panel.setStylePrimaryName("cydevia-dle-InfoPanel");
		panel.setTitle(context.localization().getString("richtext.filtering.label.hideWarning.tooltip"));
		addClickHandler(view);

		createContent();
	}

	private void addClickHandler(@NotNull final DleView view) {
		panel.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// The handler sits on the outer focus panel, so a click anywhere on the banner,
				// including the icon and both labels, asks the view to hide it.
				view.showInfoPanel(false);
			}
		});
	}

	private void createContent() {
		SharedPanel horizontalPanel = context.create().composite().horizontalPanel().verticalAlignment().middle();
		horizontalPanel.setStylePrimaryName("cydevia-dle-InfoPanel-Table");

		horizontalPanel.add(context.create().simple().image("/cydevia/ria/images/error_occured.gif").setStylePrimaryName("cydevia-dle-InfoPanel-Icon"));
		SharedLabel label = context.create().simple().label(context.localization().getString("richtext.filtering.label.filterIsApplied"));
		label.setStylePrimaryName("cydevia-dle-InfoPanel-Message");
		horizontalPanel.add(label);
		// The first message's cell takes 100% width so it absorbs the spare space, and the hide
		// hint keeps its natural width at the end of the row.
		horizontalPanel.setSize(label, "100%");
		// The label variable is reused, and the second label gets the same message style as the
		// first.
		label = context.create().simple().label(context.localization().getString("richtext.filtering.label.hideWarning"));
		label.setStylePrimaryName("cydevia-dle-InfoPanel-Message");
		horizontalPanel.add(label);

		panel.setContent(horizontalPanel);
	}

	@NotNull
	SharedWidget<?> getWidget() {
		return panel;
	}

}
