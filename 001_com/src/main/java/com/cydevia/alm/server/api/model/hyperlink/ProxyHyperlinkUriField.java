/*
 * Holds a hyperlink URI as a string field and turns it into the link to open. getLinkToOpen first
 * checks whether the URI points into the default repository; if so it builds a relative download
 * link, otherwise it normalizes the URI, with an IE flag, and uses it as an absolute encoded URL.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriField;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriFieldRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyHyperlinkUriField extends ProxyStringField implements HyperlinkUriField {
	
	/**
	 * Looked up once when the class is initialized and shared by all instances, so the platform
	 * service must be available by then.
	 */
	private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	
	public ProxyHyperlinkUriField(@NotNull String id, @NotNull IHasValues values, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, values, transaction);
	}
	
	@Override
	@NotNull 
	public HyperlinkUriFieldRenderer render() {
		// The renderer gets this field's UI context and reads the value and link back from this
		// field.
		return new HyperlinkUriFieldRendererImpl(getUiContext(), this);
	}

	@Override
	@Nullable
	public HtmlLink getLinkToOpen(@Nullable BrowserType browserType) {
		String uri = get();
		// A blank URI, including one of only spaces, yields no link.
		if (StringUtils.isEmptyTrimmed(uri)) {
			return null;
		}
		String relUrl = findRepositoryPath(uri);
		// A non-null path means the URI matched the repository, so a download link replaces the
		// raw URI.
		if (relUrl != null) {
			return HtmlLinkFactory.fromEncodedRelativeUrl(JSHyperlink.createDownloadLink(relUrl));
		} else {
			// A null browser type is treated as not IE.
			String url = JSHyperlink.getNormalizedUri(uri, (browserType!=null && browserType.isIE()));
			return HtmlLinkFactory.fromEncodedUrl(url);
		}		
	}
	
	@Nullable
	private String findRepositoryPath(@NotNull final String uri) {
		@SuppressWarnings("deprecation")
		IRepositoryInfo repositoryInfo = repositoryService.getRepository("default");
		// Both the repository URI and its UI form are passed to the matcher.
		String repositoryFeferences = repositoryInfo.getRepositoryUri().toString();
		String repositoryUiReference = repositoryInfo.getRepositoryUriForUI().toString(); 
		return (JSHyperlink.findRepositoryPath(uri, repositoryFeferences, repositoryUiReference));
	}
}
