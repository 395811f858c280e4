// Stand-in for the host's parser of document pages: finds the work item snippets (<div id="cydevia_wiki macro name=module-workitem;params=id=..|level=..">) and the work item headings (<hN id="...">) in page order and reports them, with the level changes between them, to a handler.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.types.Text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModulePageParser {

    private static final ModulePageParser INSTANCE = new ModulePageParser();

    private static final Pattern SNIPPET = Pattern.compile(
            "<(div|h[1-9])\\b[^>]*?\\bid=\"cydevia_wiki macro name=module-workitem;params=([^\"]*)\"[^>]*>",
            Pattern.CASE_INSENSITIVE);

    /** Told of each snippet and level change in page order; a false answer stops the parsing. */
    public interface IHandler {

        boolean workItem(State state);

        boolean heading(State state);

        /** The next snippet is one level deeper; level is the new depth. */
        boolean levelDown(int position, int level);

        /** The next snippet is one level higher; level is the new depth, -1 at the end of the page. */
        boolean levelUp(int position, int level);
    }

    /** One snippet: where it is in the page, its parameters and its place in the tree. */
    public static class State {
        /** Offset of the snippet's start tag. */
        public int start;
        /** Offset after the snippet's end tag. */
        public int end;
        public String id;
        /** The project of an item of another project, else null. */
        public String projectId;
        public boolean isExternal;
        /** Whether the snippet is a heading (&lt;hN&gt;) rather than a work item (&lt;div&gt;). */
        public boolean heading;
        public Map<String, String> params = new LinkedHashMap<>();
        /** Depth in the tree of the document (0: top). */
        public int level;
        /** Depth below the last heading, as written in the snippet. */
        public int localLevel;
        /** N of the &lt;hN&gt; of a heading, 0 for a work item. */
        public int headingNumber;
    }

    public static ModulePageParser getInstance() {
        return INSTANCE;
    }

    public void parsePage(IHandler handler, Text page, boolean headingsOnly) {
        parsePage(handler, page == null ? "" : page.getContent(), headingsOnly);
    }

    /** With headingsOnly the work item snippets are not reported (the levels still count them). */
    public void parsePage(IHandler handler, CharSequence page, boolean headingsOnly) {
        String html = page == null ? "" : page.toString();
        Matcher m = SNIPPET.matcher(html);
        int depth = 0;
        int headingLevel = -1;
        int from = 0;
        while (m.find(from)) {
            String tag = m.group(1).toLowerCase();
            State state = new State();
            state.start = m.start();
            int close = html.toLowerCase().indexOf("</" + tag + ">", m.end());
            state.end = close < 0 ? m.end() : close + tag.length() + 3;
            from = state.end;
            for (String param : m.group(2).split("\\|")) {
                int eq = param.indexOf('=');
                if (eq > 0) {
                    state.params.put(param.substring(0, eq), param.substring(eq + 1));
                }
            }
            state.id = state.params.get("id");
            state.projectId = state.params.get("project");
            state.isExternal = "true".equals(state.params.get("external"));
            boolean heading = tag.startsWith("h");
            state.heading = heading;
            if (heading) {
                state.headingNumber = tag.charAt(1) - '0';
                state.level = state.headingNumber - 1;
                headingLevel = state.level;
            } else {
                state.localLevel = parseLevel(state.params.get("level"));
                state.level = headingLevel + 1 + state.localLevel;
            }
            while (depth < state.level) {
                if (!handler.levelDown(state.start, ++depth)) {
                    return;
                }
            }
            while (depth > state.level) {
                if (!handler.levelUp(state.start, --depth)) {
                    return;
                }
            }
            if (heading ? !handler.heading(state) : !headingsOnly && !handler.workItem(state)) {
                return;
            }
        }
        while (depth >= 0) {
            if (!handler.levelUp(html.length(), --depth)) {
                return;
            }
        }
    }

    private static int parseLevel(String level) {
        try {
            return level == null ? 0 : Math.max(0, Integer.parseInt(level.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final Pattern ID_ATTRIB = Pattern.compile("\\bid=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** The id attribute of the snippet's start tag ("cydevia_wiki macro name=module-workitem;params=id=..|layout=.."), null where it has none. */
    public CharSequence extractIdAttrib(CharSequence snippet) {
        if (snippet == null) {
            return null;
        }
        Matcher m = ID_ATTRIB.matcher(snippet);
        return m.find() ? m.group(1) : null;
    }

    /** The value of the named parameter among the params of an id attribute (name=value, separated by |), null where it is missing. */
    public CharSequence getParameterFromIdAttrib(CharSequence idAttrib, String name) {
        if (idAttrib == null) {
            return null;
        }
        String text = idAttrib.toString();
        int params = text.indexOf(";params=");
        for (String param : text.substring(params < 0 ? 0 : params + ";params=".length()).split("\\|")) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).equals(name)) {
                return param.substring(eq + 1);
            }
        }
        return null;
    }
}
