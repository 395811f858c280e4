// Stand-in for the host's reader of a permissions.xml: <permissions> holds <customset id title>definition</customset> and nested
// <permission name> elements; <role name> elements under them hold <grant permission> and <deny permission> with names relative to the enclosing permissions.
package com.cydevia.platform.internal.security;

import com.cydevia.platform.security.ISecurityService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ACLParser {

    private static final String PERMISSION = "permission";

    /** The host checks the names with the security service; the stand-in takes them as they are. */
    public ACLParser(ISecurityService securityService) {
    }

    /** Adds each grant and denial of the document, in document order, to the assignments of its role. */
    public void parse(Document doc, ContextPermissionAssignments assignments) {
        Map<String, CustomSet> sets = new LinkedHashMap<>();
        NodeList customSets = doc.getElementsByTagName("customset");
        for (int i = 0; i < customSets.getLength(); i++) {
            Element e = (Element) customSets.item(i);
            sets.put(e.getAttribute("id"), new CustomSet(e.getAttribute("id"), e.getAttribute("title"), e.getTextContent()));
        }
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            boolean grant = "grant".equals(e.getTagName());
            String role = grant || "deny".equals(e.getTagName()) ? roleOf(e) : null;
            if (role != null) {
                assignments.addAssignment(role, new PermissionAssignment(fullName(e, sets), grant));
            }
        }
    }

    private static String roleOf(Node el) {
        for (Node n = el.getParentNode(); n != null; n = n.getParentNode()) {
            if (n instanceof Element && "role".equals(((Element) n).getTagName())) {
                return ((Element) n).getAttribute("name");
            }
        }
        return null;
    }

    /** The name with the names of the enclosing permissions in front (one the name begins with already is not repeated); references as they are. */
    private static String wholeName(Element el) {
        StringBuilder sb = new StringBuilder(el.getAttribute(PERMISSION));
        if (sb.length() > 0 && sb.charAt(0) == '@') {
            return sb.toString();
        }
        for (Node n = el.getParentNode(); n != null; n = n.getParentNode()) {
            if (n instanceof Element && PERMISSION.equals(((Element) n).getTagName())) {
                String name = ((Element) n).getAttribute("name");
                if (sb.length() == 0) {
                    // no name of its own: the enclosing permission
                    sb.append(name);
                } else if (sb.length() < name.length() || !sb.substring(0, name.length()).equals(name)) {
                    sb.insert(0, '.').insert(0, name);
                }
            }
        }
        return sb.toString();
    }

    /** The whole name with a custom set reference replaced by the set's definition (by its query where enriched) and no dot before an inline definition. */
    private static String fullName(Element el, Map<String, CustomSet> sets) {
        String name = wholeName(el);
        String cs = PersistencePermissionHelper.extractCustomSetFromName(name);
        if (cs == null) {
            return name;
        }
        if (CustomSet.isEnriched(cs)) {
            String ref = CustomSet.removeEnrichment(cs);
            CustomSet set = ref.startsWith("@") ? sets.get(ref.substring(1)) : null;
            if (set != null) {
                name = name.replace(ref, set.getUnwrappedQuery());
            }
        } else if (!cs.startsWith("(") && sets.containsKey(cs)) {
            name = name.replace("@" + cs, sets.get(cs).getValue());
        }
        cs = PersistencePermissionHelper.extractCustomSetFromName(name);
        return cs != null ? name.replace("." + cs, cs) : name;
    }
}
