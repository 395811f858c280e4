/*
 * Serves an attachment preview with its preview, view and download URLs and loads its data over
 * RPC. The preview URL is the one given. The download URL is that URL without its "icon" query
 * parameter, and the view URL is derived from the download URL.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.rt.attachments.InitializePictureData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.DynURL;

import org.jetbrains.annotations.NotNull;

public class JsAttachmentDataProviderImpl implements FullScreenAttachmentPreview.JsAttachmentDataProvider {

	@NotNull
	private final String downloadUrlValue;
	@NotNull
	private final String url;
	@NotNull
	private final WorkItemReference wiReference;
	@NotNull
	private String viewUrl;
	@NotNull
	private final UiContext uiContext;

	public JsAttachmentDataProviderImpl(@NotNull UiContext uiContext, @NotNull String url, @NotNull WorkItemReference wiReference) {
		this.uiContext = uiContext;
		this.url = url;
		this.wiReference = wiReference;
		// Must run before the view URL line, which reads downloadUrlValue.
		this.downloadUrlValue = createDownloadUrl(url);
		this.viewUrl = JSAttachment.getViewUrlFromAttachmentUrl(downloadUrlValue);
	}

	/**
	 * Sends the attachment id parsed from the preview URL and the work item reference. It then
	 * passes the reply's result object to the caller's callback.
	 */
	@Override
	public void requestData(final @NotNull ICallback<JSAttachment> jsAttachmentData) {
		InitializePictureData request = new InitializePictureData();
		request.attachmentId = JSAttachment.getIdFromUrl(url);
		request.wiReference = wiReference;
		uiContext.service().universalService().initialize(request, new RPCCallback<InitializePictureData>() {
			@Override
			public void callback(InitializePictureData result) {
				jsAttachmentData.callback(result.result);
			}
		});
	}

	@Override
	@NotNull
	public String getPreviewUrl() {
		return url;
	}

	@Override
	@NotNull
	public String getViewUrl() {
		return viewUrl;
	}

	@Override
	@NotNull
	public String getDownloadUrl() {
		return downloadUrlValue;
	}

	/**
	 * Any exception while parsing or rewriting leaves the URL unchanged, so the download URL falls
	 * back to the preview URL.
	 */
	@NotNull
	private String createDownloadUrl(@NotNull String url) {
		String downloadUrl = url;
		try {
			DynURL parsedUrl = ObjectUtils.notNull(DynURL.parse(url));
			parsedUrl.removeQueryData("icon");
			downloadUrl = parsedUrl.toString();
		}
		catch (Exception e) {

		}
		return downloadUrl;
	}
}
