/*
 * Builds a horizontal header row for comparing two work items. It holds an empty spacer cell sized
 * 10%, followed by two cells sized 45% each for the left and right info strings. Each info label
 * also gets its text as the title attribute, which the browser shows on hover.
 */
package com.cydevia.alm.ui.client.widgets;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsCompareHeader {

	@NotNull
	private UiContext context;
	@Nullable
	private String leftInfo;
	@Nullable
	private String rightInfo;

	public WorkItemsCompareHeader(@NotNull UiContext context, @Nullable String leftInfo, @Nullable String rightInfo) {
		this.context = context;
		this.leftInfo = leftInfo;
		this.rightInfo = rightInfo;
	}

	public SharedWidget generateWidget() {
		SharedPanel labelPanel = context.create().composite().horizontalPanel();
		SharedPanel container = labelPanel;
		SharedWidget label = context.create().simple().label("");
		container.add(label);
		container.setSize(label, "10%");
		generateHeader(container, leftInfo);
		generateHeader(container, rightInfo);
		return container;
	}

	/**
	 * A null name is passed unchanged to both the label text and its title.
	 */
	private void generateHeader(@NotNull SharedPanel container, @Nullable String name) {
		SharedLabel label = context.create().simple().label(name);
		label.setStylePrimaryName("cydevia-Compare-WorkItems-header");
		label.setTitle(name);
		container.add(label);
		container.setSize(label, "45%");
	}
}
