/*
 * Static helpers for work items. They build query strings that match work items by project and id,
 * and copy fields into a branched item and link it back to its source. They also scan plain text
 * for id-like tokens and read or rewrite image references in HTML. For HTML,
 * iterateOverImagesInHtml parses only text holding a known attachment marker and hands every img
 * element to a callback. The two image methods first pass each src through
 * clientServerImageUrlTransformer, which turns resolved attachment URLs into persisted ids.
 * updateAttachmentReferences builds on that to swap original attachment ids for copied ones.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.internal.model.AttachmentId;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WorkItemUtils {

    private WorkItemUtils() {
        // Hidden constructor
    }

    @Nullable
    public static String createQueryForWorkItems(@NotNull IWorkItem... workItems) {
        // An empty varargs call gives an empty list, so the result is null, as for an empty
        // collection.
        return createQueryForWorkItemsCollection(Arrays.asList(workItems));
    }

    @Nullable
    public static String createQueryForWorkItemsCollection(@Nullable Collection<IWorkItem> workItems) {
        // Null or empty input yields null rather than a query that matches nothing; callers must
        // handle null.
        if (workItems != null && !workItems.isEmpty()) {
            String wiQuery = null;
            for (IWorkItem wi : workItems) {
                String idQuery = WorkItemUtils.createQueryForWorkItem(wi);
                // The first item's query seeds the result and each later one is ORed onto it, so
                // items q1, q2, q3 give or(or(q1, q2), q3). Each OR uses the query helper of the
                // item being added.
                if (wiQuery == null) {
                    wiQuery = idQuery;
                } else {
                    IQueryHelper queryHelper = wi.getDataSvc().getQueryHelper();
                    wiQuery = queryHelper.orQuery(wiQuery, idQuery);
                }
            }
            return wiQuery;
        } else {
            return null;
        }
    }

    @NotNull
    public static String createQueryForWorkItem(@NotNull IWorkItem workItem) {
        IObjectId objectId = workItem.getObjectId();
        String projectId = objectId.getContextId().getContextName();
        String workItemId = objectId.getLocalId().getObjectName();

        IQueryHelper queryHelper = workItem.getDataSvc().getQueryHelper();
        // Matches the "id" field against "project/id", for example project "proj" and item "WI-1"
        // give the value "proj/WI-1".
        return queryHelper.fieldQuery("id", projectId + "/" + workItemId);
    }

    public static void updateNormalFieldsInBranchItem(@NotNull IWorkItem sourceWorkItem, @NotNull IWorkItem targetWorkItem, @Nullable Set<String> ignoreFields) {
        // These four fields are always excluded; the caller's set can only add more exclusions,
        // never remove these.
        Set<String> ignoreFieldsFinal = new HashSet<String>();
        ignoreFieldsFinal.add("created");
        ignoreFieldsFinal.add("title");
        ignoreFieldsFinal.add("description");
        ignoreFieldsFinal.add("attachments");
        if (ignoreFields != null) {
            ignoreFieldsFinal.addAll(ignoreFields);
        }
        sourceWorkItem.copyTo(targetWorkItem, null, ignoreFieldsFinal, true, null, null);

        IEnumOption linkRole = targetWorkItem.getProject().getWorkItemLinkRoleEnum().wrapOption("branched_from");
        // The link pins the revision the branch was taken from: the item's own revision if it is
        // set, otherwise its latest revision.
        String linkRevision = sourceWorkItem.getRevision() != null ? sourceWorkItem.getRevision() : sourceWorkItem.getLastRevision();
        // Records a "branched_from" link on the target that points at the source, after the field
        // copy.
        targetWorkItem.addLinkedItem(sourceWorkItem, (ILinkRoleOpt) linkRole, linkRevision, false);
    }

    /**
     * Gets list of work item ids occurring in plaintext.
     */
    @NotNull
    public static List<String> getContainedWorkItemsIds(@NotNull String content) {
        List<String> occurrences = new ArrayList<String>();

        // Tokens are runs of letters, digits, '_' and '-'; any other character ends the current
        // token, which is kept only if endsWithDigits accepts it. For example "see ABC-12, x-y"
        // yields just "ABC-12": "see" has no dash and "x-y" ends in a letter.
        boolean inId = false;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);

            if (inId) {
                if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                    id.append(c);
                } else {
                    if (id.length() > 0) {
                        if (endsWithDigits(id)) {
                            occurrences.add(id.toString());
                        }
                        id = new StringBuilder();
                        inId = false;
                    }
                }
            } else {
                if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                    id.append(c);
                    inId = true;
                }
            }
        }

        // Flushes a token that runs to the end of the content, since no delimiter follows it
        // inside the loop.
        if (id.length() > 0) {
            if (endsWithDigits(id)) {
                occurrences.add(id.toString());
            }
        }

        return occurrences;
    }

    private static boolean endsWithDigits(@NotNull StringBuilder id) {
        // The last dash must not be the first character, and everything after it must be digits.
        // For example "A-B-7" is accepted via "7", while "-7" is rejected because the dash sits at
        // index 0.
        final int delim = id.lastIndexOf("-");
        if (delim > 0) {
            String seq = id.substring(delim + 1);
            for (int i = 0; i < seq.length(); i++) {
                if (!Character.isDigit(seq.charAt(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * In case text is html, update references to attachments (module and wiimage)
     *
     * @param text             text to be updated
     * @param copiedAttachments map of attachments (as ids), original -> new
     * @return updated text (text, if it wasn't html)
     */
    @NotNull
    public static Text updateAttachmentReferences(@NotNull Text text, @NotNull final Map<IAttachmentId, IAttachmentId> copiedAttachments) {
        Text result = text;
        // Non-HTML text is returned unchanged as the same instance.
        if (text.isHtml()) {
            try {
                // Each src reaches this factory already normalized, so both "attachment:" and
                // "workitemimg:" forms are looked up. The true flag is used for module ids and
                // false for work item ids, matching clientServerImageUrlTransformer.
                String newContent = WorkItemUtils.transformImgUrlsInHTML(text.getContent(), new IImgUrlFactory() {

                    @Override
                    public String createUrl(String url) {
                        if (url == null) {
                            throw new IllegalArgumentException();
                        }
                        IAttachmentId targetId = null;
                        if (url.startsWith("attachment:")) {
                            String sourceIdStr = url.substring("attachment:".length());
                            targetId = copiedAttachments.get(new AttachmentId(sourceIdStr, true));
                        } else if (url.startsWith("workitemimg:")) {
                            String sourceIdStr = url.substring("workitemimg:".length());
                            targetId = copiedAttachments.get(new AttachmentId(sourceIdStr, false));
                        }
                        // URLs with no entry in the map, or with neither prefix, are kept
                        // unchanged.
                        return targetId != null ? targetId.getPersistedId() : url;
                    }
                });
                result = Text.html(newContent);
            } catch (Exception e) {
                // Wraps the checked exception from transformImgUrlsInHTML so callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    @NotNull
    public static Map<IAttachmentId, ImageReference> getImageReferencesWithAttachmentIds(@Nullable String html) {
        // Keyed by attachment id, so several images showing the same attachment leave only the
        // last reference parsed.
        final Map<IAttachmentId, ImageReference> imageReferences = new HashMap<IAttachmentId, ImageReference>();
        IImgUrlFactory transformer = clientServerImageUrlTransformer();

        WorkItemUtils.iterateOverImagesInHtml(html, new Consumer<Node>() {
            @Override
            public void accept(@NotNull Node imageNode) {
                Node src = imageNode.getAttributes().getNamedItem("src");
                if (src != null) {
                    // Normalizing first makes a resolved attachment URL and a persisted id produce
                    // the same key.
                    ImageReference reference = ImageReference.fromString(transformer.createUrl(src.getNodeValue()));
                    imageReferences.put(reference.getAttachmentId(), reference);
                }
            }
        });
        return imageReferences;
    }

    @Nullable
    public static String transformImgUrlsInHTML(@Nullable String html, @NotNull final IImgUrlFactory factory) throws Exception {
        IImgUrlFactory transformer = clientServerImageUrlTransformer();

        Document document = WorkItemUtils.iterateOverImagesInHtml(html, new Consumer<Node>() {
            @Override
            public void accept(@NotNull Node imageNode) {
                Node src = imageNode.getAttributes().getNamedItem("src");
                if (src != null) {
                    // The caller's factory sees the normalized URL, and its result replaces the
                    // attribute in the parsed DOM.
                    src.setNodeValue(factory.createUrl(transformer.createUrl(src.getNodeValue())));
                }
            }
        });

        // A null document means null HTML or no attachment marker, so the input is returned as-is
        // without reserializing.
        if (document == null) {
            return html;
        }

        final String converted = HTMLHelper.convertToHTMLString(document);
        // The whole parsed document is serialized, and only its body content is returned as the
        // fragment.
        return HTMLHelper.getHTMLBodyContent(converted);
    }

    public static Document iterateOverImagesInHtml(@Nullable String html, @NotNull final Consumer<Node> function) {
        // A cheap substring check skips parsing HTML that holds none of the four attachment
        // markers; in that case null is returned and no callback runs.
        if (html != null && (html.indexOf("workitemimg:") >= 0 || html.indexOf("/wi-attachment/") >= 0 || html.indexOf("attachment:") >= 0
                || html.indexOf("/module-attachment/") >= 0)) {
            Document document = HTMLHelper.parseHTMLAsDOM(html);
            processNode(document, function);
            return document;
        }
        return null;
    }

    private static void processNode(@NotNull Node node, @NotNull Consumer<Node> function) {
        Node child = node.getFirstChild();
        while (child != null) {
            // Only element and document nodes are visited, so text and comment nodes are skipped.
            // img matches in any letter case, and its children are still walked.
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.DOCUMENT_NODE) {

                if ("img".equalsIgnoreCase(child.getNodeName())) {
                    function.accept(child);
                }
                processNode(child, function);
            }
            child = child.getNextSibling();
        }
    }

    @NotNull
    private static IImgUrlFactory clientServerImageUrlTransformer() {
        return new IImgUrlFactory() {

            @Override
            public String createUrl(String url) {
                if (url == null) {
                    throw new IllegalArgumentException();
                }
                WorkItemUrlResolver.AttachmentInfo wiAttInfo = WorkItemUrlResolver.readAttachmentInfo(url);
                // Only URLs that resolve to a stored attachment (no temp file name) are converted.
                // Work item URLs are tried before module URLs, and anything else passes through.
                if (wiAttInfo != null && wiAttInfo.tempFileName == null) {
                    IAttachmentId attachmentId = new AttachmentId(wiAttInfo.attachment, false);
                    return url = attachmentId.getPersistedId();
                }
                ModuleUrlResolver.AttachmentInfo moduleAttInfo = ModuleUrlResolver.readAttachmentInfo(url);
                if (moduleAttInfo != null && moduleAttInfo.tempFileName == null) {
                    IAttachmentId attachmentId = new AttachmentId(moduleAttInfo.attachment, true);
                    return url = attachmentId.getPersistedId();
                }
                return url;
            }
        };
    }
}
