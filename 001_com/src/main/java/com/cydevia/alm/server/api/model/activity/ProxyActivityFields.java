/*
 * Presents one Activity's data through the shared ActivityFields interface. The user is resolved
 * through the transaction's user lookup, and the info text is converted to plain text or HTML each
 * time it is asked for.
 */
package com.cydevia.alm.server.api.model.activity;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.activity.internal.ActivityFields;
import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.activity.Activity;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyActivityFields implements ActivityFields {

    @NotNull
    private final ReadOnlyTransaction transaction;

    @NotNull
    private final Activity activity;

    /**
     * Ignores the render target and returns the HTML it was constructed with.
     */
    private static class RichTextFieldRendererImpl extends EmptyRenderer<RichTextFieldRenderer> implements RichTextFieldRenderer {
        @NotNull
        private String content;

        public RichTextFieldRendererImpl(@NotNull SharedContext context, @NotNull String html) {
            super(context);
            this.content = html;
        }

        @NotNull
        @Override
        public String htmlForTarget(@NotNull RichTextRenderTarget target) {
            return content;
        }
    }

    public ProxyActivityFields(@NotNull ReadOnlyTransaction transaction, @NotNull Activity activity) {
        this.transaction = transaction;
        this.activity = activity;
    }

    @Nullable
    @Override
    public User user() {
        String userId = activity.getUserId();
        // A null user id yields null without any lookup.
        return (userId != null) ? transaction.users().getBy().id(userId) : null;
    }

    @NotNull
    @Override
    public Date timestamp() {
        return activity.getTimestamp();
    }

    @NotNull
    @Override
    public Text info() {
        // The text is read once here and captured by the anonymous Text. A null value makes both
        // the plain and HTML forms return an empty string.
        com.cydevia.core.util.types.Text text = activity.getInfo();

        return new Text() {
            @NotNull
            @Override
            public RichTextFieldRenderer render() {
                // Calls asHtml on each render, so the HTML conversion reruns every time.
                return new RichTextFieldRendererImpl(transaction.context(), asHtml());
            }

            @NotNull
            @Override
            public String asPlainText() {
                // Only the plain-text form is trimmed; for example, "  done " becomes "done". The
                // HTML form is returned as converted.
                return (text != null) ? text.convertToPlainText().getContent().trim() : "";
            }

            @NotNull
            @Override
            public String asHtml() {
                return (text != null) ? text.convertToHTML().getContent() : "";
            }
        };
    }

    @NotNull
    @Override
    public String id() {
        return activity.getId();
    }

    @NotNull
    @Override
    public String globalId() {
        return activity.getGlobalId();
    }
}
