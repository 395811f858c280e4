/*
 * Extends the attachment URL string field with a way to build an HTML link that opens the
 * attachment. linkToOpen tests the runtime kind of the underlying object in a fixed order: work
 * item, test run, rich page, then module attachment. The first match picks the URL resolver, and
 * its result is wrapped as an already-encoded URL link. Any other kind yields null.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBaseUrlField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.RichPageUrlResolver;
import com.cydevia.alm.tracker.internal.url.TestRunUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IHasValues;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyAttachmentBaseUrlField extends ProxyStringField implements AttachmentBaseUrlField {

	public ProxyAttachmentBaseUrlField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@Override
	@Nullable
	public HtmlLink linkToOpen() {
		if (object instanceof IAttachment) {
			// The tracker service is looked up from the platform on every call, and only for work
			// item attachments.
			ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
			String workItemAttachmentURL = new WorkItemUrlResolver(trackerService).getAttachmentURL((IAttachment) object);
			// A null URL from the resolver gives a null link rather than an empty one.
			return workItemAttachmentURL == null ? null : HtmlLinkFactory.fromEncodedUrl(workItemAttachmentURL);
		} else if (object instanceof ITestRunAttachment) {
			ITestRunAttachment attachment = (ITestRunAttachment) object;
			String revision = attachment.getRevision();
			Long timeStamp = null;
			// A timestamp is passed only when the test run attachment has no revision. It is then
			// set to the current time in epoch milliseconds; with a revision it stays null.
			if (revision == null) {
				timeStamp = new Date().getTime();
			}
			String url = TestRunUrlResolver.getTestRunAttachmentURLWithTimeStamp((ITestRunAttachment) object, timeStamp);
			return HtmlLinkFactory.fromEncodedUrl(url);
		}
		else if (object instanceof IRichPageAttachment) {
			IRichPageAttachment attachment = (IRichPageAttachment) object;
			// The rich page URL is resolved from the owning page, the attachment id and its data
			// revision.
			String url = new RichPageUrlResolver(attachment.getRichPage()).getAttachmentURL(attachment.getId(), attachment.getDataRevision(), false);
			return HtmlLinkFactory.fromEncodedUrl(url);
		}
		else if (object instanceof IModuleAttachment) {
			IModuleAttachment attachment = (IModuleAttachment) object;
			// The module URL is resolved statically from the project id, the module's local id,
			// the attachment id and its data revision.
			String url = ModuleUrlResolver.getAttachmentURL(attachment.getProjectId(), attachment.getModule().getLocalId(), attachment.getId(), attachment.getDataRevision(), false);
			return HtmlLinkFactory.fromEncodedUrl(url);
		}
		// Any other attachment kind has no link to open.
		return null;
	}
}
