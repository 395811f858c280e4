/*
 * Splits an id at its last '-' into a prefix and a non-negative number. For example, "ABC-12"
 * gives prefix "ABC" and number 12, and "42" gives a null prefix and number 42.
 */
package com.cydevia.alm.tracker.internal.persistence;

public class NumId {
    
    public static final char ID_NUMBER_SEPARATOR = '-'; 
    
    private String prefix;
    
    private int num;
    
    private NumId(String prefix, int num) {
        this.prefix = prefix;
        this.num = num;
    }
    
    public static NumId parse(String strId) throws NumberFormatException {
        int pos = strId.lastIndexOf(ID_NUMBER_SEPARATOR);
        String prefix = null;
        String numStr = strId;
        if (pos != -1) {
            prefix = strId.substring(0, pos);
            numStr = strId.substring(pos + 1);
        }
        // A part after the separator that is not an integer, as in "A-x", throws
        // NumberFormatException.
        int num = Integer.parseInt(numStr);
        if (num < 0) {
            throw new IllegalArgumentException("NegativeIds are not supported! id = " + strId);
        }
        return new NumId(prefix, num);
    }

    public int getNumber() {
        return num;
    }

    public String getPrefix() {
        return prefix;
    }
    
    
}
