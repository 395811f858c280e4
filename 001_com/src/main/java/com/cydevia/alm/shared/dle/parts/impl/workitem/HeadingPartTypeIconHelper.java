/*
 * Supplies the type icon behaviour of a heading part by wrapping the part's icon container element
 * in a WorkItemIconContainer, created with true. Each operation that needs that container does
 * nothing when the part has no icon container element. Highlighting is a no-op for headings, and
 * the context menu is built by HeadingContextMenu.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.tracker.decorators.Decoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HeadingPartTypeIconHelper implements TypeIconHelper {
	
	@NotNull
	private final HeadingPart part;
	
	HeadingPartTypeIconHelper(final @NotNull HeadingPart part) {
		this.part = part;
	}
	
	@Override
	public void showTypeIcon(final boolean showIcon) {
		HtmlElement iconRenderer = part.getIconContainerElement();
		if (iconRenderer != null) {
			// A new container wrapper is created on each call; nothing is kept between calls.
			WorkItemIconContainer container = new WorkItemIconContainer(iconRenderer, true);
			container.show(showIcon);
		}
	}
	
	@Override
	@Nullable
	public String getTypeIconUrl() {
		HtmlElement iconRenderer = part.getIconContainerElement();
		// Null when there is no icon container, or when no descendant matches the heading type
		// icon selector; otherwise the src attribute of the matching element is returned.
		HtmlElement typeIcon = iconRenderer == null ? null : (HtmlElement) iconRenderer.findDescendant(WorkItemIconContainer.HEADING_TYPE_ICON_SELECTOR);
		return typeIcon == null ? null : typeIcon.getAttribute().src();
	}
	
	@Override
	public void createContextMenu(final @NotNull ContextMenuBuilder builder) {
		new HeadingContextMenu(builder, part).create();
	}
	
	@Override
	@Nullable
	public String getTocLabel() {
		// The label is the element's inner text with every newline removed, so text rendered as
		// 'Intro\nPart' becomes 'IntroPart'.
		return part.element.getInnerText().replace("\n", "");
	}
	
	@Override
	public void setHighlightColor(final @Nullable String color) {
		// headings are not highlighted
	}
	
	@Override
	public void showDecoration(final @Nullable Decoration decoration) {
		HtmlElement iconRenderer = part.getIconContainerElement();
		if (iconRenderer != null) {
			try {
				WorkItemIconContainer container = new WorkItemIconContainer(iconRenderer, true);
				container.showDecoration(decoration);
			}
			catch (Exception e) {
				// failures while showing the decoration are ignored
			}
		}
	}
	
	@Override
	public void cleanUpForCompareClientChanges() {
		HtmlElement iconRenderer = part.getIconContainerElement();
		if (iconRenderer != null) {
			WorkItemIconContainer container = new WorkItemIconContainer(iconRenderer, true);
			container.cleanUpForCompareClientChanges();
		}
	}
	
}
