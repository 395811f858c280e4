/*
 * Renders who executed a test record and marks signed records with a clickable seal, using three
 * fields: the executing user, the execution date and the signed flag. With no user, nothing is
 * written, and an unsigned record shows only the user's own rendering. For a signed record, a seal
 * image and that rendering are wrapped in one link. Its click handler opens a signature dialog in
 * the top window with the user id and a localized executed-date text.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.api.model.user.ProxyExecutedByField;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import org.jetbrains.annotations.NotNull;

public class TestRecordSignatureRenderer extends EmptyRenderer {

    private ProxyExecutedByField field;
    private DateField dateField;
    private BooleanField signedField;

    public TestRecordSignatureRenderer(@NotNull UiContext context, @NotNull ProxyExecutedByField field, @NotNull DateField dateField, @NotNull BooleanField booleanField) {
        super(context);
        this.field = field;
        this.dateField = dateField;
        this.signedField = booleanField;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        User user = field.get();
        if (user == null) {
            return;
        }

        if (!signedField.get()) {
            user.render().htmlTo(builder);
        } else {
            String userId = user.fields().id().get();
            // The date field's display string fills the localized message's one argument.
            String text = context.localization().getString("dialog.testRecordSignature.executedDate", new String[]{dateField.asString()});
            HtmlTagBuilder tagBuilder = builder.tag().a();
            tagBuilder
                .attributes().onClickMethod().call("top.openSignatureDisplayDialog('" + escapeJs(userId) + "', '" + escapeJs(text) + "')");
            tagBuilder
                .append()
                .tag().img()
                .attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/control/seal.png"))
                .style("border: 0 none; margin-right: 2px; vertical-align: text-bottom;");
            // Appending to the same tag builder puts the user rendering after the image, inside
            // the link.
            user.render().htmlTo(tagBuilder.append());
        }
    }

    // Makes a value safe to embed inside a single-quoted JavaScript string literal.
    @NotNull
    private static String escapeJs(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
