/*
 * Shows the rendered user's avatar as a 50x50 image in a centered block. Unless the widget is
 * read-only, it also shows an upload link and, when the user has a stored avatar file, a remove
 * link. Upload opens a dialog that is created once and reused; the dialog page hands the uploaded
 * file to the user data service. Removal asks for confirmation and then calls the service. Both
 * actions pass through the validate hook first, and both end in avatarChanged. When the widget is
 * not read-only, render reads user.hasAvatarFile, so setUser must be called before rendering.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.FileUploadDialogPage;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;

/**
 * Widget with user's avatar and links for avatar manage (upload or remove custom avatar image).
 */
public class AvatarWidget extends HTMLJsContainerWidget {

    /**
     * Dialog page whose start receives the server path of the uploaded file and the name to store
     * for it, and sends both to the service for the rendered user.
     */
    private class AvatarUploadDialogPage extends FileUploadDialogPage {

        public AvatarUploadDialogPage() {
            super(Localization.getString("myAccount.dialog.uploadAvatar.title"), null, Localization.getString("definition.upload"));

            // The hint message is filled with the accepted image size, file extensions and size
            // limit.
            setHint(Localization.getString("myAccount.dialog.uploadAvatar.hint", "50x50", ".jpg, .jpeg, .gif, .png", "50KB"));
        }

        @Override
        protected void start(String sysFilePath, String fileNameForDb, HTMLRPCAwareContainer rpcAwareContainer) {
            service.setUserAvatarFile(user.getId(), sysFilePath, fileNameForDb, new RPCWidgetCallback<String>(null, rpcAwareContainer, false) {
                @Override
                public void callback(String errorMsg) {
                    // The service answers with null on success or an error message; on error the
                    // dialog stays open and shows the message.
                    if (errorMsg != null) {
                        displayError(errorMsg);
                    } else {
                        // The dialog is closed through the inherited close callback before the
                        // widget is told that the avatar changed.
                        closeCallBack.callBack();
                        AvatarWidget.this.avatarChanged();
                    }
                }

                @Override
                protected void callFinished() {
                    // Resets the page's buttons when the call finishes, before the base class's
                    // own handling runs.
                    setButtons(true, false, true);
                    super.callFinished();
                }
            });
        }
    }

    /**
     * The service proxy is passed through CydeviaRPCRB.setTo before any call is made through it.
     */
    private final UserDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(UserDataService.class));

    /**
     * Defaults to false, so the manage links are shown unless setReadOnly(true) is called.
     */
    private boolean readOnly;
    private JSUser user;
    /**
     * Created on the first upload and reused for every later one.
     */
    private UploadAvatarDialog uploadDialog;

    /**
     * Rendered user
     *
     * @param user
     */
    public void setUser(JSUser user) {
        this.user = user;
    }

    /**
     * @param readOnly
     *            if to false,  links for avatar manage (upload or remove custom avatar image) will be shown
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private String getAvatarURL() {
        // Returns an empty URL when no user is set, so render still emits the image element.
        return user != null ? user.getAvatarURL() : "";
    }

    @Override
    public void render(IHTMLJsBuilder builder) {

        // Outer centered block; it is closed at the end of render, after the optional action
        // links.
        builder.appendElementStart("div", null, "text-align: center; padding: 10px;", null);

        builder.appendElementStart("div", null, null, null); {
            builder.appendImage(getAvatarURL(), null, "width: 50px; height: 50px;", null);
        }
        builder.appendElementEnd("div");

        if (!readOnly) {

            builder.appendElementStart("div", null, null, null); {
                appendAction(builder, Localization.getString("myAccount.action.uploadAvatar.label"), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        doUpload();
                    }
                });
            }
            builder.appendElementEnd("div");

            // The remove link is offered only when the user already has an uploaded avatar file.
            if (user.hasAvatarFile()) {

                builder.appendElementStart("div", null, null, null); {
                    appendAction(builder, Localization.getString("myAccount.action.removeAvatar.label"), new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            doRemove();
                        }
                    });
                }
                builder.appendElementEnd("div");

            }

        }

        builder.appendElementEnd("div");
    }

    private void appendAction(IHTMLJsBuilder builder, String label, IJSEventHandler handler) {
        // The click handler is registered with the widget, and its reference is attached to an
        // anchor with class actionLink and no URL, so the link acts only through the handler.
        HandlerReference handlerReference = registerEventHandler("click", handler, false);
        builder.appendHyperlinkStart((HasEncodedUrl) null, (String) null, "actionLink", (String) null, true,
                Collections.singletonList(handlerReference));
        builder.appendText(label);
        builder.appendElementEnd("a");
    }

    protected void doUpload() {

        // Subclasses can override validate to stop the action before any dialog or service call.
        if (!validate()) {
            return;
        }

        // Registered as a child only once, when it is first created.
        if (uploadDialog == null) {
            uploadDialog = new UploadAvatarDialog();
            registerChild(uploadDialog);
        }

        uploadDialog.show();

    }

    protected void doRemove() {

        if (!validate()) {
            return;
        }

        // The workbench init data decides whether removing the file reverts to a Gravatar image or
        // to the default one, and the confirmation text says which.
        boolean gravatarEnabled = Workbench.getInstance().getInitData().gravatarEnabled;

        String confirmMsg = gravatarEnabled
                ? Localization.getString("myAccount.message.confirmRevertAvatarToGravatar")
                : Localization.getString("myAccount.message.confirmRevertAvatarToDefault");

        // Declining the confirmation leaves the avatar untouched and makes no service call.
        if (!JSSharedUtil.confirm(confirmMsg, true)) {
            return;
        }

        // The returned string is not inspected; any successful reply triggers avatarChanged.
        service.removeUserAvatarFile(user.getId(), new RPCRegisteredCallback<String>() {
            @Override
            public void callback(String result) {
                AvatarWidget.this.avatarChanged();
            }
        });
    }

    /**
     * Dialog of fixed size 400x300 that hosts the avatar upload page.
     */
    private class UploadAvatarDialog extends Dialog<FileUploadDialogPage> {

        public UploadAvatarDialog() {
            super(new AvatarUploadDialogPage(), Localization.getString("myAccount.dialog.uploadAvatar.title"), true);
            setWidth(400);
            setHeight(300);
        }

        @Override
        public void show() {
            // The page is re-initialised before each show because the same dialog instance is
            // reused across uploads.
            page.init();
            super.show();
        }
    }

    /**
     * Always passes here, so both actions proceed by default.
     */
    protected boolean validate() {
        return true;
    }

    /**
     * Asks UserForm to check or update the current user's entry in the init data for this user's
     * id.
     */
    protected void avatarChanged() {
        UserForm.checkOrUpdateCurrentUserInInitData(user.getId());
    }
}
