/*
 * Runs an OAuth authorization from the browser in two steps. initiateAuthorization sends a
 * RequestTokenInitializer to the server, where initialize asks the OSLC service for a request
 * token for the authorize URL; the token comes back on a separate returned instance. The client
 * then opens a popup at the authorize URL with that token and checks every 100 ms whether the user
 * has closed it. After it closes, an error message is read from the page and reported through the
 * constructor's callback: onSuccess with null when the message is empty, onFailure otherwise.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.internal.OslcService;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuthTokenAuthorizationHandler
{
    @NotNull
    UiContext context;
    @NotNull
    private String authorizeUrl;
    @NotNull
    private RPCCallback<Void> callback;

    public OAuthTokenAuthorizationHandler(@NotNull UiContext context, @NotNull String authorizeUrl, @NotNull RPCCallback<Void> callback)
    {
        this.context = context;
        this.authorizeUrl = authorizeUrl;
        this.callback = callback;
    }
    
    public void initiateAuthorization()
    {
        final RequestTokenInitializer requestTokenInitializer = new RequestTokenInitializer(authorizeUrl);
        context.service().universalService().initialize(requestTokenInitializer, new RPCCallback<RequestTokenInitializer>(){
            @Override
            public void callback(RequestTokenInitializer result)
            {
                // The server fills the token in the returned copy, not in the instance that was
                // sent, so it is copied back before the popup URL is built.
                requestTokenInitializer.requestToken = result.requestToken;
                // With a token abc, the popup opens at the authorize URL followed by
                // ?oauth_token=abc.
                showAuthorizarionPopup((authorizeUrl+"?oauth_token="+requestTokenInitializer.requestToken));
            }
        });
    }
    
    protected void showAuthorizarionPopup(@NotNull String authorizationUrl)
    { 
        // Reusing the window name oAuthWindow makes a repeated attempt load into the same browser
        // window rather than opening a new one.
        if(!openPopupWindow(authorizationUrl,"oAuthWindow", "width=1000px,height=800px"))
        {
            // The window did not open, most likely a popup blocker prevented it
            context.browserProxy().alert(context.localization().getString("oslc.dialog.allowPopupWindows"));
        }
    }
    
    /**
     * Returns false when window.open threw or gave no window. Once the popup closes, a page
     * without an element with id errorMessage makes the lookup throw, and that exception text
     * becomes the error. Only a page carrying that element with an empty value therefore ends in
     * success.
     */
    private native boolean openPopupWindow(@Nullable String url, @NotNull String windowName, @NotNull String windowFeatures)/*-{
        var oAuthWindow = false;
        try
        {
            oAuthWindow = $wnd.open(url, windowName, windowFeatures);
            oAuthWindow.focus();
            var self = this;
            var timer = setInterval(function()
            {   
                if(oAuthWindow.closed)
                { 
                    clearInterval(timer);  
                    var errorMessage;
                    try
                    {
                        errorMessage = oAuthWindow.document.getElementById('errorMessage').value;
                    }
                    catch(e)
                    {
                        errorMessage = String(e);
                    }
                    self.@com.cydevia.alm.shared.oslc.OAuthTokenAuthorizationHandler::onAuthComplete(Ljava/lang/String;)(errorMessage);
                    oAuthWindow = null;
                }
            }, 100);
        }
        catch(e)
        {
        }
        return oAuthWindow && oAuthWindow.top;
    }-*/;
    
    /**
     * Null and the empty string both count as success; any other text is wrapped in a
     * RuntimeException.
     */
    private void onAuthComplete(@Nullable String exception)
    {
        if(exception != null && !exception.equals("")) 
        {
            callback.onFailure(new RuntimeException(exception));
        } 
        else 
        {
            callback.onSuccess(null);
        }
    }
    
    /**
     * Travels to the server empty of a token and returns with requestToken filled by initialize.
     */
    public static class RequestTokenInitializer implements CanBeInitializedOnServer
    {
        private static final long serialVersionUID = 1L;
        @Nullable
        private String requestToken;
        private String resourceUrl;
        
        private RequestTokenInitializer()
        {
            
        }
        
        private RequestTokenInitializer(@NotNull String resourceUrl)
        {
            this.resourceUrl = resourceUrl;
        }
        
        /**
         * Runs only on the server. A missing friend server becomes a localized user-facing error,
         * and any other exception is rethrown wrapped in a RuntimeException.
         */
        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction)
        { 
            try
            {
                requestToken = transaction.oslc().getRequestToken(resourceUrl);
            } 
            catch(OslcService.FriendServerNotDefinedException e)
            {
                throw new UserFriendlyRuntimeException(Localization.getString("oslc.config.missingFriendServer"));
            } 
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
