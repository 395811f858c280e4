/*
 * Opens the creation dialogs behind the new-artifact options, each aimed at the configuration's
 * project and space. Documents and wiki pages are handed to Workbench calls. Live report and text
 * pages open a NewRichPageDialog whose content initializer produces the initial page body from the
 * page title. Both page kinds start from createDefaultPageBuilder, and the report adds a
 * two-column layout below the header.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.rpe.layouts.InitialContentBuilder;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.portal.js.internal.Workbench;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewArtifactSubDialogsManager {
	@NotNull
	private final UiContext context;
	@NotNull
	private final NewArtifactDialogConfiguration configuration;

	public NewArtifactSubDialogsManager(@NotNull UiContext context, @NotNull NewArtifactDialogConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	/**
	 * Project and space ids are passed as held, null included, together with a localized dialog
	 * title.
	 */
	public void showDocumentDialog(@Nullable String documentName) {
		Workbench.createModule(configuration.projectId, configuration.spaceId, documentName, context.localization().getString("dialog.createNewArtifact.createDocument.title"));
	}

	/**
	 * Report pages start with the header row, then a row of empty columns sized 70 and 30, then a
	 * closing row separator.
	 */
	public void showReportRichPageDialog(@NotNull SharedWidget parentWindow, @Nullable String pageName) {
		new NewRichPageDialog(context, configuration.projectId, configuration.spaceId, pageName, context.localization().getString("dialog.createNewArtifact.createReport.title")).setContentInitializer(
				new CreateRichPageDialogBase.ContentInitializer() {
							
							@Override
							@NotNull
							public String getInitialContent(@NotNull String title) {
								return createDefaultPageBuilder(title).
										addEmptyColumn(70).
										addEmptyColumn(30).
										addRowSeparator().
										render();
							}
						}).show(parentWindow);
	}

	/**
	 * Text pages get only the header row from the default builder.
	 */
	public void showTextRichPageDialog(@NotNull SharedWidget parentWindow, @Nullable String pageName) {
		new NewRichPageDialog(context, configuration.projectId, configuration.spaceId, pageName, context.localization().getString("dialog.createNewArtifact.createNewTextPage.title")).setContentInitializer(
				new CreateRichPageDialogBase.ContentInitializer() {
				
				@Override
				@NotNull
				public String getInitialContent(@NotNull String title) {
					return createDefaultPageBuilder(title).
							render();
				}
			}).show(parentWindow);
	}

	public void showWikiPageDialog(@Nullable String pageName) {
		Workbench.createWikiPage(configuration.projectId, configuration.spaceId, pageName);
	}

	@NotNull
	private InitialContentBuilder createDefaultPageBuilder(@NotNull String title) {
		InitialContentBuilder builder = new InitialContentBuilder();
		HtmlContentBuilder header = builder.addColumn(100, false, false);
		builder.addTitle(header, title);
		builder.addParagraph(header, context.localization().getString("dialog.createNewArtifact.newRichPage.defaultContent"));
		builder.addRowSeparator();
		return builder;
	}
}
