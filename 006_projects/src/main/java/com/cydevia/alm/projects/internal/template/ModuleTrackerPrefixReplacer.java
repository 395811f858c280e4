/*
 * Rewrites work item IDs inside module-workitem wiki macro markup in module.xml and document.xml,
 * swapping the old tracker prefix for the new one. The whole stream is read as UTF-8 text, the id
 * parameter of each macro is passed through TrackerPrefixUtils.replacePrefix, and the result is
 * re-encoded into a new in-memory stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleTrackerPrefixReplacer implements ITrackerPrefixReplacer {
    /**
     * Group 2 captures the id parameter lazily up to the first closing quote, and groups 1 and 3
     * are written back unchanged around the rewritten value.
     */
    public static final Pattern PATTERN_WORKITEM = Pattern.compile("(id=\\\"cydevia_wiki macro name=module-workitem;params=id=)([^\\\"]*?)(\\\")",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public boolean canProcess(String targetFile) {
        if (!"module.xml".equals(targetFile) && !"document.xml".equals(targetFile)) {
            return false;
        }
        return true;
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        byte[] suck = StreamUtils.suckStreamThenClose(in);
        String content = new String(suck, "UTF-8");
        String newContent = handleWorkItems(content, trackerPrefix);
        return new ByteArrayInputStream(newContent.getBytes("UTF-8"));
    }

    private String handleWorkItems(String html, TrackerPrefix trackerPrefix) {
        Matcher cContent = PATTERN_WORKITEM.matcher(html);
        StringBuffer sb1 = new StringBuffer();
        while (cContent.find()) {
            String wiId = cContent.group(2);
            // IDs that are already qualified with a |project= part are written back exactly as
            // captured. Other IDs are trimmed, so OLD-3 or " OLD-3 " becomes NEW-3.
            if (wiId != null && !wiId.contains("|project=")) {
                wiId = TrackerPrefixUtils.replacePrefix(wiId.trim(), trackerPrefix);
            }
            // quoteReplacement keeps a $ or backslash in the ID from being read as a group
            // reference or an escape.
            cContent.appendReplacement(sb1, "$1" + Matcher.quoteReplacement(wiId) + "$3");
        }
        cContent.appendTail(sb1);
        return sb1.toString();
    }
}
