/*
 * Carries a page script's outcome from server to client: the rendered HTML, the error log,
 * parameters the script created, and the key of a server-side page context. On the client it
 * counts outstanding requests so the page context can be dropped once the last one is answered. It
 * also shows the result and log in dialogs and merges scripted parameters with static ones.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePageScriptDetails implements IsSerializable, Serializable {
    
    public String pageContextKey;
    
    public String resultHtml;
    
    @Nullable
    public String log;
    
    private int requestsCount; // incremented for every sent request, decremented for every received one; the page context is dropped once it reaches zero
    
    /**
     * Starts empty so callers always get a map; the executer replaces it with the parameters that
     * survived its duplicate check.
     */
    ReadOnlyStrictMap<String, RichPageParameter> scriptedPageParameters = ImmutableStrictMap.EMPTY;
    
    /**
     * Does nothing when no page context was registered; the reply to the drop request is ignored.
     */
    public void sendDropPageContextRequest(@NotNull UiContext uiContext) {
        if (pageContextKey == null) {
            return;
        }
        uiContext.service().universalService().initialize(new DropPageContextRequest(pageContextKey),
                new RPCCallback<DropPageContextRequest>() {
                    
                    @Override
                    public void callback(DropPageContextRequest result) {
                    }
         
        });
    }
    
    public void requestWasSent() {
        requestsCount ++;
    }
    
    /**
     * Example: after two sends the count is 2; a reply with isLastRequest true leaves 1 and sends
     * nothing, and the next such reply reaches 0 and drops the context.
     */
    public void requestWasReceived(@NotNull UiContext uiContext, boolean isLastRequest) {
        requestsCount --;
        sendDropRequestIfNotWaitingForWidgets(uiContext, isLastRequest);
    }
    
    public void sendDropRequestIfNotWaitingForWidgets(@NotNull UiContext uiContext, boolean isLastRequest) {
        // Both conditions are needed: a zero count alone does not drop the context unless the
        // caller says this was the last request.
        if (isLastRequest && requestsCount <= 0) {
            sendDropPageContextRequest(uiContext);
        }
    }
    
    public void showResult(@NotNull UiContext uiContext) {
        String title = uiContext.localization().getString("richtext.sidebar.pageScript.resultDialogTitle");
        // A result that is null, empty or only whitespace is replaced by a localized placeholder
        // text.
        String content = StringUtils.isEmptyTrimmed(resultHtml) ? uiContext.localization().getString("richtext.sidebar.pageScript.noResultHtml") : resultHtml;
        showDialog(uiContext, title, content);
    }
    
    public void showLog(@NotNull UiContext uiContext) {
        String title = uiContext.localization().getString("richtext.sidebar.pageScript.logDialogTitle");
        String content;
        // A log that is null, empty or only whitespace counts as having no errors.
        if (withoutErrors()) {
            content = uiContext.localization().getString("richtext.sidebar.pageScript.noLogHtml");
            showDialog(uiContext, title, content);
            return;
        }
        HtmlFragmentBuilder builder = uiContext.createHtmlFragmentBuilderFor().gwt();
        // The log is escaped before it is wrapped in pre, so its text is shown literally instead
        // of being read as markup.
        String text = builder.target().escapePlainText(log);
        content = new StringBuilder().append("<pre>").append(text).append("</pre>").toString(); 
        showDialog(uiContext, title, content);
    }
    
    public boolean withoutErrors() {
        return StringUtils.isEmptyTrimmed(log);
    }
    
    private void showDialog(@NotNull UiContext uiContext, @NotNull String title, @NotNull String content) {
        SharedDockLayoutDialog dialog = uiContext.create().composite().dockLayoutDialog(600, 400, false);
        dialog.title(title).setContent(uiContext.create().composite().scroll().setContent(uiContext.create().simple().htmlLabel(content)))
        .addButton(uiContext.localization().getString("definition.close"), true);
        dialog.show(/*anchor*/null);
    }
    
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> scriptedPageParameters() {
        return scriptedPageParameters;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameterInternal> allPageParameters(@NotNull ReadOnlyStrictMap<String, RichPageParameter> staticPageParameters) {
        // Scripted parameters are copied first and static ones put over them, so on a shared key
        // the static parameter wins.
        StrictMap<String, RichPageParameter> allPageParameters = new StrictMapImpl<String, RichPageParameter>(scriptedPageParameters);
        allPageParameters.putAll(staticPageParameters);
        // Casting through the raw type lets the merged map be returned with
        // RichPageParameterInternal values without copying it.
        return (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) allPageParameters.toImmutable();
    }

}
