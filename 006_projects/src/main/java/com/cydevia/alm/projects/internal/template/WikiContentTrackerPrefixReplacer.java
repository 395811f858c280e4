/*
 * Rewrites work item IDs in {workitem:ID} wiki macros in page.xml, module.xml and document.xml.
 * The whole stream is read as UTF-8 text and the rewritten text is returned as a new in-memory
 * stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiContentTrackerPrefixReplacer implements ITrackerPrefixReplacer {
    /**
     * Group 2 stops at the first } or |, so {workitem:OLD-7|display} captures OLD-7 and becomes
     * {workitem:NEW-7|display}.
     */
    public static final Pattern PATTERN = Pattern.compile("(\\{workitem\\:)([^\\}|\\|]*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public boolean canProcess(String targetFile) {
        if (!"page.xml".equals(targetFile) &&
                !"module.xml".equals(targetFile) &&
                !"document.xml".equals(targetFile)) {
            return false;
        }
        return true;
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        byte[] suck = StreamUtils.suckStreamThenClose(in);
        String content = new String(suck, "UTF-8");
        String newContent = handleWorkItemMacros(content, trackerPrefix);
        return new ByteArrayInputStream(newContent.getBytes("UTF-8"));
    }

    private String handleWorkItemMacros(String html, TrackerPrefix trackerPrefix) {
        Matcher cContent = PATTERN.matcher(html);
        StringBuffer sb1 = new StringBuffer();
        while (cContent.find()) {
            String wiId = cContent.group(2);
            // The captured ID is trimmed before it is written back, so {workitem: OLD-7 } becomes
            // {workitem:NEW-7} with the spaces inside the macro dropped.
            wiId = TrackerPrefixUtils.replacePrefix(wiId != null ? wiId.trim() : "", trackerPrefix);
            // Only group 1 and the new ID replace the match, and the terminating } or | stays in
            // the text that follows.
            cContent.appendReplacement(sb1, "$1" + Matcher.quoteReplacement(wiId));
        }
        cContent.appendTail(sb1);
        return sb1.toString();
    }
}
