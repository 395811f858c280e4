package com.cydevia.alm.shared.html.selection;

public enum NodeCompareResult {
    /**
     * Range located after the node.
     */
    NODE_BEFORE,
    /**
     * Range located before the node.
     */
    NODE_AFTER,
    /**
     * Node fully inside the range.
     */
    NODE_BEFORE_AND_AFTER,
    /**
     * Node inside the range.
     */
    NODE_INSIDE;

    /**
     * Maps 0 to 3 to the constants in declaration order. Any other value, negatives included,
     * gives NODE_INSIDE.
     */
    public static NodeCompareResult get(int value) {
        switch (value) {
            case 0:
                return NODE_BEFORE;
            case 1:
                return NODE_AFTER;
            case 2:
                return NODE_BEFORE_AND_AFTER;
            case 3:
            default:
                return NODE_INSIDE;
        }
    }
}
