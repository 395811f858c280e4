/*
 * Builds a clickable box holding a localized "select file" label for the insert-image dialog. The
 * Runnable given at construction runs whenever the box is clicked. No widget state is kept. Each
 * create call builds a new focus panel wrapping a vertical panel and a styled flow panel with the
 * label.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UploadBoxWidget {
    /**
     * Debug id set on every box this class builds.
     */
    public static final String CYDEVIA_INSERT_IMAGE_DIALOG_UPLOAD_BOX = "cydevia-insertImageDialog-UploadBox";
    @NotNull
    private final UiContext context;
    @NotNull
    private final Runnable clickCallback;

    public UploadBoxWidget(@NotNull UiContext context, @NotNull Runnable clickCallback) {
        this.context = context;
        this.clickCallback = clickCallback;
    }

    @NotNull
    public SharedWidget<?> create() {
        // Nothing is cached: two calls give two separate boxes, both running the same callback.
        return createClickableBox();
    }

    @NotNull
    private SharedFocusPanel createClickableBox() {
        SharedFocusPanel focusPanel = this.context.create().composite()
                .focusPanel()
                    .setStylePrimaryName("cydevia-AttachmentsDialog-focusPanel")
                    .ensureDebugId(CYDEVIA_INSERT_IMAGE_DIALOG_UPLOAD_BOX);

        SharedPanel mainPanel = this.context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-AttachmentsDialog-widget")
                .disableDragAndDrop();

        SharedCompositePanel selectPanel = this.context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel")
                .addStyleName("select");

        SharedLabel selectFileLabel = this.context.create().simple()
                .label(this.context.localization().getString("richtext.dialog.attachments.selectPanel.selectFile"))
                .setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel-label")
                .addStyleName("blue");

        selectPanel.add(selectFileLabel);
        mainPanel.add(selectPanel);

        focusPanel.setContent(mainPanel);

        addClickHandler(focusPanel);
        return focusPanel;
    }

    private void addClickHandler(@NotNull SharedFocusPanel focusPanel) {
        // The handler sits on the outer focus panel, so a click anywhere in the box, label
        // included, runs the callback.
        focusPanel.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                UploadBoxWidget.this.runClickCallback();
            }
        });
    }

    private void runClickCallback() {
        this.clickCallback.run();
    }
}
