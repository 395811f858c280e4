package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.ModuleCommentsCheckpointMarker;
import com.cydevia.alm.tracker.internal.ModulePagePart;
import com.cydevia.alm.tracker.internal.roundtrip.utils.IXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.LetterXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.WordXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.XmlDiffInserter;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.ui.shared.tracker.ConflictDetails;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.shared.JSObjectId;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.StartTag;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ModuleHandlerComments {

    //system property flag to tokenize by letter instead of by word when placing comments
    private static final boolean PLACE_COMMENTS_DIRECTLY = Boolean.getBoolean("com.cydevia.placeCommentsDirectly"); //$NON-NLS-1$
    
    private static ITrackerService trackerService;
    
    /**
     * Lazily looked up once and cached in a static field; not synchronized, so concurrent first
     * calls may each look it up.
     */
    private static ITrackerService getTrackerService() {
        if(trackerService == null) {
            trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        }
        return trackerService;
    }
    
    public static void removeComments(List<JSComment> comments, IModule module) {
        for (JSComment jsComment : comments) {
            if (jsComment.isRemoved()) {
                IModuleComment comment = getCommentById(module.getComments(), jsComment.getId());
                if (comment != null) {
                    module.removeComment(comment);
                }
            } else if (jsComment.getChildComments() != null && !jsComment.getChildComments().isEmpty()) {
                // Children of a removed comment are not visited; only a kept comment's children
                // are checked for removal.
                removeComments(jsComment.getChildComments(), module);
            }

        }
    }

    public static Map<String, IModuleComment> createNewComments(JSModuleHomeSaveData data, IModule module) {
        Map<String, IModuleComment> addedComments = new HashMap<String, IModuleComment>();
        createNewChildComments(data.comments, addedComments, module);
        return addedComments;
    }

    private static void createNewChildComments(List<JSComment> comments, Map<String, IModuleComment> addedComments, IModule module) {
        for (JSComment comment : comments) {
            // Blank new comments are skipped, so their ids never enter the map and their marks
            // keep the temporary id.
            if (comment.isAdded() && !comment.isRemoved() && StringUtils.isNotBlank(comment.getText())) {
                IModuleComment createdComment = null;
                // A reply is attached under an existing parent, looked up among stored comments
                // including ones created earlier in this loop; only root comments take a referred
                // work item.
                IModuleComment parentComment = addedComments.containsKey(comment.getParentCommentId())
                        ? addedComments.get(comment.getParentCommentId())
                        : getCommentById(module.getComments(), comment.getParentCommentId());
                if (parentComment != null)  {
                    createdComment = parentComment.createChildComment(Text.plain(comment.getText()));
                } else {
                    createdComment = module.createComment(Text.plain(comment.getText()));
                    if(comment.refferedWorkItemId != null) {
                        String projectId = comment.refferedWorkItemId.getProjectId();
                        String id = comment.refferedWorkItemId.getId();
                        createdComment.setReferredWorkItem(getTrackerService().getWorkItem(projectId, id));
                    }
                }
                // Saved before recursing so child replies can find this comment as their parent by
                // id.
                createdComment.save();
                addedComments.put(comment.getId(), createdComment);
            }
            if (comment.getChildComments() != null) {
                createNewChildComments(comment.getChildComments(), addedComments, module);
            }
        }
    }

    public static String updateCommentIds(String html, Map<String, IModuleComment> addedComments) {
        // Run after createNewComments so each client id maps to the id given by the saved comment.
        for (String oldId : addedComments.keySet()) {
            IModuleComment comment = addedComments.get(oldId);
            // The old id is used as a regex; client temporary ids are numeric, possibly with a
            // leading minus, which matches literally. A prefix match also hits longer ids, e.g.
            // old id -12 inside cydevia-comment:-123.
            html = html.replaceAll("cydevia-comment:" + oldId, "cydevia-comment:" + comment.getId());
        }
        return html;
    }

    /**
     * Depth-first search over the whole comment tree; returns null when no comment at any level
     * has the id.
     */
    private static IModuleComment getCommentById(IPObjectList comments, String id) {
        for (Object obj : comments) {
            IModuleComment comment = (IModuleComment) obj;
            if (comment.getId().equals(id)) {
                return comment;
            } else {
                IModuleComment child = getCommentById(comment.getChildComments(), id);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
    
    
    /**
     * Transform comment image tags in validated (like with Jericho) HTML like this: {@code
     * <img id="cydevia-comment:-12345678" title="My first comment" src="/cydevia/jsp/icons/submit/comment.gif" width="16" height="16" alt="" />
     * } - to span tags like this:
     * <pre>
     * {@code
     * <span id="cydevia-comment:-12345678" contentEditable="false"/>
     * }
     * </pre>
     * @param html Source html with comment image tags.
     * @return HTML with transformed comment tags.
     */
    public static String transformCommentImagesToSpans(String html) {
        
        //match comment image with id placed before title and capture just id value
        String patternIdBeforeTitle = "<img[^<]+id=\"?cydevia-comment:(-?[0-9]+)\"?[^<]+title=(?:(?:\"[^\"]*\")|(?:[^\\s]*\\s))[^<]*>"; //$NON-NLS-1$
        
        //match comment image with title placed before id and capture just id value
        String patternTitleBeforeId = "<img[^<]+title=(?:(?:\"[^\"]*\")|(?:[^\\s]*\\s))[^<]+id=\"?cydevia-comment:(-?[0-9]+)\"?[^<]*>"; //$NON-NLS-1$
        
        //common pattern that perform search simultaneously in defined above two patterns
        Pattern pattern = Pattern.compile("(?:" + patternIdBeforeTitle + ")|(?:" + patternTitleBeforeId + ")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        Matcher matcher = pattern.matcher(html);
        
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            
            //first group should be null if replaced match was acquired using second pattern (title$1 placed before id$2)
            if(matcher.group(1) != null ){
                
                //pattern that placed id before title
                matcher.appendReplacement(sb, "<span id=\"cydevia-comment:$1\" contentEditable=\"false\"/>");
            } else {
                
                //pattern that placed title before id
                matcher.appendReplacement(sb, "<span id=\"cydevia-comment:$2\" contentEditable=\"false\"/>");
            }   
        }
        matcher.appendTail(sb);
        
        return sb.toString();
    }
    
    public static void cleanReferrencedComments(List<JSComment> comments, IModule module) {
        
        Map<String, IModuleComment> map = new LinkedHashMap<String, IModuleComment>();
        
        for(Object commentObj : module.getRootComments()) {
            IModuleComment comment = (IModuleComment) commentObj;
            map.put(comment.getId(), comment);
        }
        
        for (JSComment jsComment : comments) {
            // Only root comments are considered; a client comment with no referred work item
            // clears a stored reference, and saving happens only when one was set.
            if(jsComment.refferedWorkItemId == null) {
                IModuleComment comment = map.get(jsComment.getId());
                if(comment != null) {
                    if(comment.getReferredWorkItem() != null) {
                        comment.setReferredWorkItem(null);
                        comment.save();
                    }
                }
            }
        }   
    }
    
    
    
    public static void mergeCommentsInCommentedOnlyParts(
            IModule module,
            Map<String, String> commentedOnlyParts,
            Map<String, IModuleComment> addedComments,
            ConflictDetails result) {
        
        if(commentedOnlyParts == null) {
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        
        //we put module conntent, but we must process comments prior to put new content into module
        
        //original content should be the only source of module content parts
        List<ModulePagePart> parts = ModuleUtils.getContentPartsNew(module.getHomePageContent().convertToHTML().getContent(), module.getProjectId());
        
        Set<String> addedCommentIds = getAddedCommentIds(addedComments);
        Set<String> processedPartIds = new LinkedHashSet<String>();
        
        for (ModulePagePart part : parts) {
            String elementId = part.getElementId();
            //file piece commented using browser gui
            if(commentedOnlyParts.containsKey(elementId)) {
                processedPartIds.add(elementId);
                String newText = commentedOnlyParts.get(elementId);
                
                //first change images to spans in new comment text
                newText = transformCommentImagesToSpans(newText);
                
                //now substitute temp ids with proper ids
                newText = updateCommentIds(newText, addedComments);
                
                // Ids of the newly created comments let the part keep those marks from the new
                // text while merging it with its stored content.
                part.appendNormalPartWithMergedComments(sb, newText, addedCommentIds);
            } else {
                //part without changes
                part.append(sb);
            }
        }
        
        
        // This replaces the whole home page content, so every part must have been appended to sb
        // above, changed or not.
        module.setHomePageContent(Text.html(sb.toString()));
        
        //check if commented only set contains something that is unsuitable (comment marks in some parts not detected)
        if(commentedOnlyParts.size() > processedPartIds.size()) {                
            result.someCommentMarksNotMerged();
        }
    }

    public static Set<String> getAddedCommentIds(Map<String, IModuleComment> addedComments) {
        //collect ids of the created comments
        Set<String> addedCommentIds = new LinkedHashSet<String>();
        for(IModuleComment comment : addedComments.values()) {
            addedCommentIds.add(comment.getId());
        }
        return addedCommentIds;
    }
    
    
    
    
    
    public static void mergeCommentsInCommentedOnlyWorkItems(
            IModule module,
            Map<JSObjectId, String> commentedOnlyWorkItems,
            Map<String, IModuleComment> addedComments,
            ConflictDetails result) {
        if(commentedOnlyWorkItems == null) {
            return;
        }
        
        Set<String> addedCommentIds = getAddedCommentIds(addedComments);
        
        for (Map.Entry<JSObjectId, String> entry : commentedOnlyWorkItems.entrySet()) {
            JSObjectId id = entry.getKey();
            IWorkItem workItem = module.getWorkItem(id.getProjectId(), id.getId());
            
            // A missing or unresolvable work item cannot take the marks, so it is reported as not
            // merged and the rest are still processed.
            if(workItem == null || workItem.isUnresolvable()) {
                result.someCommentMarksNotMerged();
                continue;
            }
            
            String newText = entry.getValue();
            //first change images to spans in new comment text
            newText = transformCommentImagesToSpans(newText);
            
            //now substitute temp ids with proper ids in place of added comments
            newText = updateCommentIds(newText, addedComments);
            
            // The same marker serves both sides, so only spans of the comments created in this
            // save act as checkpoints, not comments already stored.
            IXmlTokenizer.ICheckPointMarker docuuentCheckPointMarker = new ModuleCommentsCheckpointMarker(addedCommentIds);
            
            try {
                final Element editedRoot = HTMLHelper.parseHTMLAsDOM(newText).getDocumentElement();
                IXmlTokenizer xmlNewTokenizer = new WordXmlTokenizer(editedRoot, docuuentCheckPointMarker);
                
                final Element originalRoot = getDescriptionAsDOM(workItem);
                IXmlTokenizer xmlOldTokenizer = new WordXmlTokenizer(originalRoot, docuuentCheckPointMarker);
                
                // Word tokenizers are built first and replaced here when the flag is set; the new
                // side is parsed again so the letter tokenizer gets its own tree rather than the
                // one the word tokenizer already holds.
                if(PLACE_COMMENTS_DIRECTLY) {
                    //tokenize by letter
                    xmlNewTokenizer = new LetterXmlTokenizer(HTMLHelper.parseHTMLAsDOM(newText).getDocumentElement(), docuuentCheckPointMarker);
                    xmlOldTokenizer = new LetterXmlTokenizer(originalRoot, docuuentCheckPointMarker);
                }
                
                XmlDiffInserter diffInserter = new XmlDiffInserter(xmlNewTokenizer, xmlOldTokenizer);
                
                diffInserter.execute();
                
                // The diff inserter merges into the original DOM, so the saved description is
                // written from originalRoot's document; the edited text only supplies the comment
                // marks to carry over.
                workItem.setDescription(HTMLHelper.writeBodyContentToText(originalRoot.getOwnerDocument()));
                workItem.save();
                
            } catch (Exception e) {
                // Any parse or merge failure aborts the whole loop; work items saved earlier in
                // this call stay saved.
                throw new RuntimeException(e);
            }
        }
    }

    public static Element getDescriptionAsDOM(IWorkItem workItem) {
        
        final Text description = workItem.getDescription();
        
        String html = description != null ? description.convertToHTML().getContent() : "";
        
        // An empty or absent description still gets an empty span so the parser yields a root
        // element for the tokenizer to work on.
        if(html.isEmpty()) {
            html = StartTag.generateHTML("span", Collections.EMPTY_MAP, false) + EndTag.generateHTML("span");
        }
        
        final Element originalRoot = HTMLHelper.parseHTMLAsDOM(html).getDocumentElement();
        return originalRoot;
    }
}
