/*
 * Opens a dialog that lists the editor's existing linked work items, hyperlinks and revisions, and
 * turns the chosen one into a URL for a LinkDialog to parse. RteLinkCreator serves the editor's
 * links manager as the dialog's data and routes each append callback to the matching insert
 * method. Each insert method produces a URL, writes it into the LinkDialog's URL input and starts
 * parsing.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.portal.js.editors.richtext.JSLinkDialog;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWindow;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RteInsertExistingLinkDialog {

	@NotNull
	private final LinkDialog linkDialog;
	@NotNull
	private final RichTextEditor editor;

	RteInsertExistingLinkDialog(@NotNull LinkDialog linkDialog, @NotNull RichTextEditor editor) {
		this.linkDialog = linkDialog;
		this.editor = editor;
	}

	/**
	 * Does nothing when the editor has no links manager. The dialog stays registered with the
	 * top-level window until its close callback unregisters it.
	 */
	void show() {
		JSRichTextEditor.LinksManager linksManager = editor.getLinksManager();
		if (linksManager == null) {
			return;
		}
		final JSLinkDialog dialog = new JSLinkDialog(new RteLinkCreator(linksManager));
		JWindow.getTopLevelWindow().registerChild(dialog);

		dialog.setCloseCallback(new IJSCallback() {
			@Override
			public void callBack() {
				// Remove window from registered windows
				JWindow.getTopLevelWindow().unRegisterChild(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * External links use their stored URI; other links build an encoded absolute URL from the work
	 * item in the editor's UI context.
	 */
	protected void insertLinkedWI(JSLinkedWorkItem link) {
		String url = null;
		if (link.isExternalLink) {
			url = link.workitemURI;
		} else {
			url = link.workitem.linkCreator(editor.getUiContext()).create().toEncodedAbsoluteUrl();
		}
		parseUrl(url);
	}

	protected void insertRevision(JSRevision link) {
		parseUrl(link.getRevisionViewLink(editor.getUiContext()).toEncodedAbsoluteUrl());
	}

	protected void insertHyperlink(JSHyperlink link) {
		parseUrl(link.uri);
	}

	/**
	 * The input value must be set first, because parseUrl works on the input's current content.
	 */
	private void parseUrl(@NotNull String url) {
		linkDialog.getUrlInput().setValue(url);
		linkDialog.parseUrl();
	}

	/**
	 * Reads lists from the manager and sends the user's choice back to the enclosing dialog's
	 * insert methods.
	 */
	private class RteLinkCreator implements JSLinkDialog.LinkCreator {

		@NotNull
		private final JSRichTextEditor.LinksManager manager;

		private RteLinkCreator(@NotNull JSRichTextEditor.LinksManager manager) {
			this.manager = manager;
		}

		@Override
		public List<JSLinkedWorkItem> getLinkedWorkItems() {
			return manager.getLinkedWorkItems();
		}

		@Override
		public List<JSHyperlink> getHyperlinks() {
			return manager.getHyperlinks();
		}

		@Override
		public List<JSRevision> getRevisions() {
			return manager.getRevisions();
		}

		@Override
		public void appendHyperlink(JSHyperlink link) {
			insertHyperlink(link);
		}

		@Override
		public void appendLinkedWorkItem(JSLinkedWorkItem link) {
			insertLinkedWI(link);
		}

		@Override
		public void appendRevision(JSRevision link) {
			insertRevision(link);
		}
	}
}
