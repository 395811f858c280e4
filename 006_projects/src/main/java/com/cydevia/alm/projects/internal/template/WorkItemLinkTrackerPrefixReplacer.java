/*
 * Rewrites work item references held as markup text in workitem.xml, module.xml, document.xml and
 * page.xml. The references are workitem wiki macro spans, rich-text link spans carrying a
 * data-item-id, and anchors whose href points into a project path, with the link spans and anchors
 * also matched in entity-escaped form. process applies these passes in a fixed order to the whole
 * UTF-8 text, each pass taking the previous result. Every captured ID goes through replacePrefix,
 * which handles both bare IDs and IDs qualified with %project-id%/.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLinkTrackerPrefixReplacer implements ITrackerPrefixReplacer {
    /**
     * The escaped variants match the same markup stored in entity-encoded form, where the opening
     * bracket appears as &lt;.
     */
    public static final Pattern PATTERN_RTE_LINK = Pattern.compile(
            "(<span\\sclass=\\\"polarion-rte-link\\\"\\sdata-type=\\\"workItem\\\"\\sid=\\\"fake\\\"\\sdata-item-id=\\\")(.*?)(\\\")",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern PATTERN_RTE_LINK_ESCAPED = Pattern.compile(
            "(&lt;span\\sclass=\\\"polarion-rte-link\\\"\\sdata-type=\\\"workItem\\\"\\sid=\\\"fake\\\"\\sdata-item-id=\\\")(.*?)(\\\")",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Group 2 holds the macro params up to the closing quote and goes through replacePrefix as a
     * whole. As a result, only params that start with the old dashed prefix, or with %project-id%/
     * followed by it, are changed.
     */
    public static final Pattern PATTERN_MODULE = Pattern.compile("(<span[^>]+?id=\\\"cydevia_wiki macro name=workitem;params=)(.*?)(\\\")",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The groups are: 1, the opening tag up to /project/; 2, the rest of the href; 3, the end of
     * the tag; 4, the link text; 5, the closing tag.
     */
    public static final Pattern PATTERN = Pattern.compile("(<a[^>]+?href=\\\"/polarion/#/project/)(.*?)(\\\"[^>]*>)(.*?)(</a>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The escaped tag has no literal > to stop at, so its attribute parts use a lazy .*? that runs
     * up to &gt;.
     */
    public static final Pattern PATTERN_ESCAPED = Pattern.compile(
            "(&lt;a.*?href=\\\"/polarion/#/project/)(.*?)(\\\".*?&gt;)(.*?)(&lt;/a&gt;)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public boolean canProcess(String targetFile) {
        if (!"workitem.xml".equals(targetFile) && !"module.xml".equals(targetFile) &&
                !"document.xml".equals(targetFile) && !"page.xml".equals(targetFile)) {
            return false;
        }
        return true;
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        byte[] suck = StreamUtils.suckStreamThenClose(in);
        String content = new String(suck, "UTF-8");
        String newContent = content;
        // The macro and rich-text passes rewrite the captured ID whatever surrounds it, while the
        // anchor passes depend on the link text.
        newContent = handleModuleWorkItemLinks(newContent, trackerPrefix);
        newContent = handleRteWorkItemLinks(newContent, trackerPrefix);
        newContent = handleWorkItemLinks(PATTERN, newContent, trackerPrefix);
        newContent = handleWorkItemLinks(PATTERN_ESCAPED, newContent, trackerPrefix);
        return new ByteArrayInputStream(newContent.getBytes("UTF-8"));
    }

    @NotNull
    private String handleModuleWorkItemLinks(@NotNull String html, @NotNull TrackerPrefix trackerPrefix) {
        return handleLinks(PATTERN_MODULE, html, trackerPrefix);
    }

    @NotNull
    private String handleRteWorkItemLinks(@NotNull String html, @NotNull TrackerPrefix trackerPrefix) {
        html = handleLinks(PATTERN_RTE_LINK, html, trackerPrefix);
        return handleLinks(PATTERN_RTE_LINK_ESCAPED, html, trackerPrefix);
    }

    @NotNull
    private String handleLinks(@NotNull Pattern pattern, @NotNull String html, @NotNull TrackerPrefix trackerPrefix) {
        Matcher cContent = pattern.matcher(html);
        StringBuffer sb1 = new StringBuffer();
        while (cContent.find()) {
            String wiId = cContent.group(2);
            // With no middle part, only a bare ID, or %project-id%/ followed directly by the old
            // prefix, is changed. The captured value is trimmed either way.
            wiId = replacePrefix(wiId, trackerPrefix, null);
            cContent.appendReplacement(sb1, "$1" + Matcher.quoteReplacement(wiId) + "$3");
        }
        cContent.appendTail(sb1);
        return sb1.toString();
    }

    @NotNull
    private String handleWorkItemLinks(@NotNull Pattern pattern, @NotNull String html, @NotNull TrackerPrefix trackerPrefix) {
        Matcher cContent = pattern.matcher(html);
        StringBuffer sb1 = new StringBuffer();
        while (cContent.find()) {
            String link = cContent.group(2);
            String text = cContent.group(4);
            // The anchor text decides whether anything changes: if it does not start with the old
            // dashed prefix, the href and text are written back unchanged. The check uses the
            // untrimmed text, so leading whitespace in the text prevents the rewrite.
            if (text != null && text.startsWith(trackerPrefix.prefixToReplaceWithDash)) {
                // For example, %project-id%/workitem?id=OLD-4 becomes
                // %project-id%/workitem?id=NEW-4.
                link = replacePrefix(link, trackerPrefix, "workitem?id=");
                text = replacePrefix(text, trackerPrefix, null);
            }
            cContent.appendReplacement(sb1, "$1" + Matcher.quoteReplacement(link) + "$3" + Matcher.quoteReplacement(text) + "$5");
        }
        cContent.appendTail(sb1);
        return sb1.toString();
    }

    /**
     * Trims the ID, turning null into an empty string, and rewrites a bare ID so that OLD-9
     * becomes NEW-9. It then handles the qualified form %project-id%/, plus middlePart, plus the
     * old dashed prefix. That step uses String.replace, so every literal occurrence of the
     * qualified form is rewritten, not only the first.
     */
    public static String replacePrefix(@Nullable String id, @NotNull TrackerPrefix trackerPrefix, @Nullable String middlePart) {
        id = id != null ? id.trim() : "";
        id = TrackerPrefixUtils.replacePrefix(id, trackerPrefix);
        String projectWithPrefixToReplace = "%project-id%/" + (middlePart != null ? middlePart : "") + trackerPrefix.prefixToReplaceWithDash;
        if (id != null && id.startsWith(projectWithPrefixToReplace)) {
            String projectWithPrefix = "%project-id%/" + (middlePart != null ? middlePart : "") + trackerPrefix.prefixWithDash;
            return id.replace(projectWithPrefixToReplace, projectWithPrefix);
        } else {
            return id;
        }
    }
}
