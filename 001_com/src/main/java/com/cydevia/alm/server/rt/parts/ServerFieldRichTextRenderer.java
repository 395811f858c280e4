/*
 * Renders work item fields, titles, descriptions, links and document comment markers into HTML on
 * the server, and rewrites attachment and image URLs for display, download and saving. Every
 * lookup resolves references through the transaction given at construction and reads settings from
 * the RichTextRenderingContext, which must be set through setRichTextRenderingContext before
 * rendering. Documents and rich pages are memoized per renderer instance in two Cache objects.
 * Lookups made for saving go through the "current" objects and bypass that cache. Field values are
 * read under a FieldReadDeniedContext and handed to a Renderer from createRenderer, which
 * subclasses can override. Saving an embedded base64 image creates and saves an attachment on the
 * current work item, document or rich page.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.server.api.model.document.ProxyDocumentComment;
import com.cydevia.alm.server.api.model.rp.ProxyRichPage;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.parts.AbstractFieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.internal.model.Base64Image;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.RichPageUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side implementation of FieldRichTextRenderer.
 */
public class ServerFieldRichTextRenderer extends AbstractFieldRichTextRenderer implements FieldRichTextRenderer {

    /**
     * Shared by every lookup in this renderer, including the anonymous URL transformers, so all
     * references resolve in the same transaction.
     */
    @NotNull
    protected final ReadOnlyTransaction transaction;
    /**
     * Null until setRichTextRenderingContext is called; most methods dereference it directly, and
     * only renderWiki checks it and throws IllegalStateException.
     */
    protected RichTextRenderingContext context;

    /**
     * Memoizes getOriginal results per reference for the lifetime of this renderer, so repeated
     * comment markers or image URLs for the same document do not reload it from the transaction.
     */
    private class Cache<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>> {
        private final StrictMap<R, T> cache = new StrictMapImpl<>();

        @NotNull
        public T get(@NotNull R documentReference) {
            // A null lookup means the reference has not been resolved yet; the resolved object is
            // stored so later calls with an equal reference reuse it.
            T document = cache.get(documentReference);
            if (document == null) {
                document = documentReference.getOriginal(transaction);
                cache.put(documentReference, document);
            }
            return document;
        }
    }

    /**
     * Backs getCachedDocument and therefore getModule, getDocumentComment and
     * renderReferredCommentMarkers.
     */
    private final Cache<Document, DocumentReference> cachedDocuments = new Cache<>();
    private final Cache<RichPage, RichPageReference> cachedPages = new Cache<>();

    /**
     * Looked up lazily in getTrackerService and shared by all instances because the field is
     * static.
     */
    private static ITrackerService trackerService;

    /**
     * Created lazily in getTestManagementService on the first test-steps field that has no stored
     * steps.
     */
    private static ITestManagementService testManagementService;

    /**
     * @param transaction the transaction used to resolve referenced objects, like in {@link #getWorkItem(WorkItemReference)}
     */
    public ServerFieldRichTextRenderer(@NotNull ReadOnlyTransaction transaction) {
        // The context is not taken here; callers must set it separately before any render call.
        this.transaction = transaction;
    }

    @Override
    public void setRichTextRenderingContext(@NotNull RichTextRenderingContext context) {
        // Replacing the context changes the document revision and render target seen by all later
        // calls, including cached lookups that are already memoized.
        this.context = context;
    }

