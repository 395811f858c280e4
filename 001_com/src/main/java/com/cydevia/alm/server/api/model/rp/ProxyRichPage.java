/*
 * Wraps a tracker-layer rich page object (IRichPage) in the shared model API, forwarding reads,
 * saves, deletes and attachment work to that object once the owning transaction confirms it is
 * still open. A ProxyRichPageFields instance is built once per proxy and shared by field reads,
 * label() and the page HTML methods, so all of them see the same field proxies. Attachment changes
 * arrive either as JSAttachment lists from the upload servlet, as references to another rich page,
 * or as a wiki page whose attachments are copied across.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageAttachmentReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.RichPageRenderer;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPageFields;
import com.cydevia.alm.shared.api.model.rp.internal.InternalUpdatableRichPage;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiAttachmentReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.internal.InternalWikiPage;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerAttachments;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.IJSObjectTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyRichPage
    extends ProxyModelObject<RichPage, RichPageReference, IRichPage>
    implements InternalUpdatableRichPage
{

    /**
     * Built once in the constructor from this proxy, so every call to fields() and the HTML
     * methods below reuses the same field proxies.
     */
    @NotNull
    private final ProxyRichPageFields fields;

    public ProxyRichPage(@NotNull IRichPage object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(object, transaction);
        // Runs after super(), so the fields object can already reach the wrapped page through this
        // proxy.
        this.fields = new ProxyRichPageFields(this, transaction);
    }

    @Override
    @NotNull
    protected RichPage createModelObject(@NotNull IRichPage object)
    {
        return new ProxyRichPage(object, this.transaction);
    }

    @Override
    @NotNull
    protected RichPageReference getReferenceImpl()
    {
        // The revision handler supplies both the revision the caller asked for and the one
        // actually loaded, so the reference can pin this exact revision of the page.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new RichPageReference(new SpaceReference(object.getProjectId(), object.getSpaceId()),
                object.getPageName(), revisionHandler.getRequestedRevision(), revisionHandler.getActualRevision());
    }

    @Override
    @NotNull
    public RichPageReference getReferenceToCurrent()
    {
        transaction.checkNotFinished();
        // Unlike getReferenceImpl, both revisions are left null, so the reference names the page
        // only by project, space and page name.
        return new RichPageReference(new SpaceReference(object.getProjectId(), object.getSpaceId()),
                object.getPageName(), null, null);
    }

    @Override
    @NotNull
    public UpdatableRichPage getUpdatable(@NotNull WriteTransaction transaction)
    {
        // Returns this same proxy, since it already implements the updatable interface; only the
        // read transaction held by the proxy is checked.
        this.transaction.checkNotFinished();
        return this;
    }

    @Override
    @NotNull
    public ProxyRichPagePermissions can()
    {
        transaction.checkNotFinished();
        return new ProxyRichPagePermissions(object, transaction);
    }

    @Override
    public void save()
    {
        transaction.checkNotFinished();
        object.save();
    }

    @Override
    public void delete()
    {
        transaction.checkNotFinished();
        object.delete();
    }

    @Override
    @NotNull
    public UpdatableRichPageFields fields()
    {
        transaction.checkNotFinished();
        return this.fields;
    }

    @Override
    @NotNull
    public RichPageRenderer render()
    {
        transaction.checkNotFinished();
        return new RichPageRendererImpl(this.transaction.context(), this);
    }

    @Override
    @NotNull
    public List<JSAttachment> getAttachments()
    {
        transaction.checkNotFinished();

        ArrayList<JSAttachment> result = new ArrayList<>();
        // The old API returns an untyped collection, so each element is cast to
        // IRichPageAttachment.
        for (Object element : object.getAttachments())
        {
            IRichPageAttachment attachment = (IRichPageAttachment) element;
            @SuppressWarnings("deprecation")
            IJSObjectTransformer transformer =
                    (IJSObjectTransformer) attachment.adapt(com.cydevia.portal.server.IJSObjectTransformer.class);
            // The positional flags are passed through unchanged to the transformer, and its result
            // is cast to JSAttachment.
            JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(null, false, null, null, false, true, null);
            // Attachments the user cannot read keep no formatted size; all attachments are still
            // added to the result.
            if (!jsAttachment.cannotRead())
            {
                jsAttachment.formatedLength = ModuleHandlerAttachments.readableFileSize(jsAttachment.getLength());
            }
            result.add(jsAttachment);
        }
        return result;
    }

    @Override
    @Nullable
    public RichPageAttachmentReference copyAttachment(@NotNull RichPageAttachmentReference sourceAttachment, @NotNull String newAttachmentName)
    {
        transaction.checkNotFinished();
        // The source page may differ from this one, so it is resolved from the attachment's
        // container reference and unwrapped to its tracker object.
        IRichPage richPage = ((ProxyRichPage) sourceAttachment.containerReference().getOriginal(transaction)).object;
        IRichPageAttachment srcAttachment = richPage.getAttachment(sourceAttachment.name());
        // Returns null when the source page has no attachment with that name; nothing is created
        // in that case.
        if (srcAttachment != null)
        {
            // The copy takes the source title and data stream under the new name and is saved
            // right away, before the reference is built.
            IRichPageAttachment destAttachment =
                    object.createAttachment(newAttachmentName,
                            srcAttachment.getTitle(), srcAttachment.getDataStream());
            destAttachment.save();
            return new RichPageAttachmentReference(this.getReference(), newAttachmentName);
        }
        return null;
    }

    @Override
    @Deprecated
    public void saveAttachments(@NotNull List<JSAttachment> attachments)
    {
        transaction.checkNotFinished();
        ArrayList<JSAttachment> newJSAttachments = new ArrayList<JSAttachment>(attachments);
        // Reversing means later list entries are handled first; the map then skips any earlier
        // entry with the same file name. For example, with [a.txt v1, a.txt v2], only v2 is
        // applied.
        Collections.reverse(newJSAttachments);
        Map<String, IRichPageAttachment> fileNameToAttachmentMap = new HashMap<>();
        for (JSAttachment jsAttachment : newJSAttachments)
        {
            String fileName = jsAttachment.getFilename();
            IRichPageAttachment attachment = fileNameToAttachmentMap.get(fileName);
            if (attachment == null)
            {
                attachment = handleAttachment(jsAttachment);
                // A removed attachment is deleted and not recorded, so a further entry with the
                // same name is still processed.
                if (attachment != null && jsAttachment.isRemoved())
                {
                    object.deleteAttachment(attachment);
                }
                else
                {
                    // Records the handled name, even when handleAttachment returned null, so
                    // duplicates of that name are skipped.
                    fileNameToAttachmentMap.put(fileName, attachment);
                }
            }
        }
    }

    /**
     * Turns one JSAttachment into a tracker attachment. Uploaded files create a new attachment or
     * replace the data and title of the same-named one; title updates change only the title;
     * removals just look the attachment up for the caller to delete. Any other case returns null,
     * and IOException is rethrown unchecked.
     */
    @Nullable
    private IRichPageAttachment handleAttachment(@NotNull JSAttachment jsAtt)
    {
        try
        {
            if (jsAtt.uploadedFileId != null)
            {
                File uploadFolder = new File(String.valueOf(FileUploadServlet.getUploadFolder()));
                File file = new File(uploadFolder, jsAtt.uploadedFileId);
                // Files that resolve outside the upload folder, or do not exist, yield null, so no
                // attachment is created from them.
                if (!isInsideFolder(uploadFolder, file) || !file.exists())
                {
                    return null;
                }
                FileInputStream fileInputStream = new FileInputStream(file);
                // The stored name comes from AttachmentUtils.getRealFileName, so lookup and
                // creation both use that name rather than the raw one.
                String fileName = AttachmentUtils.getRealFileName(jsAtt.getFilename());
                IRichPageAttachment attachmentByFileName =
                        this.object.getAttachment(fileName);
                if (attachmentByFileName == null)
                {
                    String title = "";
                    title = jsAtt.getTitle();
                    IRichPageAttachment createdAttachment =
                            this.object.createAttachment(fileName,
                                    title, fileInputStream);
                    createdAttachment.save();
                    return createdAttachment;
                }
                else
                {
                    attachmentByFileName.setDataStream(fileInputStream);
                    attachmentByFileName.setValue("title", jsAtt.getTitle());
                    attachmentByFileName.save();
                    return attachmentByFileName;
                }
            }
            else
            {
                // A title-only update is marked by an isTitleUpdate value; the attachment is found
                // by id, and a missing one returns null without error.
                if (jsAtt.getId() != null && jsAtt.getValue("isTitleUpdate") != null)
                {
                    IRichPageAttachment attachmentByFileName =
                            object.getAttachment(jsAtt.getId());

                    if (attachmentByFileName != null)
                    {
                        attachmentByFileName.setValue("title", jsAtt.getTitle());
                        attachmentByFileName.save();
                    }

                    return attachmentByFileName;
                }
                else if (jsAtt.isRemoved())
                {
                    // The attachment is only looked up here; saveAttachments does the deletion.
                    return this.object.getAttachment(jsAtt.getId());
                }
            }
            return null;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. The
     * separator is appended to the base so that a folder such as /up does not match a sibling such
     * as /upload.
     */
    private static boolean isInsideFolder(@NotNull File folder, @NotNull File file) throws IOException
    {
        String base = folder.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    @Override
    @NotNull
    public String label()
    {
        transaction.checkNotFinished();
        String title = fields().title().getIfCan();
        // Falls back to the page name when the title is null, empty or only whitespace; for
        // example a title of "  " yields the page name.
        return StringUtils.isEmptyTrimmed(title) ? getReference().name() : title;
    }

    @Override
    @NotNull
    public Space space()
    {
        return getReference().spaceReference().get(transaction);
    }

    @Override
    @NotNull
    public ExportProperties getPdfExportProperties()
    {
        return new ExportProperties(ExportDataFactory.getData(object));
    }

    public boolean hasDefaultContent()
    {
        return object.hasDefaultContent();
    }

    @Override
    @NotNull
    public String getPageHtml()
    {
        // The page HTML is the persisted HTML of the homePageContent field.
        return fields.homePageContent().persistedHtml();
    }

    @Override
    public void setPageHtml(@Nullable String html)
    {
        // A null value clears the content through resetPageContent instead of storing null HTML
        // directly.
        if (html == null)
        {
            this.resetPageContent();
        }
        else
        {
            this.fields.homePageContent().setPersistedHtml(html);
        }
    }

    @Override
    public boolean canResetPageContent()
    {
        UpdatableRichTextField homePageContent = this.fields.homePageContent();
        // Reset is offered only when the user may modify the content field and the page does not
        // already hold default content.
        if (homePageContent.can().modify() && !this.hasDefaultContent())
        {
            return true;
        }
        return false;
    }

    @Override
    public void resetPageContent()
    {
        // Setting persisted HTML to null is how reset is expressed to the content field.
        this.fields.homePageContent().setPersistedHtml(null);
    }

    @Override
    public void copyAttachmentsFromWiki(@NotNull WikiPage wikiPage)
    {
        transaction.checkNotFinished();
        List<WikiAttachmentReference> wikiAttachments = ((InternalWikiPage) wikiPage).getAttachments();
        IWikiPage oldWikiPage = wikiPage.getOldApi();
        // The target tracker page is resolved fresh through a reference with no pinned revision,
        // rather than using the wrapped object directly.
        IRichPage oldRichPage = getReferenceToCurrent().getOriginal(transaction).getOldApi();
        wikiAttachments.forEach(wikiAttachment -> {
            IWikiPageAttachment attachment = oldWikiPage.getAttachment(wikiAttachment.name());
            // Wiki attachments listed by reference but missing from the wiki page are skipped;
            // each one found is created and saved at once under its wiki name and title.
            if (attachment != null)
            {
                oldRichPage.createAttachment(wikiAttachment.name(), attachment.getTitle(), attachment.getDataStream()).save();
            }
        });
    }

}
