/*
 * Adds a file picker row to the rich page creation form so that the import dialog can read the
 * chosen archive. getUiProxy builds the base grid, appends a row holding a label and a file upload
 * input, and keeps the input in selectFile, which getFileUpload returns. That field is null until
 * getUiProxy has run, and because it is transient, serialization skips it.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportRichPageModel extends CreateRichPageModelBase {

    /**
     * Used as the debug id of the file upload input.
     */
    public static String fileInputId = "cydevia.importPageDialog.fileField";

    private transient SharedFileUpload selectFile;

    protected ImportRichPageModel() {
    }

    public ImportRichPageModel(@Nullable String projectId, @Nullable String spaceId) {
        super(projectId, spaceId, null);
    }

    @Override
    public @NotNull SharedGrid getUiProxy(@NotNull UiContext context) {
        SharedGrid grid = super.getUiProxy(context);
        // The new row is appended at the end. The cells at row 3 are that new row only when the
        // base grid has three rows.
        grid.insertRow(grid.getRowCount());

        grid.getCell(3, 0).setWidget(createSelectFile());
        grid.getCell(3, 1).setWidget(alignLeft(selectFile = createSelectFileInput()));
        return grid;
    }

    private @NotNull SharedFileUpload createSelectFileInput() {
        return createFileInput(fileInputId);
    }

    private @NotNull SharedWidget<?> createSelectFile() {
        // The label text is the localized caption followed by the localized colon.
        String htmlLabel = context.localization().getString("dialog.importRichPage.label.selectFile") + context.localization()
                .getString("definition.colon");
        return context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-NewRichPageDialog-label");
    }

    private @NotNull SharedFileUpload createFileInput(@NotNull String id) {
        return context.create().input().fileUpload().ensureDebugId(id);
    }

    public @NotNull SharedFileUpload getFileUpload() {
        return selectFile;
    }

}
