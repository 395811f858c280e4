/*
 * Makes line-based edits to the lines list inherited from AbstractTextEditor, matching whole lines
 * with equals except in searchLines, which matches substrings. Edits call setDirty, and removeLine
 * and replaceLine report whether a line matched.
 */
package com.cydevia.alm.install;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextFileEditor extends AbstractTextEditor {

    public boolean containsLine(String line) {
        for (String fileLine : lines) {
            if (fileLine.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first equal line, and flags a change only when one was found.
     */
    public boolean removeLine(String line) {
        for (Iterator<String> iter = lines.iterator(); iter.hasNext();) {
            String fileLine = iter.next();
            if (fileLine.equals(line)) {
                iter.remove();
                setDirty();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the first equal line at the same index, so the order of the other lines is kept.
     */
    public boolean replaceLine(String oldLine, String newLine) {
        int idx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String fileLine = lines.get(i);
            if (fileLine.equals(oldLine)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            lines.remove(idx);
            lines.add(idx, newLine);
            setDirty();
            return true;
        }
        return false;
    }

    public boolean addLine(String line) {
        setDirty();
        return lines.add(line);
    }

    /**
     * Returns the matching lines in file order; an empty keyword matches every line.
     */
    public List<String> searchLines(String keyword) {
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            if (line.contains(keyword)) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * The parameter shadows the field, so each entry removes one occurrence from the file; an
     * entry listed twice removes two equal lines.
     */
    public void removeLines(List<String> lines) {
        for (String line : lines) {
            removeLine(line);
        }
    }

    public void addLines(List<String> lines) {
        for (String line : lines) {
            addLine(line);
        }
    }

    /**
     * Adds newLine after every line equal to referenceLine, e.g. [a, b, a] with reference a and
     * new line x becomes [a, x, b, a, x]; the field is replaced by the rebuilt list, and setDirty
     * runs even when nothing matched.
     */
    public void insertLine(String referenceLine, String newLine) {
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            if (line.equals(referenceLine)) {
                result.add(referenceLine);
                result.add(newLine);
            } else {
                result.add(line);
            }
        }
        lines = result;
        setDirty();
    }
}
