/*
 * Captures, for one model object, which page actions the current user may take, as plain flags
 * that can travel over GWT RPC or Java serialization and be read later without a transaction. A
 * fresh instance allows nothing. initialize fills the flags from the object's can() checks, and
 * rich pages also get widget, space-title and new-artifact settings. The nested provider builds
 * the new-artifact dialog configuration: its base methods throw, and the GWT-incompatible subclass
 * supplies the server-side versions.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.internal.InternalCanResetPageContent;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePermissions implements IsSerializable, Serializable {

    private boolean edit;
    private boolean delete;
    private boolean modifyWidgets;
    /**
     * Stays null unless initialize ran on a RichPage.
     */
    private @Nullable NewArtifactDialogConfiguration newArtifactConfiguration;
    private boolean editTemplate;
    private boolean resetContent;
    private boolean changeSpaceTitle;

    public RpePermissions() {
        // Nothing is allowed
    }

    /**
     * Call once after construction, then read the flags through the getters. For objects that are
     * not rich pages, newArtifactConfiguration and changeSpaceTitle keep their existing values, so
     * on a fresh instance they stay null and false.
     */
    public void initialize(@NotNull ModelObject object, @NotNull InternalReadOnlyTransaction transaction) {
        this.edit = object.can().modify();
        this.delete = object.can().delete();

        if (object instanceof RichPage) {
            final RichPage richPage = (RichPage) object;
            this.modifyWidgets = richPage.can().modifyWidgets();
            this.newArtifactConfiguration = new NewArtifactDialogProviderImpl().getConfiguration(richPage.getReference(), transaction);
            // True only for a space home page whose title field the user may modify. A regular
            // page with a modifiable title yields false.
            this.changeSpaceTitle = richPage.getReference().isSpaceHomePage() && richPage.fields().title().can().modify();
        } else {
            // Without a page, widget rights come from the transaction's general rich-page
            // permission instead.
            this.modifyWidgets = object.transaction().richPages().can().modifyWidgets();
        }
        this.editTemplate = RpeModelAspect.canEditTemplate(object);
        // Relies on edit being set above. Reset needs edit rights, the object's reset capability
        // and its own canResetPageContent check, and the short-circuit order means the cast runs
        // only after the instanceof test passes.
        this.resetContent = object instanceof InternalCanResetPageContent && this.edit
                && ((InternalCanResetPageContent) object).canResetPageContent();
    }

    public boolean canEdit() {
        return this.edit;
    }

    public boolean canDelete() {
        return this.delete;
    }

    public boolean canModifyWidgets() {
        return this.modifyWidgets;
    }

    /**
     * Attachment uploads follow the edit flag and have no field of their own.
     */
    public boolean canUploadAttachments() {
        return canEdit();
    }

    public boolean canEditTemplate() {
        return this.editTemplate;
    }

    public boolean canResetContent() {
        return this.resetContent;
    }

    public boolean canChangeSpaceTitle() {
        return this.changeSpaceTitle;
    }

    public @Nullable NewArtifactDialogConfiguration getNewArtifactConfiguration() {
        return this.newArtifactConfiguration;
    }

    /**
     * Both overloads here throw UnsupportedOperationException. Only the subclass, whose overrides
     * are GWT-incompatible, returns configurations, so initialize goes through
     * NewArtifactDialogProviderImpl.
     */
    private static class NewArtifactDialogProvider {

        @NotNull
        NewArtifactDialogConfiguration getConfiguration(@NotNull RichPageReference reference,
                                                        @NotNull InternalReadOnlyTransaction transaction) {
            throw new UnsupportedOperationException();

        }
        @NotNull
        NewArtifactDialogConfiguration getConfiguration(@NotNull String projectId, @Nullable String spaceId,
                                                        @NotNull InternalReadOnlyTransaction transaction) {
            throw new UnsupportedOperationException();
        }
    }

    public static class NewArtifactDialogProviderImpl extends NewArtifactDialogProvider {
        @GwtIncompatible
        @NotNull
        @Override
        NewArtifactDialogConfiguration getConfiguration(@NotNull RichPageReference reference,
                                                        @NotNull InternalReadOnlyTransaction transaction) {
            // Passes the space path of the page's space reference as the space id.
            return getConfiguration(reference.projectId(), reference.spaceReference().spacePath(), transaction);
        }

        @GwtIncompatible
        @NotNull
        @Override
        public NewArtifactDialogConfiguration getConfiguration(@Nullable String projectId, @Nullable String spaceId,
                                                               @NotNull InternalReadOnlyTransaction transaction) {
            // A ReadOnlyTransactionImpl gets a full configuration from the tracker service looked
            // up on the platform. Any other transaction gets a bare configuration that carries
            // only the project and space ids.
            if (transaction instanceof ReadOnlyTransactionImpl) {
                ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
                return new NewArtifactDialogConfiguration.Factory(trackerService).create(projectId, spaceId);
            } else {
                NewArtifactDialogConfiguration configuration = new NewArtifactDialogConfiguration();
                configuration.projectId = projectId;
                configuration.spaceId = spaceId;
                return configuration;
            }
        }
    }

}
