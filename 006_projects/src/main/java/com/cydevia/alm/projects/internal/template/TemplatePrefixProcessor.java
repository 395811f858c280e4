/*
 * Prepares template files for a new project. When a prefix to replace is given, each file is
 * passed in turn through every registered replacer that accepts its path, and then %name%
 * placeholders are optionally substituted from the parameter map. The replacers read the shared
 * TrackerPrefix built once in the constructor from the tracker-prefix and trackerPrefixToReplace
 * parameters, and the substitution step reads it for its file-specific fixes. processLocation
 * applies the same prefix change to path components. After substitution, the trackerPrefix field
 * of cydevia-project.xml and the templateWorkItem attributes of workitem-type-enum.xml are also
 * rewritten.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplatePrefixProcessor {
    /**
     * Holds the old and new tracker prefixes and their forms with a trailing dash, which are what
     * the matching uses. For the old prefix ABC, ID ABC-12 matches but ABCD-12 does not.
     */
    public static class TrackerPrefix {
        public String prefix;
        public String prefixToReplace;
        public String prefixWithDash;
        public String prefixToReplaceWithDash;
    }

    /**
     * Raw map of parameter names to values. Values are cast to String when read, both for the
     * prefixes and for %name% substitution.
     */
    private Map paramValues;
    private TrackerPrefix trackerPrefix = new TrackerPrefix();
    private ArrayList<ITrackerPrefixReplacer> replacers = new ArrayList<ITrackerPrefixReplacer>();

    public TemplatePrefixProcessor(Map paramValues) {
        this.paramValues = paramValues;

        trackerPrefix.prefix = (String) paramValues.get("tracker-prefix");
        trackerPrefix.prefixToReplace = (String) paramValues.get("trackerPrefixToReplace");
        // The dashed forms are derived here once. For example, tracker-prefix NEW and
        // trackerPrefixToReplace OLD give NEW- and OLD-.
        trackerPrefix.prefixWithDash = trackerPrefix.prefix + "-";
        trackerPrefix.prefixToReplaceWithDash = trackerPrefix.prefixToReplace + "-";

        // Replacers run in this order, each reading the output of the one before. module.xml and
        // document.xml pass through WikiContent, then Module, then WorkItemLink, and workitem.xml
        // passes through WorkItem and then WorkItemLink.
        replacers.add(new WorkItemTrackerPrefixReplacer());
        replacers.add(new TestRunTrackerPrefixReplacer());
        replacers.add(new PlanTrackerPrefixReplacer());
        replacers.add(new WikiContentTrackerPrefixReplacer());
        replacers.add(new ModuleTrackerPrefixReplacer());
        replacers.add(new WorkItemLinkTrackerPrefixReplacer());
    }

    /**
     * The replacers compare path by exact equality with names such as module.xml, so only a bare
     * file name reaches them.
     */
    public InputStream process(InputStream in, String path, boolean processParameters) throws Exception {
        // Without a prefix to replace, no replacer runs and the stream goes to substitution
        // unchanged.
        if (trackerPrefix.prefixToReplace != null) {
            for (ITrackerPrefixReplacer replacer : replacers) {
                if (replacer.canProcess(path)) {
                    in = replacer.process(in, trackerPrefix);
                }
            }
        }

        if (processParameters) {
            in = substParameters(in, path);
        }
        return in;
    }

    /**
     * Rewrites each path component that starts with the old dashed prefix, so OLD-12 becomes
     * NEW-12. A null location, or a processor with no prefix to replace, returns the argument as
     * it is.
     */
    public ILocation processLocation(ILocation targetFile) {
        if (trackerPrefix.prefixToReplace == null) {
            return targetFile;
        }

        if (targetFile != null) {
            List components = targetFile.getComponents();

            for (int i = 0; i < components.size(); i++) {
                String component = (String) components.get(i);

                if (component.startsWith(trackerPrefix.prefixToReplaceWithDash)) {
                    // The location returned by setComponent is kept, so each later change applies
                    // to it.
                    targetFile = targetFile.setComponent(i, component.replaceFirst(trackerPrefix.prefixToReplaceWithDash, trackerPrefix.prefixWithDash));
                }
            }
            return targetFile;
        } else {
            return targetFile;
        }
    }

    /**
     * Reads the UTF-8 text character by character and replaces %name% with the mapped value,
     * escaping it for XML when the path ends in .xml. Unknown names and unfinished sequences are
     * copied back as they were, and the result is re-encoded into memory before the file-specific
     * fixes run.
     */
    private InputStream substParameters(InputStream in, String path) throws Exception {
        boolean isXML = path.endsWith(".xml");

        Reader reader = new InputStreamReader(in, "UTF-8");
        int int_ch;
        StringBuffer sb = new StringBuffer();
        while ((int_ch = reader.read()) != -1) {
            char ch = (char) int_ch;
            if (ch == '%') {
                int next = reader.read();
                // %% and a trailing % both become a single literal %, so 50%% turns into 50%.
                if (next == '%' || next == -1) {
                    sb.append(ch);
                    continue;
                }
                StringBuffer paramName = new StringBuffer();
                // The first character after % joins the name without the isNameCharacter check, so
                // %1x% looks up the name 1x.
                paramName.append((char) next);
                // The loop stops at the first character that is not part of a name and leaves it
                // in next. End of stream (-1) also stops it, because the char it casts to is
                // rejected.
                while (isNameCharacter((next = reader.read()))) {
                    paramName.append((char) next);
                }
                // Input that ends inside a name is copied back without a closing %.
                if (next == -1) {
                    sb.append('%');
                    sb.append(paramName);
                    continue;
                }
                if (next == '%') {
                    // For example, %project-id% with project-id mapped to demo yields demo.
                    String value = (String) paramValues.get(paramName.toString());
                    if (value != null) {
                        if (isXML) {
                            sb.append(EscapeChars.forXML(value));
                        } else {
                            sb.append(value);
                        }
                    } else {
                        // Unknown names are written back in full, so %foo% stays %foo%.
                        sb.append('%');
                        sb.append(paramName);
                        sb.append('%');
                    }
                    continue;
                } else {
                    // Any other terminator ends the candidate placeholder, and the %, the name and
                    // that character are copied through. For example, 100%abc rest is left as it
                    // was.
                    sb.append('%');
                    sb.append(paramName);
                    sb.append((char) next);
                    continue;
                }
            }
            sb.append(ch);
        }

        // Closing the reader also closes the stream it wraps.
        StreamUtils.safeClose(reader);
        in = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        // These exact-name checks ignore case and run only when parameter substitution was
        // requested.
        if ("cydevia-project.xml".equalsIgnoreCase(path)) {
            in = handleTrackerPrefixParam(in);
        }
        if ("workitem-type-enum.xml".equalsIgnoreCase(path)) {
            in = handleTemplateWorkItemPrefix(in);
        }

        return in;
    }

    /**
     * Sets the text of the element whose id is trackerPrefix to the new prefix. Without a new
     * prefix, the stream is returned unparsed.
     */
    private InputStream handleTrackerPrefixParam(InputStream in) throws Exception {
        if (trackerPrefix != null && trackerPrefix.prefix != null) {
            Document document = DOMHelper.parseDocument(in, "UTF-8");
            Element prefixField = DOMHelper.getElementByAttributeValue(document.getDocumentElement(), "id", "trackerPrefix");

            if (prefixField != null) {
                prefixField.setTextContent(trackerPrefix.prefix);
            }

            return TrackerPrefixUtils.getDocumentAsStream(document);
        }
        return in;
    }

    @NotNull
    private InputStream handleTemplateWorkItemPrefix(@NotNull InputStream in) throws Exception {
        if (trackerPrefix != null && trackerPrefix.prefix != null) {
            Document document = DOMHelper.parseDocument(in, "UTF-8");
            // Looks at the option elements contained in the document's first child node and
            // rewrites each templateWorkItem value that starts with the old dashed prefix, so
            // OLD-3 becomes NEW-3.
            Node enumeration = document.getFirstChild();

            if (enumeration != null) {
                List<Element> options = DOMHelper.getContainedElements(enumeration, "option");
                for (Element option : options) {
                    String attribute = option.getAttribute("templateWorkItem");
                    // A missing attribute reads as an empty string, which never starts with the
                    // dashed prefix because that prefix always ends in a dash.
                    if (attribute != null && attribute.startsWith(trackerPrefix.prefixToReplaceWithDash)) {
                        option.setAttribute("templateWorkItem", attribute.replaceFirst(trackerPrefix.prefixToReplaceWithDash, trackerPrefix.prefixWithDash));
                    }
                }
            }
            return TrackerPrefixUtils.getDocumentAsStream(document);
        }
        return in;
    }

    /**
     * Only letters from any script, dash and underscore are accepted. A digit ends a name, so
     * %abc1% is copied back unchanged.
     */
    private boolean isNameCharacter(int i) {
        char c = (char) i;
        if (Character.isLetter(c) || c == '-' || c == '_') {
            return true;
        }
        return false;
    }
}
