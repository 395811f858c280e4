/*
 * Creates a rich page in a space from a dialog and then opens it. On OK, handleOk builds a
 * CreateRequest from the page model and optional template content, then sends it through
 * universalService().persist. On the server, CreateRequest.persist resolves the space, checks for
 * a name clash and either records a validation message or creates and saves the page and records
 * its reference. The filled request comes back to the callback. There, isCreated either alerts the
 * message or lets the dialog close, refresh wiki pages and navigate to the new page. Both buttons
 * stay disabled while the request is pending.
 */
package com.cydevia.alm.shared.tracker.create;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.tracker.web.js.internal.RpeWidget;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewRichPageDialog extends CreateRichPageDialogBase<CreateRichPageModel> {

    @Nullable
    private final String pageName;

    public NewRichPageDialog(@NotNull UiContext context, @Nullable String projectId, @Nullable String spaceId, @Nullable String pageName, @NotNull String title) {
        super(context, projectId, spaceId, title); // NOPMD
        this.pageName = pageName;
    }

    @Override
    @NotNull
    protected CreateRichPageModel getPageModel() {
        return new CreateRichPageModelBase(projectId, spaceId, pageName);
        
    }

    @Override
    protected void handleOk() {
        // Without a model or a chosen space there is nothing to create, so OK does nothing and the
        // dialog stays open.
        if (pageModel == null || pageModel.getSpace() == null) {
            return;
        }
        
        // Template HTML is built from the page title only when a builder is set. A null result
        // means the page gets no home page content (see persist).
        final String templateContent = initialContentBuilder == null ? null : initialContentBuilder.getInitialContent(pageModel.getPageTitle());
        
        final CreateRequest request = new CreateRequest(pageModel.getPageTitle(), pageModel.getPageName(), pageModel.getSpace().getReference(), templateContent);
        // The request object is built before this check, but it is sent only if the model is
        // valid; on failure the buttons are still enabled.
        if (!pageModel.isValid(context)) {
            return;
        }
        
        // Both buttons are disabled so no second request can start while this one is pending. The
        // success and error paths below both enable them again.
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        
        context.service().universalService().persist(request, new RPCExtendedCallback<NewRichPageDialog.CreateRequest>(null, rpcPanel, false) {
            @Override
            public void callback(CreateRequest result) {
                // isCreated shows the server's validation message and returns false, in which case
                // the dialog stays open for correction.
                if (result.isCreated(context)) {
                    dialog.close();
                    // The static field is set before navigateTo, so it already holds the new
                    // reference when the navigation starts.
                    RpeWidget.openInEditMode = result.pageReference;
                    // GWT.isClient() is false outside a compiled browser client, so the Navigator
                    // is only touched in the browser.
                    if (GWT.isClient()) {                        
                        Navigator.getInstance().refreshWikiPages();
                    }
                    context.browserProxy().navigateTo(result.pageReference.createLink(context), false);
                }
                
                okButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                okButton.setEnabled(true);
                cancelButton.setEnabled(true);
                // Buttons are restored before delegating, so the dialog stays usable whatever the
                // base error handling does.
                return super.handleError(caught);
            }
        });
    }
    
    
    @SuppressWarnings("serial")
    public static class CreateRequest implements CanBePersistedOnServer {
        
        @Nullable
        private String newPageTitle;
        private String newPageName;
        private SpaceReference spaceReference;
        @Nullable
        private String templateContent;
        
        private String validationMessage;
        private RichPageReference pageReference;

        @SuppressWarnings("unused")
        private CreateRequest() {
            // for deserialization
        }

        public CreateRequest(@Nullable String newPageTitle, @NotNull String newPageName, @NotNull SpaceReference spaceReference, @Nullable String templateContent) {
            this.newPageTitle = newPageTitle;
            this.newPageName = newPageName;
            this.spaceReference = spaceReference;
            this.templateContent = templateContent;
        }

        /**
         * Excluded from the GWT client build; it runs only on the server inside a write
         * transaction.
         */
        @GwtIncompatible
        @Override
        public void persist(@NotNull InternalWriteTransaction transaction) {
            InternalSpace space = (InternalSpace) spaceReference.get(transaction);
            // An unresolvable space stops the request with a localized message; no page is
            // created.
            if (space.isUnresolvable()) {
              validationMessage = ((InternalReadOnlyTransaction)transaction).context().localization().getString("dialog.createNewRichPage.validation.spaceIsNotValid");
              return;
            }
            // The clash check uses the page name, not the title. The message includes the name and
            // the space label.
            if (space.pageOrDocumentExists(newPageName)) {
                validationMessage = ((InternalReadOnlyTransaction)transaction).context().localization().getString("validation.documentOrPageExists", newPageName, space.asSharedItem().getLabel());
                return;
            }
            // The title is set only after the page is created under the space and name. Content is
            // written as persisted HTML only when a template was supplied.
            UpdatableRichPage page = transaction.richPages().create(transaction).spaceReferenceAndName(spaceReference, newPageName);
            page.fields().title().set(newPageTitle);
            if (templateContent != null) {
              page.fields().homePageContent().setPersistedHtml(templateContent);
            }
            page.save();
            // The reference is taken after save so the client can build a link to the stored page.
            pageReference = page.getReference();
        }

        /**
         * Returns true whenever no validation message was recorded; otherwise it alerts the
         * message to the user as a side effect.
         */
        public boolean isCreated(@NotNull UiContext context) {
            if (validationMessage != null) {
                context.browserProxy().alert(validationMessage); 
                return false;
            }
            return true;
        }
        
    }
    
}
