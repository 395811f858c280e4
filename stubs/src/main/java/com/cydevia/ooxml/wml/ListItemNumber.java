// Stand-in for the host OOXML library's outline number ("1.2.3") of a heading or list item.
package com.cydevia.ooxml.wml;

import java.util.Arrays;

public class ListItemNumber {

    private final int[] parts;

    private ListItemNumber(int[] parts) {
        this.parts = parts;
    }

    /** The first number at a level (zero based): level 2 gives "1.1.1". */
    public static ListItemNumber fromStartingLevel(int level) {
        int[] parts = new int[Math.max(level, 0) + 1];
        Arrays.fill(parts, 1);
        return new ListItemNumber(parts);
    }

    public static ListItemNumber fromString(String text) {
        String[] tokens = text.trim().split("\\.");
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i].trim());
        }
        return new ListItemNumber(parts);
    }

    public int getLevel() {
        return parts.length - 1;
    }

    /** The number that follows this one at the given level: "1.2" at level 0 gives "2", at level 2 "1.2.1". */
    public ListItemNumber createNext(int level) {
        int[] next = new int[Math.max(level, 0) + 1];
        for (int i = 0; i < next.length; i++) {
            next[i] = i < parts.length ? parts[i] : 1;
        }
        if (next.length <= parts.length) {
            next[next.length - 1]++;
        }
        return new ListItemNumber(next);
    }

    public boolean isParentOf(ListItemNumber other) {
        if (other.parts.length <= parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ListItemNumber && Arrays.equals(parts, ((ListItemNumber) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
