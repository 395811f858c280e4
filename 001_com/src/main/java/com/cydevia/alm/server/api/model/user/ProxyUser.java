/*
 * Wraps an old-API IUser as the model User of a read-only transaction, exposing its fields,
 * references, rendering, dashboard wiki and home page content. The field set is built once in the
 * constructor and shared by every caller. The field accessors, label, render and save check first
 * that the transaction has not finished; the wiki, export and home-page methods do not. Home page
 * reads and writes go through the nested helper, which falls back to a template when nothing is
 * stored.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.user.UpdatableUser;
import com.cydevia.alm.shared.api.model.user.UpdatableUserFields;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.user.internal.InternalUser;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyUser extends ProxyModelObject<User, UserReference, IUser> implements UpdatableUser, InternalUser {

    @NotNull
    private final ProxyUserFields fields;

    public ProxyUser(@NotNull IUser user, @NotNull InternalReadOnlyTransaction transaction) {
        super(user, transaction);
        // Built once per proxy and returned by every fields() call; ProxyUserFields reaches the
        // underlying IUser through this proxy's getOldApi.
        this.fields = new ProxyUserFields(this, transaction);
    }

    @Override
    @NotNull
    protected User createModelObject(@NotNull IUser user) {
        return new ProxyUser(user, this.transaction);
    }

    @Override
    @NotNull
    protected UserReference getReferenceImpl() {
        // The reference carries both the requested and the actual revision, as resolved from the
        // object and the transaction context by the revision handler.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new UserReference(object.getId(), revisionHandler.getRequestedRevision(), revisionHandler
                .getActualRevision());
    }

    @Override
    @NotNull
    public UserReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        // Null revisions make this a reference to the user's current state, whichever revision
        // this proxy wraps.
        return new UserReference(object.getId(), null, null);
    }

    @Override
    @NotNull
    public UpdatableUser getUpdatable(@NotNull WriteTransaction transaction) {
        // The proxy itself already implements UpdatableUser, so it is returned as is; only the
        // proxy's own transaction is checked, not the one passed in.
        this.transaction.checkNotFinished();
        return this;
    }

    @Override
    @NotNull
    public UpdatableUserFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        transaction.checkNotFinished();
        return new UserRendererImpl(this.transaction.context(), this);
    }

    @Override
    @NotNull
    public String label() {
        transaction.checkNotFinished();
        // A name that is empty or whitespace only falls back to the user id; for example, a name
        // of "  " gives the id.
        String name = fields().name().getIfCan();
        if (!StringUtils.isEmptyTrimmed(name)) {
            return name;
        }
        return getReferenceToCurrent().id();
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        // Persistence is delegated to the old-API object.
        object.save();
    }

    @Override
    public boolean hasDashboardWiki() {
        // Each wiki call wraps the object in a fresh ObjectWithWikiPersistence, so the proxy holds
        // no wiki state between calls.
        return new ObjectWithWikiPersistence(object).hasWikiPageContent();
    }

    @Override
    @Nullable
    public String getDashboardWikiContentHtml() {
        return new ObjectWithWikiPersistence(object).getWikiPageContent();
    }

    @Override
    public void removeDashboardWiki() {
        new ObjectWithWikiPersistence(object).removeWiki();
    }

    @Override
    @NotNull
    public ExportProperties getPdfExportProperties() {
        return new ExportProperties(ExportDataFactory.getData(this.object));
    }

    @Override
    @NotNull
    public String getPageHtml() {
        // A fresh helper is made per call; it keeps no state beyond the user it reads through.
        return new UserHomePageHelper(this).getPageHtml();
    }

    @Override
    public void setPageHtml(@Nullable final String html) {
        new UserHomePageHelper(this).setPageHtml(html);
    }

    @Override
    public boolean canResetPageContent() {
        return new UserHomePageHelper(this).canResetPageContent();
    }

    @Override
    public void resetPageContent() {
        // Resetting writes null through the helper; afterwards getPageHtml serves the template
        // whenever the stored value counts as empty.
        setPageHtml(null);
    }

    /**
     * nested helper for the user's home page content
     */
    public static class UserHomePageHelper {

        /**
         * Works against any User, not only ProxyUser, reading and writing through its
         * homePageContent field.
         */
        private User user;

        public UserHomePageHelper(User user) {
            this.user = user;
        }

        @NotNull
        public String getPageHtml() {
            String string = user.fields().homePageContent().persistedHtml();
            // Empty or whitespace-only stored content is replaced by the user home page template,
            // so callers always get some HTML; the template is not saved back.
            return StringUtils.isEmptyTrimmed(string) ? RichPageTemplateReader.forUserHomePage().read() : string;
        }

        public void setPageHtml(@Nullable final String html) {
            ((UpdatableRichTextField) user.fields().homePageContent()).setPersistedHtml(html);
        }

        public boolean canResetPageContent() {
            // Reset is offered only when something non-blank is stored, which matches the fallback
            // condition in getPageHtml.
            return !StringUtils.isEmptyTrimmed(user.fields().homePageContent().persistedHtml());
        }

    }

}
