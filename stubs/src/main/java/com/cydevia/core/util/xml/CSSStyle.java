// Stand-in for the host's CSS declaration list of an HTML style attribute ("name: value; ...").
package com.cydevia.core.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CSSStyle {

    /** One declaration: property name and value. */
    public static class Rule {

        private final String name;
        private final String value;

        public Rule(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    private final List<Rule> rules = new ArrayList<Rule>();

    /** Reads declarations separated by ';'; names are kept in lower case, empty parts are skipped. */
    public static CSSStyle parse(String style) {
        CSSStyle css = new CSSStyle();
        if (style != null) {
            for (String part : style.split(";")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    css.setRule(new Rule(part.substring(0, colon).trim().toLowerCase(), part.substring(colon + 1).trim()));
                }
            }
        }
        return css;
    }

    public static CSSStyle loadFromElement(Element element) {
        return parse(element.getAttribute("style"));
    }

    /** Null when the style has no such property. */
    public Rule getRule(String name) {
        for (Rule rule : rules) {
            if (rule.getName().equalsIgnoreCase(name)) {
                return rule;
            }
        }
        return null;
    }

    /** Replaces a declaration of the same property, else adds it at the end. */
    public void setRule(Rule rule) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getName().equalsIgnoreCase(rule.getName())) {
                rules.set(i, rule);
                return;
            }
        }
        rules.add(rule);
    }

    /** Writes the declarations into the element's style attribute (removed when there are none). */
    public void saveToElement(Element element) {
        if (rules.isEmpty()) {
            element.removeAttribute("style");
        } else {
            element.setAttribute("style", toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Rule rule : rules) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(rule.getName()).append(": ").append(rule.getValue()).append(';');
        }
        return sb.toString();
    }
}
