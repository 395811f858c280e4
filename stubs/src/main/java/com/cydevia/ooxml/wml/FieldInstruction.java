// Stand-in for the host OOXML library's parsed field instruction, e.g. TOC \h \z \c "Figure": the field name and its switches.
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldInstruction {

    private final String name;
    private final Map<String, String> switches = new LinkedHashMap<String, String>();

    private FieldInstruction(String name) {
        this.name = name;
    }

    /** Splits the instruction into words (quoted text is one word); a switch takes the word after it as argument. */
    public static FieldInstruction parse(String instruction) {
        List<String> words = new ArrayList<String>();
        String text = instruction != null ? instruction.trim() : "";
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        FieldInstruction result = new FieldInstruction(words.isEmpty() ? "" : words.get(0));
        for (int i = 1; i < words.size(); i++) {
            String w = words.get(i);
            if (w.startsWith("\\")) {
                String argument = i + 1 < words.size() && !words.get(i + 1).startsWith("\\") ? words.get(++i) : "";
                result.switches.put(w, argument);
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /** The argument of a switch such as "\\c"; "" for a switch without one, null when the switch is absent. */
    public String getSwitch(String switchName) {
        return switches.get(switchName);
    }
}
