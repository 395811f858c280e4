/*
 * Wraps one top-level element of a module page's HTML and classifies it as a work item reference,
 * a heading or normal text from its tag name, element id and heading class. Work item and project
 * ids are read lazily from the element id through ModuleWorkItemElementIdParser, with the module's
 * project as fallback. The append methods write the element back unchanged, as an external
 * reference, as an empty heading with a new id, without comment spans, or with comments merged in
 * through an XML diff.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ModuleWorkItemElementIdParser;
import com.cydevia.alm.tracker.internal.roundtrip.utils.IXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.LetterXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.WordXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.XmlDiffInserter;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.HTMLHelper;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ModulePagePart {
    
    /**
     * Read once at class load from the system property; when true, comment merging compares text
     * letter by letter instead of word by word.
     */
    private static final boolean PLACE_COMMENTS_DIRECTLY = Boolean.getBoolean("com.cydevia.placeCommentsDirectly");
    
    /**
     * Marks an element id as a module work item macro; the parameters follow it, and
     * appendHeadingWithNewId writes ids in this form.
     */
    private static final String PARAMS_PREFIX = "cydevia_wiki macro name=module-workitem;params=";
    /**
     * Matches a class attribute such as class="heading-2" in single or double quotes; group 2
     * holds the level digits.
     */
    private static final Pattern HEADING_CLASS_PATTERN = Pattern.compile("class\\s*=\\s*([\"'])heading-([0-9]+)([\"'])");

    private final String elementId;
    private final String tagName;
    private final String elementHtml;
    private final String moduleProjectId;
    private Boolean isWorkItem;
    private Boolean isExternal;
    private String workItemProjectId;
    private String workItemId;
    /**
     * Non-null once parse() has run, so it is both the parsed result and the run-once flag.
     */
    private ModuleWorkItemElementIdParser parser;
    private int begin;
    private int end;
    
    /** Creates a page part which is either a work item, a heading or a normal text. */
    public ModulePagePart(String elementId, String tagName, String elementHtml, String moduleProjectId, int begin, int end) {
        this.elementId = elementId;
        this.tagName = tagName;
        this.elementHtml = elementHtml;
        this.moduleProjectId = moduleProjectId;
        this.begin = begin;
        this.end = end;
        
        // elementId is not validated and may be null, in which case the part is never a work item;
        // the other three must be non-empty.
        if (ObjectUtils.emptyString(tagName)) {
            throw new IllegalArgumentException("tagName is null or empty");
        }
        if (ObjectUtils.emptyString(elementHtml)) {
            throw new IllegalArgumentException("elementHtml is null or empty");
        }
        if (ObjectUtils.emptyString(moduleProjectId)) {
            throw new IllegalArgumentException("moduleProjectId is null or empty");
        }
        
    }
    
    public boolean isNormalPart() {
        return !isWorkItem() && !isHeading();
    }
    
    /**
     * A div whose id contains the macro prefix counts only when no heading-N class is present;
     * with one it is a heading instead.
     */
    public boolean isWorkItem() {
        if (isWorkItem == null) {
            isWorkItem = tagName.equals("div") && elementId != null && elementId.contains(PARAMS_PREFIX)
                    && !HEADING_CLASS_PATTERN.matcher(elementHtml).find();
        }
        return isWorkItem;
    }

    public boolean isHeading() {
        // Any tag name starting with h counts, and so does any element carrying a heading-N class.
        if (tagName.startsWith("h") || HEADING_CLASS_PATTERN.matcher(elementHtml).find()) {
            return true;
        }
        
        return false;
    }

    public boolean isHeadingTitle() {
        return tagName.startsWith("h1");
    }

    public int getBegin() {
        return begin;
    }
    
    public int getEnd() {
        return end;
    }
    
    public boolean isExternalWorkItem() {
        if (!isWorkItem()) {
            return false;
        }
        if (isExternal == null) {
            isExternal = (elementId != null && elementId.contains("external=true"));
        }
        return isExternal;
    }
    
    public String getWorkItemProjectId() {
        // Normal parts return null; headings are parsed like work items, so a heading id can yield
        // a work item id.
        if (!isWorkItem() && !isHeading()) {
            return null;
        }
        parse();
        return workItemProjectId;
    }
    
    public String getWorkItemId() {
        if (!isWorkItem() && !isHeading()) {
            return null;
        }
        parse();
        return workItemId;
    }
    
    private void parse() {
        if (parser != null) {
            return;
        }
        // An empty project id falls back to the module's project, so the project is non-null after
        // parsing; an empty id becomes null.
        parser = new ModuleWorkItemElementIdParser(elementId);
        workItemProjectId = parser.projectId;
        if (ObjectUtils.emptyString(workItemProjectId)) {
            workItemProjectId = moduleProjectId;
        }
        workItemId = parser.id;
        if (ObjectUtils.emptyString(workItemId)) {
            workItemId = null;
        }
    }
    
    public void append(StringBuilder builder) {
        builder.append(elementHtml);
    }
    
    /** 
     * Appends this work item as an external reference for a module in the
     * target project: the project parameter is removed or set, external=true
     * is added and the pinned revision is added if none is set yet.
     */
    public void appendAsExternal(StringBuilder builder, String targetModuleProjectId, String pinnedRevision) {
        if (!isWorkItem()) {
            throw new IllegalArgumentException("This part is not a Work Item.");
        }
        if (ObjectUtils.emptyString(targetModuleProjectId)) {
            throw new IllegalArgumentException("targetModuleProjectId is null or empty.");
        }
        
        appendAsExternalImpl(builder, targetModuleProjectId, pinnedRevision);
    }
    
    private void appendAsExternalImpl(StringBuilder builder, String targetModuleProjectId, String pinnedRevision) {
        parse();
        Map<String,String> parameters = parser.parseAllParameters();
        // If the item already lives in the target project the project parameter is dropped,
        // otherwise it names the item's own project; an item of project A placed in project B gets
        // project=A.
        if (getWorkItemProjectId().equals(targetModuleProjectId)) {
            parameters.remove("project");
        } else {
            parameters.put("project", getWorkItemProjectId());
        }
        
        parameters.put("external", "true");
        // An existing revision is kept; the pinned one is added only when none is set and
        // pinnedRevision is non-empty.
        String existingPinnedRevision = parameters.get("revision");
        if (ObjectUtils.emptyString(existingPinnedRevision) && !ObjectUtils.emptyString(pinnedRevision)) {
            parameters.put("revision", pinnedRevision);
        }
        
        String newId = parser.createNewId(parameters);
        
        builder.append(elementHtml.replace(elementId, newId));
    }
    
    public void appendNormalPartWithoutComments(StringBuilder builder) {
        if (!isNormalPart()) {
            throw new IllegalArgumentException("This part is not a normal part.");
        }
        
        // Removes span elements whose id starts with cydevia-comment:, self-closing or up to the
        // first closing span; tag and attribute names match in any case.
        builder.append(elementHtml.replaceAll("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", ""));
    }

    public void appendHeadingWithNewId(StringBuilder builder, String headingWorkItemId) {
        if (!isHeading()) {
            throw new IllegalArgumentException("This part is not a heading.");
        }
        
        // Only the tag, heading class and id are kept; the heading text is dropped. Tag h2 with id
        // X-7 gives <h2 id="cydevia_wiki macro name=module-workitem;params=id=X-7"></h2>.
        builder.append('<').append(tagName);
        
        Matcher matcher = HEADING_CLASS_PATTERN.matcher(elementHtml);

        if (matcher.find()) {
            String headingClass = matcher.group(0);
            builder.append(" ").append(headingClass);
        }
        
        if (!ObjectUtils.emptyString(headingWorkItemId)) {
            builder.append(" id=\"" + PARAMS_PREFIX + "id=" + headingWorkItemId + "\"");
        }
        
        builder.append('>')
               .append("</")
               .append(tagName)
               .append('>');
    }
    
    public String getElementHtml() {
        return elementHtml;
    }
    
    public String getElementId() {
        return elementId;
    }

    public void appendNormalPartWithMergedComments(StringBuilder builder, String newText, Set<String> addedCommentIds) {
        if (!isNormalPart()) {
            throw new IllegalArgumentException("This part is not a normal part.");
        }
        
        IXmlTokenizer.ICheckPointMarker marker = new ModuleCommentsCheckpointMarker(addedCommentIds);
        
        try {
            IXmlTokenizer newTokenizer = new WordXmlTokenizer(HTMLHelper.parseHTMLAsDOM(newText).getDocumentElement(), marker);
            Element element = HTMLHelper.parseHTMLAsDOM(elementHtml).getDocumentElement();
            IXmlTokenizer currentTokenizer = new WordXmlTokenizer(element, marker);

            // With the system property set, the word tokenizers are replaced by letter tokenizers;
            // newText is parsed a second time for that.
            if (PLACE_COMMENTS_DIRECTLY) {
                newTokenizer = new LetterXmlTokenizer(HTMLHelper.parseHTMLAsDOM(newText).getDocumentElement(), marker);
                currentTokenizer = new LetterXmlTokenizer(element, marker);
            }
            
            XmlDiffInserter diff = new XmlDiffInserter(newTokenizer, currentTokenizer);
            diff.execute();
            
            // The output is the DOM parsed from elementHtml, written out after the diff inserter
            // has run on it, not newText itself.
            builder.append(HTMLHelper.writeBodyContentToText(element.getOwnerDocument()).getContent());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
