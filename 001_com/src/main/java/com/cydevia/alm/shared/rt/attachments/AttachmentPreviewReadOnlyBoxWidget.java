/*
 * Renders a read-only attachment tile, a preview image above a label, inside a focus panel.
 * Clicking the panel toggles the selection, shown by the "checked" dependent style. Every
 * selection change goes through setSelectedWithCallback, so the inherited selection callbacks
 * fire. The focus panel exists only after getUiProxy, so show, markAsRemoved and selectDeselect
 * must be called after it. Marking the tile as removed hides it and clears its selection, and show
 * keeps a removed tile hidden.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttachmentPreviewReadOnlyBoxWidget extends AbstractAttachmentPreview implements AttachmentPreviewReadOnly {
	public static final String CYDEVIA_ATTACHMENT_READONLY_FOCUS_ID = "cydevia-attachment-focus-readonly-id";

	@NotNull
	private final AttachmentProxy attachment;
	private boolean selected = false;
	private SharedFocusPanel focusPanel;
	private boolean markedAsRemoved = false;

	public AttachmentPreviewReadOnlyBoxWidget(@NotNull AttachmentProxy attachment) {
		this.attachment = attachment;
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext factory) {
		// The widget is built once; later calls return the cached focus panel whatever context is
		// passed.
		if (focusPanel != null) {
			return focusPanel;
		} else {
			return create(factory);
		}
	}

	@NotNull
	private SharedWidget<?> create(@NotNull UiContext factory) {

		SharedPanel mainPanel = factory.create().composite().verticalPanel()
				.setStylePrimaryName("cydevia-AttachmentsDialog-widget")
				.disableDragAndDrop();

		SharedPanel iconPanel = factory.create().composite().verticalPanel()
				.setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel")
				.horizontalAlignment().center()
				.verticalAlignment().middle();
		iconPanel.addStyleName("normal");

		SharedImage image = factory.create().simple().image(attachment.getPreviewUrl())
				.setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel-icon");
		iconPanel.add(image);

		mainPanel.add(iconPanel);

		String label = attachment.getLabel();
		SharedLabel labelWidget = factory.create().simple().label(label)
				.setStylePrimaryName("cydevia-AttachmentsDialog-label")
				.setTitle(label);
		mainPanel.add(labelWidget);

		// createSelectionMarkerPanel also assigns the field and applies the current selection, so
		// a tile selected before it was built still appears checked.
		focusPanel = createSelectionMarkerPanel(factory);

		return focusPanel.setContent(mainPanel);
	}

	@NotNull
	private SharedFocusPanel createSelectionMarkerPanel(@NotNull UiContext factory) {
		focusPanel = factory.create().composite().focusPanel()
				.setStylePrimaryName("cydevia-AttachmentsDialog-focusPanel")
				.ensureDebugId(CYDEVIA_ATTACHMENT_READONLY_FOCUS_ID);

		focusPanel.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				selectDeselect();
			}
		});

		highlight(selected);

		return focusPanel;
	}

	void selectDeselect() {
		// Toggles the selection and fires the callbacks, then updates the style to match.
		setSelectedWithCallback(!selected);
		highlight(selected);
	}

	private void highlight(boolean value) {
		if (value) {
			focusPanel.addStyleDependentName("checked");
		} else {
			focusPanel.removeStyleDependentName("checked");
		}
	}

	@Override
	@Nullable
	public String getFileName() {
		return attachment.getFileName();
	}

	@Override
	@Nullable
	public AttachmentProxy getAttachmentProxy() {
		return attachment;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean hasFileName(@Nullable String fileName) {
		// Compares the given name with the proxy's file name through StringUtils.areEqual.
		return (StringUtils.areEqual(fileName, getFileName()));
	}

	void setSelectedWithCallback(boolean value) {
		this.selected = value;
		fireSelectionChangedCallbacks();
	}

	@Override
	public void show(boolean show) {
		// A tile marked as removed stays hidden even when show(true) is called.
		focusPanel.setVisible(show && !markedAsRemoved);
	}

	@Override
	public boolean isFree() {
		// Read-only tiles always report false here.
		return false;
	}

	@Override
	public void markAsRemoved(boolean value) {
		markedAsRemoved = value;
		focusPanel.setVisible(!value);
		// Any call, including one that unmarks the tile, clears the selection and fires the
		// callbacks.
		setSelectedWithCallback(false);
		highlight(false);
	}

}
