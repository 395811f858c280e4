// Stand-in for the host's expander of ${name} variables in texts (export templates' headers, footers and cells).
package com.cydevia.core.util.variables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableExpander {

    /** Answers which variables exist and their values. */
    public interface IVariablesProvider {

        boolean isKnown(String var);

        String getValue(String var);
    }

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final IVariablesProvider provider;
    private boolean expanded;

    public VariableExpander(IVariablesProvider provider) {
        this.provider = provider;
    }

    /** The text with every known ${name} replaced by its value; unknown ones stay as they are. Null stays null. */
    public String expandVariables(String text) {
        expanded = false;
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (provider.isKnown(name)) {
                String value = provider.getValue(name);
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : ""));
                expanded = true;
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** Whether the last expandVariables call replaced anything. */
    public boolean expanded() {
        return expanded;
    }
}
