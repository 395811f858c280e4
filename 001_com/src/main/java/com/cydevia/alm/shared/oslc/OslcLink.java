/*
 * Represents a link to a remote OSLC resource whose compact form is loaded through OAuthHelper and
 * drawn by an attached OslcLinkView. A caller must call initializeView first; getUiProxy then
 * returns the view's panel. If nothing is loaded yet and a friend server is configured, getUiProxy
 * also starts initializeCompact without an authorization popup. Load results, errors and the
 * friend-server flag are stored on this object, and the view reads them back through the getters
 * on each redraw. The methods marked GwtIncompatible turn a fetched Compact into an
 * OslcCompactResource holding the icon, titles and previews.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.oslc.model.OslcCompactResource;
import com.cydevia.alm.shared.oslc.model.Preview;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.core.util.types.Text;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcLink extends AbstractOAuthResource<OslcCompactResource> implements HasUiProxy {
    private static final long serialVersionUID = 1;
    @Nullable
    private transient OslcLinkView oslcLinkView;
    @Nullable
    private String label;
    @Nullable
    private String error;

    /**
     * Starts true; handleFriendServerConfigurationMissing clears it, and the view then shows the
     * friend-server configuration link instead of the login panel.
     */
    protected boolean friendServerExists = true;

    @SuppressWarnings("unused")
    private OslcLink() {
    }

    public OslcLink(@NotNull String workItemUri, @Nullable String label) {
        super(workItemUri);
        this.label = label;
    }

    /**
     * Throws IllegalStateException unless initializeView was called first. Loading starts only
     * while resource is null and the flag is set; otherwise the view is just redrawn from the
     * current state.
     */
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (oslcLinkView != null) {
            OslcLinkView linkView = oslcLinkView;
            if (friendServerExists && resource == null) {
                linkView.setInProgress();
                initializeCompact(context, false, null);
            } else {
                linkView.update();
            }
            return linkView.getPanel();
        } else {
            throw new IllegalStateException("Oslc Link View can not be null.");
        }
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getError() {
        return error;
    }

    /**
     * Strips a leading "MSG:" or "ERR:" together with any digits and whitespace after it, so
     * "ERR:42 Not found" becomes "Not found"; text without such a prefix comes back unchanged.
     */
    @Nullable
    public String getErrorWithoutPrefix() {
        if (error != null) {
            return error.replaceAll("^(MSG:|ERR:)\\d*\\s*", "");
        } else {
            return null;
        }
    }

    public void setError(@NotNull String error) {
        this.error = error;
    }

    /**
     * Unlike setError, this accepts null, which clears the shown error, and it redraws the view
     * when one exists.
     */
    public void onError(@Nullable String error) {
        this.error = error;
        if (oslcLinkView != null) {
            oslcLinkView.update();
        }
    }

    /**
     * Only the first call creates the view; later calls keep the existing view with its original
     * popup and login callback.
     */
    public void initializeView(@NotNull UiContext context, @NotNull RPCCallback loginCallback, @NotNull OslcPreviewPopup oslcPreviewPopup) {
        if (oslcLinkView == null) {
            oslcLinkView = new OslcLinkView(context, oslcPreviewPopup, this, loginCallback);
        }
    }

    @NotNull
    public String getServer() {
        return getUri().replaceAll("\\b((https?|ftp)://)", "")
                .replaceAll("(/[-a-z0-9A-Z_:@&?=+,.!/~*'%#\\$]*)*", "");
    }

    public boolean friendServerExists() {
        return friendServerExists;
    }

    @Override
    @GwtIncompatible
    protected void handleFriendServerConfigurationMissing() {
            friendServerExists = false;
    }

    @Override
    @GwtIncompatible
    @NotNull
    protected Class<? extends AbstractResource> getServerSideType() {
        return Compact.class;
    }

    @Override
    @GwtIncompatible
    @Nullable
    protected OslcCompactResource convertToClientType(@Nullable AbstractResource result) {
        if (result != null) {
            if (result instanceof Compact) {
                Compact compact = (Compact) result;
                Preview smallPreviewDoc = null;
                Preview largePreviewDoc = null;
                if (compact.getSmallPreview() != null && compact.getSmallPreview().getDocument() != null) {
                    smallPreviewDoc = new Preview(compact.getSmallPreview().getDocument().toASCIIString(),
                            compact.getSmallPreview().getHintHeight(),
                            compact.getSmallPreview().getHintWidth(),
                            compact.getSmallPreview().getInitialHeight());
                }
                if (compact.getLargePreview() != null && compact.getLargePreview().getDocument() != null) {
                    largePreviewDoc = new Preview(compact.getLargePreview().getDocument().toASCIIString(),
                            compact.getLargePreview().getHintHeight(),
                            compact.getLargePreview().getHintWidth(),
                            compact.getLargePreview().getInitialHeight());
                }
                String title = compact.getTitle();
                if (title != null && title.contains("&#58;")) {
                    Text text = new Text("text/html", title);
                    title = text.convertToPlainText().getContent();
                }
                return new OslcCompactResource(compact.getIcon() != null ? compact.getIcon().toASCIIString() : null,
                        title,
                        compact.getShortTitle(),
                        smallPreviewDoc,
                        largePreviewDoc);
            } else {
                throw new IllegalArgumentException("Instance of Compact resource expected.");
            }
        }
        return null;
    }

    @Override
    protected void updateResult(@NotNull AbstractOAuthResource<OslcCompactResource> result) {
        if (result instanceof OslcLink) {
            this.friendServerExists = ((OslcLink) result).friendServerExists;
        }
    }

    /**
     * Does nothing until initializeView has run. On failure, error gets the encoded response of a
     * StatusCodeException or else the exception message, the view redraws, and handleError returns
     * true. On success with a non-null result, the loaded resource is copied in, the view redraws,
     * and initializeCallback, if given, receives null.
     */
    public void initializeCompact(@NotNull UiContext context, boolean showAuthorizationPopup, @Nullable RPCCallback initializeCallback) {
        OslcLinkView linkView = oslcLinkView;
        if (linkView != null) {
            OAuthHelper.initialize(context, this, showAuthorizationPopup, new RPCCallback<OslcLink>() {

                @Override
                public boolean handleError(Throwable caught) {
                    if (caught instanceof StatusCodeException) {
                        error = ((StatusCodeException) caught).getEncodedResponse();
                    } else {
                        error = caught.getMessage();
                    }
                    linkView.update();
                    return true;
                }

                @Override
                public void callback(OslcLink result) {
                    if (result != null) {
                        resource = result.resource;
                        linkView.update();
                        if(initializeCallback != null) {
                            initializeCallback.callback(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the URI, label, resource, friend-server flag, error and authorize URL but not the
     * view, so the copy needs its own initializeView call before getUiProxy can be used.
     */
    @NotNull
    public OslcLink myClone() {
        OslcLink link = new OslcLink(getUri(), label);
        link.resource = resource;
        link.friendServerExists = friendServerExists;
        link.error = error;
        link.oAuthAuthorizeUrl = oAuthAuthorizeUrl;
        return link;
    }

    public void setOAuthAuthorizeUrl(@Nullable String oAuthAuthorizeUrl) {
        this.oAuthAuthorizeUrl = oAuthAuthorizeUrl;
    }

}
