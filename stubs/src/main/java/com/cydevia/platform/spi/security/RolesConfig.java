// Stand-in for the host's configuration of the roles a hat is for: <roles><role>id</role>…</roles>.
package com.cydevia.platform.spi.security;

import com.cydevia.core.util.xml.DOMHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RolesConfig {

    private final Set<String> roles = new LinkedHashSet<String>();

    public RolesConfig() {
    }

    /** Reads the role elements of the document. */
    public RolesConfig(Document doc) {
        for (Element role : DOMHelper.getContainedElements(doc.getDocumentElement(), "role")) {
            String id = role.getTextContent().trim();
            if (!id.isEmpty()) {
                roles.add(id);
            }
        }
    }

    public void addRole(String role) {
        roles.add(role);
    }

    public Set<String> getRoles() {
        return roles;
    }

    /** The configuration as a document, one role element per role. */
    public Document serialize() throws Exception {
        Document doc = DOMHelper.createDocument();
        Element root = doc.createElement("roles");
        doc.appendChild(root);
        for (String role : roles) {
            DOMHelper.createChildElementWithTextValue(root, "role", role);
        }
        return doc;
    }
}