    @Override
    public boolean renderTitle(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItem, boolean withNA) {
        // Resolved with getWorkItem, so a reference without its own revision follows the revision
        // requested by the context's document.
        IWorkItem iWorkItem = getWorkItem(workItem);
        String value;
        // The try-with-resources block limits the read-denied handling to reading the value; it is
        // closed before the renderer writes any HTML.
        try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            // An unresolvable work item yields a null value instead of a title in the DLE
            // language.
            value = iWorkItem.isUnresolvable() ? null : iWorkItem.getLocalizedTitle(context.dle().getLanguage());
        }
        // The renderer always gets the DEFAULT render type and withNA false here; its return value
        // tells whether anything was written.
        return createRenderer(builder, ObjectUtils.notNull(context), iWorkItem, FieldRenderType.DEFAULT, false).renderValue(value);
    }

    @Override
    public boolean renderDescription(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItem, boolean withNA) {
        IWorkItem iWorkItem = getWorkItem(workItem);
        Text value;
        try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            // Same pattern as renderTitle, but the localized description is a Text value rather
            // than a String.
            value = iWorkItem.isUnresolvable() ? null : iWorkItem.getLocalizedDescription(context.dle().getLanguage());
        }
        return createRenderer(builder, ObjectUtils.notNull(context), iWorkItem, FieldRenderType.DEFAULT, false).renderValue(value);
    }

    @Override
    public boolean renderField(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field) {
        // The value comes from safeGetValue, which special-cases several field ids before falling
        // back to a plain getValue.
        IWorkItem iWorkItem = getWorkItem(field.getWorkItem());
        Object value = safeGetValue(iWorkItem, field);
        boolean hasContent = createRenderer(builder, ObjectUtils.notNull(context), iWorkItem, field.getFieldRenderType(), false).renderValue(value);
        // The backlink message may be appended after the value, and it turns the result true even
        // when the value itself rendered nothing.
        return renderFieldMessage(builder, field, iWorkItem, hasContent);
    }

    @Override
    public void renderFieldWithNA(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field) {
        IWorkItem iWorkItem = getWorkItem(field.getWorkItem());
        Object value = safeGetValue(iWorkItem, field);
        // Identical to renderField except the renderer is created with withNA true and the
        // combined result is discarded.
        boolean hasContent = createRenderer(builder, ObjectUtils.notNull(context), iWorkItem, field.getFieldRenderType(), true).renderValue(value);
        renderFieldMessage(builder, field, iWorkItem, hasContent);
    }

    @NotNull
    protected Renderer createRenderer(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, @NotNull IWorkItem workItem, @NotNull FieldRenderType renderType, boolean withNA) {
        // Extension point so subclasses can supply a different Renderer without changing the
        // field-reading paths that call it.
        return new Renderer(builder, context, workItem, renderType, withNA);
    }

    @Nullable
    private static Object safeGetValue(@NotNull IWorkItem iWorkItem, @NotNull WorkItemFieldReference field) {
        // Unresolvable work items produce null, which the Renderer then receives as the value to
        // show.
        if (iWorkItem.isUnresolvable()) {
            return null;
        }
        try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            // Some fields are not plain values of the work item, so they are read explicitly.
            String fieldId = field.getFieldId();
            if ("linkedWorkItems".equals(fieldId)) {
                // For "linkedWorkItems" the result is a list of JSLinkedWorkItem combining direct
                // links, back links and external links, not the raw field value.
                return getAllLinkedWorkItems(iWorkItem);
            } else if ("linkedRevisions".equals(fieldId)) {
                return iWorkItem.getLinkedRevisions();
            } else if ("_internal_testSteps".equals(fieldId)) {
                ITestSteps testSteps = TestStepsUtils.getTestStepsFromCF(iWorkItem);
                // When no test steps are stored in the custom field, an empty ITestSteps with the
                // project's step keys is built, so the renderer never receives null for this
                // field.
                return testSteps != null ? testSteps : TestStepsUtils.createEmptyTestSteps(iWorkItem, getTestManagementService().getTestStepsKeys(iWorkItem.getProjectId()));
            } else if ("comments".equals(fieldId)) {
                // Comments are returned in hierarchy order so replies follow their parent
                // comments.
                return iWorkItem.getComments(false, ICommentBase.SortBy.Hierarchy);
            } else {
                return iWorkItem.getValue(fieldId);
            }
        }
    }

    /**
     * Appends a localized "backlinks not available" notice only for the linkedWorkItems field of a
     * work item loaded at a specific revision in a project whose baselines manager reports no
     * history, because back links cannot be read for such a revision.
     */
    private boolean renderFieldMessage(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field, @NotNull IWorkItem workItem, boolean hasContent) {
        if ("linkedWorkItems".equals(field.getFieldId()) && workItem.getRevision() != null
                && !workItem.getProject().getBaselinesManager().isHistoryAvailable()) {
            // The separator ", " plus a line break is written only when the value already produced
            // content, so an empty field shows just the notice.
            if (hasContent) {
                builder.text(", ");
                builder.tag().br();
            }

            HtmlTagBuilder messageSpan = builder.tag().span();
            messageSpan.attributes().className("cydevia-dle-workitem-fields-message");
            messageSpan.append().text(Localization.getString("form.workitem.message.backlinksNotAvailable"));
            // The notice counts as content, so callers treat the field as non-empty from here on.
            hasContent = true;
        }
        return hasContent;
    }

    /**
     * If the reference requests no revision, the work item is resolved in the revision requested by the document
     * of the RichTextRenderingContext, if there is one.
     */
    protected IWorkItem getWorkItem(@NotNull WorkItemReference workItemReference) {
        WorkItem workItem;
        DocumentReference reference = context.getDocumentReference();
        // Example: a reference with no revision inside a document context requesting revision r
        // loads the work item at r; a reference with its own revision, or no document context,
        // uses getOriginal.
        if (workItemReference.requestedRevision() == null && reference != null) {
            workItem = workItemReference.getFromRevision(transaction, reference.requestedRevision());
        } else {
            workItem = workItemReference.getOriginal(transaction);
        }
        // The cast assumes the server transaction returns ProxyWorkItem instances; the old
        // IWorkItem API is what the rest of this class works with.
        return ((ProxyWorkItem) workItem).getIWorkItem();
    }

    protected IWorkItem getCurrentWorkItem(@NotNull WorkItemReference workItemReference) {
        // Ignores any requested revision; used when attaching saved images so they land on the
        // head version of the work item.
        return ((ProxyWorkItem) workItemReference.getCurrent(transaction)).getIWorkItem();
    }

    @Override
    @NotNull
    public HtmlLink getWorkItemTypeIconLink(@NotNull WorkItemReference workItemReference) {
        IWorkItem workItem = getWorkItem(workItemReference);
        // An unresolvable work item passes a null type to the icon lookup instead of calling
        // getType.
        IEnumOption type = !workItem.isUnresolvable() ? workItem.getType() : null;
        String enumIconUrl = AbstractTransformer.getEnumIconUrl(type);
        if (enumIconUrl == null) {
            // When no enum icon URL is produced, the generic default icon for "type" is used, so
            // the result is never null.
            enumIconUrl = DefaultIconProvider.getDefaultIcon("type");
        }
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(enumIconUrl));
    }

    @Override
    @NotNull
    public String getFieldLabel(@NotNull WorkItemFieldReference field) {
        IWorkItem workItem = getWorkItem(field.getWorkItem());

        // Built-in fields defined on the prototype use the shared WorkItem label table; other ids
        // are tried as custom fields.
        if (workItem.getPrototype().isKeyDefined(field.getFieldId())) {
            return JSSharedUtil.getFieldLabel("WorkItem", field.getFieldId());
        } else {
            ICustomField customFieldPrototype = workItem.getCustomFieldPrototype(field.getFieldId());
            if (customFieldPrototype != null) {
                // A custom field shows its configured name; ids that are neither built-in nor
                // custom fall back to the shared label lookup below.
                return customFieldPrototype.getName();
            } else {
                return JSSharedUtil.getFieldLabel("WorkItem", field.getFieldId());
            }
        }
    }

    @Override
    @Nullable
    public String getDocumentCommentPlainText(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        // Returns null when the document is unresolvable or has no comment with this id, and an
        // empty string for a comment without text.
        IModuleComment moduleComment = getDocumentComment(documentReference, commentId);
        if (moduleComment != null) {
            return getModuleCommentPlainText(moduleComment);
        } else {
            return null;
        }
    }

    @Override
    public boolean isDocumentCommentResolved(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        // A missing or unresolvable comment counts as not resolved.
        IModuleComment moduleComment = getDocumentComment(documentReference, commentId);
        if (moduleComment != null) {
            return isDocumentCommentResolved(moduleComment);
        } else {
            return false;
        }
    }

    @Override
    public boolean isSignatureComment(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        // True only when the comment exists, resolves and carries the "signatures" tag.
        IModuleComment moduleComment = getDocumentComment(documentReference, commentId);
        if (moduleComment != null && isSignatureComment(moduleComment)) {
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    private IModuleComment getDocumentComment(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        // Uses the cached module, so several comment queries against one document resolve it only
        // once.
        IModule module = getModule(documentReference);
        if (module.isUnresolvable()) {
            return null;
        }
        return module.getCommentById(commentId);
    }

    @Nullable
    private static String getModuleCommentPlainText(@NotNull IModuleComment moduleComment) {
        if (moduleComment.isUnresolvable()) {
            return null;
        }

        // The rich text is converted to plain text and trimmed, e.g. for tooltip text on comment
        // markers.
        Text text = moduleComment.getText();
        if (text != null) {
            return StringUtils.getNotNullTrimmed(text.convertToPlainText().getContent());
        } else {
            return "";
        }
    }

    private static boolean isDocumentCommentResolved(@NotNull IModuleComment moduleComment) {
        if (moduleComment.isUnresolvable()) {
            return false;
        }

        return moduleComment.isResolvedComment();
    }

    private static boolean isSignatureComment(@NotNull IModuleComment moduleComment) {
        if (moduleComment.isUnresolvable()) {
            return false;
        }

        // Signature comments are recognized solely by the "signatures" option among the comment
        // tags.
        return moduleComment.getTags().containsOption("signatures");
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> renderReferredCommentMarkers(@NotNull HtmlContentBuilder builder, @NotNull DocumentReference documentReference, @NotNull WorkItemReference workItemReference) {
        // Stays empty when the document is unresolvable or no comment references the work item,
        // giving an empty immutable list.
        StrictListImpl<String> result = new StrictListImpl<>();

        InternalDocument document = getCachedDocument(documentReference);
        if (!document.isUnresolvable()) {
            // The double cast through the raw type narrows the element type, relying on the server
            // document returning ProxyDocumentComment instances so getModuleComment is reachable.
            ImmutableStrictList<ProxyDocumentComment> comments = (ImmutableStrictList<ProxyDocumentComment>) (ImmutableStrictList) document.findCommentsReferencingWorkItem(workItemReference);
            for (ProxyDocumentComment comment : comments) {
                IModuleComment iModuleComment = comment.getModuleComment();
                String text = getModuleCommentPlainText(iModuleComment);
                boolean resolved = isDocumentCommentResolved(iModuleComment);
                boolean signature = isSignatureComment(iModuleComment);

                // Each referring comment gets an icon whose id is prefixed with
                // "cydevia-comment:". The returned list holds the bare ids.
                RichTextCommentMarker.renderIcon(builder, new StringBuilder("cydevia-comment:").append(comment.id()).toString(), text, resolved, signature);

                // The list gets the bare comment id, while the rendered icon received the prefixed
                // form, so callers must not expect the prefix in the result.
                result.add(comment.id());
            }
        }

        return result.toImmutable();
    }

    @NotNull
    private RichPage getCachedRichPage(@NotNull RichPageReference documentReference) {
        return cachedPages.get(documentReference);
    }

    @NotNull
    private InternalDocument getCachedDocument(@NotNull DocumentReference documentReference) {
        // The cast to InternalDocument exposes findCommentsReferencingWorkItem and getOldApi used
        // elsewhere in this class.
        return (InternalDocument) cachedDocuments.get(documentReference);
    }

    @Override
    public void renderWorkItemLink(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItemReference, @Nullable String display) {
        // Unlike getWorkItem, this ignores the context document revision and resolves the
        // reference as given.
        ProxyWorkItem workItem = (ProxyWorkItem) workItemReference.getOriginal(transaction);
        if (workItem.isUnresolvable()) {
            // For an unresolvable item only the id of the current reference is written in italics;
            // the attributes keep editors from placing the caret or a selection inside it.
            builder.html(new StringBuilder("<i contentEditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\">").append(
                    workItem.getReferenceToCurrent().id()).append("</i>").toString());
        } else {
            // The same non-editable attributes are passed to the provider so a resolvable link
            // behaves as one atomic element in the editor.
            builder.html(RenderingProvider.getInstance().renderWorkItem(
                    workItem.getIWorkItem(), display, "contentEditable=\"false\" onmousedown=\"return false;\" oncontrolselect=\"return false;\""));
        }
    }

    @Override
    @Nullable
    public HtmlLink transformAttachmentUrlForDisplaying(@NotNull String attrSrc) {
        // The anonymous subclass routes work item, rich page and module lookups back to this
        // renderer, so revision handling and the document and page caches are shared with the rest
        // of the class.
        return new RichTextAttachmentUrlTransformer(context, attrSrc, RichTextAttachmentUrlTransformer.LinkType.DISPLAY) {
            @Override
            @NotNull
            protected IWorkItem getWorkItem(@NotNull WorkItemReference workItemReference) {
                return ServerFieldRichTextRenderer.this.getWorkItem(workItemReference);
            }

            @Override
            @NotNull
            protected IRichPage getRichPage(@NotNull RichPageReference reference) {
                return ServerFieldRichTextRenderer.this.getRichPage(reference);
            }

            @NotNull
            @Override
            protected IModule getModule(@NotNull DocumentReference documentReference) {
                return ServerFieldRichTextRenderer.this.getModule(documentReference);
            }
        }.transformAttachmentUrl();
    }

    @Override
    @Nullable
    public HtmlLink transformAttachmentUrlForDownload(@NotNull String attrSrc) {
        // Same delegation as the display variant; only the link type differs, selecting download
        // URLs instead of display URLs.
        return new RichTextAttachmentUrlTransformer(context, attrSrc, RichTextAttachmentUrlTransformer.LinkType.DOWNLOAD) {
            @Override
            @NotNull
            protected IWorkItem getWorkItem(@NotNull WorkItemReference workItemReference) {
                return ServerFieldRichTextRenderer.this.getWorkItem(workItemReference);
            }

            @Override
            @NotNull
            protected IRichPage getRichPage(@NotNull RichPageReference reference) {
                return ServerFieldRichTextRenderer.this.getRichPage(reference);
            }

            @NotNull
            @Override
            protected IModule getModule(@NotNull DocumentReference documentReference) {
                return ServerFieldRichTextRenderer.this.getModule(documentReference);
            }
        }.transformAttachmentUrl();
    }

    @Override
    @Nullable
    public HtmlLink transformImageUrlForSaving(@NotNull String attrSrc) {
        // Transformations are tried in order and the first non-null result wins: base64 data,
        // document attachment URL, rich page attachment URL, work item attachment URL.
        HtmlLink result = null;

        result = transformImageDataForSaving(attrSrc);
        if (result != null) {
            return result;
        }

        result = transformDocumentImageForSaving(attrSrc);
        if (result != null) {
            return result;
        }

        result = transformRichPageImageForSaving(attrSrc);
        if (result != null) {
            return result;
        }

        if (WorkItemUrlResolver.isWorkItemAttachmentUrl(attrSrc)) {

            // A URL that looks like a work item attachment but yields no info falls through to
            // returning the source unchanged.
            WorkItemUrlResolver.AttachmentInfo info = WorkItemUrlResolver.readAttachmentInfo(attrSrc);
            if (info != null) {

                String attachmentName = info.attachment;
                if (info.tempFileName != null) {
                    // a temporary file name is replaced by the attachment name known to the context
                    String tempAttachmentName = context.getAttachmentName(info.tempFileName);
                    if (tempAttachmentName != null) {
                        attachmentName = tempAttachmentName;
                    }
                }

                // The saved form is a WORK_ITEM image reference by attachment name rather than the
                // full URL.
                return HtmlLinkFactory.fromEncodedUrl(new ImageReference(ImageReference.Type.WORK_ITEM, attachmentName).toString());
            }
        }

        // Any source none of the resolvers recognize, such as an external image URL, is stored as
        // it was.
        return HtmlLinkFactory.fromEncodedUrl(attrSrc);
    }

    @Nullable
    private HtmlLink transformDocumentImageForSaving(@NotNull String attrSrc) {
        if (ModuleUrlResolver.isModuleAttachmentUrl(attrSrc)) {
            ModuleUrlResolver.AttachmentInfo info = ModuleUrlResolver.readAttachmentInfo(attrSrc);
            if (info != null) {
                // Without a document in the context this returns null, letting
                // transformImageUrlForSaving try the rich page resolver next.
                DocumentReference documentReference = context.getDocumentReference();
                if (documentReference != null) {
                    IModule module = getModule(documentReference);
                    // A null document in the parsed info means the attachment has no owning
                    // document yet, so it is treated as belonging to the current one.
                    boolean isAttachmentPersisted = info.document != null;
                    if (!isAttachmentPersisted || info.belongsTo(module)) {
                        // Attachments of the current document, or not yet persisted, are saved as
                        // a short DOCUMENT image reference by attachment name.
                        return HtmlLinkFactory.fromEncodedUrl(new ImageReference(ImageReference.Type.DOCUMENT, info.attachment).toString());
                    } else if (isAttachmentPersisted) {
                        // image belongs to another document, so make absolute url
                        return HtmlLinkFactory.fromEncodedUrl(
                                ModuleUrlResolver.getAttachmentURL(info.project + (info.space != null ? "/" + info.space : "") + "/" + info.document, info.attachment, null));
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    private HtmlLink transformRichPageImageForSaving(@NotNull String attrSrc) {
        RichPageReference reference = context.getPageReference();
        if (reference != null) {
            // The resolver decides whether the source is an attachment of the context's rich page;
            // a null answer means it is not.
            String attachmentURLForSave = new RichPageUrlResolver(getRichPage(reference)).getAttachmentURLForSave(attrSrc);
            if (attachmentURLForSave != null) {
                return HtmlLinkFactory.fromEncodedUrl(attachmentURLForSave);
            }
        }
        return null;
    }

    @Nullable
    private HtmlLink transformImageDataForSaving(@NotNull String attrSrc) {
        Base64Image.ImageData imageData = Base64Image.fromSource(attrSrc);
        // Base64 images are only turned into attachments when the render target is SAVE; for other
        // targets this returns null and the data URL is handled by the later steps.
        if (imageData != null && context.getRenderTarget() == RichTextRenderTarget.SAVE) {

            WorkItemReference workItemReference = context.dle().getCurrentWorkItemReference();
            DocumentReference documentReference = context.getDocumentReference();
            RichPageReference pageReference = context.getPageReference();

            // Targets are chosen in priority order: the DLE's current work item first, then the
            // context document, then the context rich page; with none, null is returned.
            if (workItemReference != null) {
                IWorkItem workItem = getCurrentWorkItem(workItemReference);
                // The attachment is created on the head version from getCurrentWorkItem, using the
                // file name and name carried in the image data.
                IAttachment imageAttachment = workItem.createAttachment(
                        imageData.getFileName(), imageData.getName(), new ByteArrayInputStream(imageData.getData()));
                // The attachment is saved before its owner, then updated before its id is read for
                // the image reference.
                imageAttachment.save();
                workItem.save();

                imageAttachment.update();
                return HtmlLinkFactory.fromEncodedUrl(new ImageReference(ImageReference.Type.WORK_ITEM, imageAttachment.getId()).toString());
            } else if (documentReference != null) {
                return transformImageUrlForSaving(imageData, getCurrentModule(documentReference));
            } else if (pageReference != null) {
                return transformImageUrlForSaving(imageData, getCurrentRichPage(pageReference));
            }

        }
        return null;
    }

    @Nullable
    private <T extends IWithAttachments & IPObject> HtmlLink transformImageUrlForSaving(@NotNull Base64Image.ImageData imageData, @NotNull T objectWithAttachments) {
        AttachmentsPersistContext attachmentsContext = context.getAttachmentsPersistContext();
        objectWithAttachments.update();

        // The next number is the larger of the persist context's counter and the owner's
        // attachment count, plus one. Example: counter 2 and 5 existing attachments give 6 and the
        // name "6-image.png".
        int numAttach = attachmentsContext != null ? attachmentsContext.getAttachmentCounter() : 0;
        int size = objectWithAttachments.getAttachments().size();
        if (size > numAttach) {
            numAttach = size;
        }
        numAttach++;
        if (attachmentsContext != null) {
            // Storing the counter back keeps several images saved in one pass from getting the
            // same number prefix.
            attachmentsContext.setAttachmentCounter(numAttach);
        }

        IAttachmentBase imageAttachment = objectWithAttachments.createAttachment(
                new StringBuilder(String.valueOf(numAttach))
                        .append("-")
                        .append(imageData.getFileName()).toString(),
                imageData.getName(), new ByteArrayInputStream(imageData.getData()));
        imageAttachment.save();
        objectWithAttachments.save();

        imageAttachment.update();
        // Both documents and rich pages get a DOCUMENT-type image reference holding the new
        // attachment's id.
        return HtmlLinkFactory.fromEncodedUrl(new ImageReference(ImageReference.Type.DOCUMENT, imageAttachment.getId()).toString());
    }

    /**
     * Returns the old API object of the cached rich page.
     */
    @NotNull
    private IRichPage getRichPage(@NotNull RichPageReference reference) {
        // Goes through the page cache, so repeated attachment URL transforms for one page resolve
        // it once.
        return ((ProxyRichPage) getCachedRichPage(reference)).getOldApi();
    }

    /**
     * Returns the old API object of the cached document.
     */
    @NotNull
    private IModule getModule(@NotNull DocumentReference documentReference) {
        return getCachedDocument(documentReference).getOldApi();
    }

    @NotNull
    private IRichPage getCurrentRichPage(@NotNull RichPageReference reference) {
        // Bypasses the cache and any revision so new attachments are written to the head version.
        return ((ProxyRichPage) reference.getCurrent(transaction)).getOldApi();
    }

    @NotNull
    private IModule getCurrentModule(@NotNull DocumentReference reference) {
        // Head version of the document, used when saving base64 images as module attachments.
        return ((ProxyDocument) reference.getCurrent(transaction)).getModule();
    }

    @Override
    @NotNull
    public String renderWiki(@NotNull String source) {
        if (context == null) {
            throw new IllegalStateException("context is null");
        }

        //currently old API is needed here
        DocumentReference documentReference = context.getDocumentReference();
        if (documentReference == null) {
            throw new IllegalStateException("documentReference is null");
        }
        // The document is loaded at the revision its reference requests, so wiki markup renders
        // against that revision.
        ProxyDocument document = (ProxyDocument) documentReference.getFromRevision(transaction, documentReference.requestedRevision());

        RichTextRenderTarget target = context.getRenderTarget();
        boolean isCompare = target.isCompare();

        String exportId = context.getExportId();
        // PDF and ROUNDTRIP targets without an export id get an empty string instead of null.
        if (exportId == null && (target.isPdf() || (target == RichTextRenderTarget.ROUNDTRIP))) {
            exportId = "";
        }
        // Compare mode, the DLE query and the DLE language are forwarded so wiki output matches
        // the rest of the rendered content.
        return WikiRenderingProvider.render(document.getModule(), source, exportId, isCompare, context.dle().getQuery(), context.dle().getLanguage());
    }

    @Override
    public boolean isUnresolvable(@NotNull WorkItemReference workItemReference) {
        // Uses the context-aware getWorkItem, so a work item missing in the document's revision
        // reports as unresolvable.
        return getWorkItem(workItemReference).isUnresolvable();
    }

    @Override
    public @NotNull String getWorkItemLabel(@NotNull WorkItemReference workItemReference) {
        // Returns the work item title from the same context-aware lookup.
        return getWorkItem(workItemReference).getTitle();
    }

    @Override
    @NotNull
    public String getWorkItemOutlineNumber(@NotNull WorkItemReference workItemReference) {
        return getWorkItem(workItemReference).getOutlineNumber();
    }

    /**
     * Package-private lazy lookup through the platform; the result is kept in the static field for
     * all later calls.
     */
    static ITrackerService getTrackerService() {
        if (trackerService == null) {
            trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        }
        return trackerService;
    }

    private static ITestManagementService getTestManagementService() {
        if (testManagementService == null) {
            // Created once through TestManagementServiceAccessor and reused by every instance.
            testManagementService = new TestManagementServiceAccessor().getTestingService();
        }
        return testManagementService;
    }

    /**
     * Builds the list in three groups, each sorted on its own: direct links, then back links, then
     * external links.
     */
    @NotNull
    private static List<JSLinkedWorkItem> getAllLinkedWorkItems(@NotNull IWorkItem workItem) {
        WorkitemTransformer transformer = new WorkitemTransformer(workItem);
        List<JSLinkedWorkItem> result = new ArrayList<>();

        // The raw linkedWorkItems value is cast to an untyped Collection because getValue returns
        // Object.
        List<ILinkedWorkItemStruct> direct = transformer.sortLinkedItems((Collection) workItem.getValue("linkedWorkItems"));
        for (ILinkedWorkItemStruct linkedWorkItemStruct : direct) {
            result.add((JSLinkedWorkItem) transformer.transformStructValueToJS(linkedWorkItemStruct));
        }

        // Back links are only read for persisted work items, since an unsaved item cannot yet be
        // the target of links.
        if (workItem.isPersisted()) {

            List<ILinkedWorkItemStruct> back = transformer.sortLinkedItems(workItem.getLinkedWorkItemsStructsBack());
            for (ILinkedWorkItemStruct linkedWorkItemStruct : back) {
                JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) transformer.transformStructValueToJS(linkedWorkItemStruct);
                // backLink marks entries that point to this work item rather than from it.
                linkedWI.backLink = true;
                result.add(linkedWI);
            }
        }

        // External links are included only when external linking is enabled for the work item's
        // context.
        if (getTrackerService().isExternalLinkingEnabled(workItem.getContextId())) {
            List<IExternallyLinkedWorkItemStruct> direct2 = transformer.sortExternallyLinkedItems(workItem.getExternallyLinkedWorkItemsStructsDirect());
            for (IExternallyLinkedWorkItemStruct externallyLinkedWorkItemStruct : direct2) {
                result.add((JSLinkedWorkItem) transformer.transformStructValueToJS(externallyLinkedWorkItemStruct));
            }
        }

        return result;
    }

    @Override
    public void renderWikiPageOrDocumentTitle(@NotNull HtmlContentBuilder builder, @NotNull WikiPageReference wikiPageReference) {
        // A reference with a blank project id is rendered as a plain wiki page title without
        // trying to load a document.
        if (StringUtils.isEmptyTrimmed(wikiPageReference.projectId())) {
            renderWikiPageTitle(builder, wikiPageReference);
            return;
        }

        InternalDocument document = null;
        try {
            // A document reference is built from the same space, name and revisions so the wiki
            // page can be shown by its document title.
            DocumentReference documentReference = new DocumentReference(wikiPageReference.spaceReference(), wikiPageReference.name(),
                    wikiPageReference.requestedRevision(), wikiPageReference.actualRevision());
            document = (InternalDocument) documentReference.getOriginal(transaction);
        } catch (Exception e) {
            // Any failure while resolving the document falls back to writing the raw page name.
            builder.text(wikiPageReference.name());
            return;
        }
        if (!document.isUnresolvable()) {
            // Readers see the title or name; users who cannot read the document see only its name.
            builder.text(document.can().read() ? document.getTitleOrName() : document.getName());
        } else {
            renderWikiPageTitle(builder, wikiPageReference);
        }
    }

    private void renderWikiPageTitle(@NotNull HtmlContentBuilder builder, @NotNull WikiPageReference wikiPageReference) {
        // Reads the page map from the wiki service and writes its "titleOrName" entry as text.
        Map<String, Object> page = WikiTreeProvider.wikiServiceAccessor.getPage(wikiPageReference.projectId(),
                wikiPageReference.spaceReference().spacePath(), wikiPageReference.name());
        builder.text((String) page.get("titleOrName"));
    }
}
