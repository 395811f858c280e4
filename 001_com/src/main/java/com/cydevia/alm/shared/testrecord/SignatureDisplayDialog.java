/*
 * Builds a modal dialog that shows a user's name, an avatar image with a seal overlay, and a
 * caller-supplied text. The constructor creates the dialog shell at once and sends a
 * UserSignatureRequest for the user id. The name and avatar only arrive in that request's
 * callback, so the content panel stays empty until the reply comes back. show() can be called
 * before or after the reply.
 */
package com.cydevia.alm.shared.testrecord;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;

public class SignatureDisplayDialog {
    private UiContext context;
    private String userId;
    /**
     * Caller-supplied text, shown under the user name in the same column.
     */
    private String text;
    /**
     * Created by initDialog during construction, so show() can rely on it being set.
     */
    private SharedDialog dialog;

    public SignatureDisplayDialog(@NotNull UiContext context, @NotNull String userId, @NotNull String text) {
        this.context = context;
        this.userId = userId;
        this.text = text;
        // Because this runs from the constructor, the user lookup starts when the object is built,
        // not when show() is called.
        initDialog();
    }

    private void initDialog() {
        dialog = context.create().composite().dialog();
        dialog.addButton(context.localization().getString("definition.close"), true);
        dialog.title(context.localization().getString("dialog.testRecordSignature.title"));
        dialog.setWidth(460).setModal(true);

        // This panel is both the dialog content and the widget handed to the RPC callback, which
        // later fills it.
        SharedRpcAwarePanel panel = context.create().composite().rpcAwarePanel();
        dialog.setContent(panel);

        getUserData(panel);
    }

    private void getUserData(@NotNull SharedRpcAwarePanel panel) {
        UserSignatureRequest request = new UserSignatureRequest(userId);

        // The request goes out with only the user id set. The result read in the callback carries
        // the userName and avatarUrl that UserSignatureRequest.initialize fills in.
        context.service().universalService().initialize(request, new RPCWidgetCallback<UserSignatureRequest>(null, panel, false) {

            @Override
            public void callback(UserSignatureRequest result) {
                createContent(panel, result.getUserName(), result.getAvatarUrl());
            }
        });
    }

    /**
     * Lays out one row: the avatar on the left and a column on the right with the name above the
     * text. setContent replaces whatever the panel held before.
     */
    private void createContent(@NotNull SharedRpcAwarePanel panel, @NotNull String userName, @NotNull String avatarUrl) {
        SharedLabel userLabel = context.create().simple().label(userName)
                .setStylePrimaryName("cydevia-userSignatureName-label");
        SharedPanel horizontalPanel = context.create().composite().horizontalPanel();
        SharedPanel verticalPanel = context.create().composite().verticalPanel();

        verticalPanel.add(userLabel);
        verticalPanel.add(context.create().simple().label(text));
        horizontalPanel.add(createAvatar(avatarUrl));
        horizontalPanel.add(verticalPanel);

        panel.setContent(horizontalPanel);
    }

    @NotNull
    private SharedHtmlLabel createAvatar(@NotNull String avatarUrl) {
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder main =  builder.tag().div();
        HtmlTagBuilder avatarImage = main.append().tag().img();
        HtmlTagBuilder ribbon = main.append().tag().img();
        main.attributes().className("cydevia-userSignatureAvatar");
        avatarImage.attributes().className("cydevia-userSignatureAvatar-image")
                .src(HtmlLinkFactory.fromEncodedUrl(avatarUrl));
        ribbon.attributes().className("cydevia-userSignatureAvatar-ribbon")
                .src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/control/seal.png"));

        // The label is built from the builder's rendered markup, which includes the div and both
        // images.
        SharedHtmlLabel avatar = context.create().simple().htmlLabel(builder.toString());
        return avatar;
    }

    public void show() {
        dialog.show(null);
    }
}
