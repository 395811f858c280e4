/*
 * Locates an occurrence by the index of its part and the index of a range within that part.
 * clear() is the only mutator and marks the index invalid. offset returns a new shifted instance,
 * and equality and hashing cover both indexes.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

public class TextOccurrenceIndex {

    private int partIndex;
    private int rangeIndex;

    public TextOccurrenceIndex(int partIndex, int rangeIndex) {
        this.partIndex = partIndex;
        this.rangeIndex = rangeIndex;
    }

    /**
     * Package-private; it sets both indexes to -1, which isValid then reports as invalid.
     */
    void clear() {
        partIndex = -1;
        rangeIndex = -1;
    }

    /**
     * Only partIndex is checked, so (0, -1) counts as valid while (-1, 5) does not.
     */
    public boolean isValid() {
        if (partIndex >= 0) {
            return true;
        }
        return false;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public int getRangeIndex() {
        return rangeIndex;
    }

    /**
     * Indexes are not bounds-checked. For example, offset(1, -1) on (2, 0) gives (3, -1), which is
     * still valid because partIndex is 3.
     */
    public TextOccurrenceIndex offset(int partIndexDelta, int rangeIndexDelta) {
        return new TextOccurrenceIndex(this.partIndex + partIndexDelta, this.rangeIndex + rangeIndexDelta);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + partIndex;
        result = prime * result + rangeIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextOccurrenceIndex)) {
            return false;
        }
        TextOccurrenceIndex other = (TextOccurrenceIndex) obj;
        if (partIndex != other.partIndex) {
            return false;
        }
        if (rangeIndex != other.rangeIndex) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the two values on two lines, for example "partIndex=2" then "rangeIndex=5".
        return new StringBuilder().append("partIndex=").append(partIndex).append("\nrangeIndex=").append(rangeIndex)
                .toString();
    }

}
