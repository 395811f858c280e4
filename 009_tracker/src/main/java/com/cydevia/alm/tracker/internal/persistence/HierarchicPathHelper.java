/*
 * Maps numeric ids to nested range folders and back. generatePath builds one folder per digit
 * beyond the last two, each a "min-max" range one digit narrower than its parent, ending with a
 * range 100 ids wide. generatePathFromPK uses it for keys NumId can parse and falls back to the
 * fixed "A-Z" folder otherwise. stripHierarchy removes leading range folders (or the "A-Z" folder)
 * from such a path, using getMinMax to check that each range is a tenth of the one before. The
 * static ZEROS and NINES tables supply the padding digits for range bounds.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class HierarchicPathHelper {
    
    private static final ILocation A_Z_PATH = Location.getLocation("A-Z");
    public static final long MAXIMUM_ID = 1000000;
    public static final char ID_NUMBER_SEPARATOR = '-';
    public static final char INTERVAL_SEPARATOR = '-';
    private static final String[] ZEROS;
    private static final String[] NINES;
    
    static {
        // define arrays of '00...0' and '99...9' strings for filling gaps in number sequences
        int n = (int) Math.ceil(Math.log(MAXIMUM_ID) / Math.log(10)) + 1;
        // ZEROS[k] holds k zeros and NINES[k] holds k nines, from k = 0 up, so indexing by len
        // pads a prefix out with len more digits.
        String[] zeros = new String[n];
        String[] nines = new String[n];
        StringBuffer sb0 = new StringBuffer();
        StringBuffer sb9 = new StringBuffer();
        for (int i = 0; i < n; i++) {
            zeros[i] = sb0.toString();
            nines[i] = sb9.toString();
            sb0.append('0');
            sb9.append('9');
        }
        ZEROS = zeros;
        NINES = nines;
    }

    public static ILocation generatePath(final int id) {
        if (id < 0) {
            throw new IllegalArgumentException("NegativeIds are not supported! id = " + id);
        }

        // Ids below 10 get a leading zero, so every id has at least two digits and ids under 100
        // all land in "00-99".
        final String intId = (id < 10) ? ('0' + Integer.toString(id)) : Integer.toString(id);

        final StringBuffer path = new StringBuffer();
        final StringBuffer common = new StringBuffer();
        int start;
        // For ids of 100 and up the first digit is the shared prefix from the start, so the top
        // folder spans one leading digit, e.g. 1000-1999.
        if (id >= 100) {
            common.append(intId.charAt(0));
            start = 1;
        } else {
            start = 0;
        }
        final int end = intId.length() - 1;
        // Each pass writes prefix+zeros "-" prefix+nines and then extends the prefix by one digit.
        // The last two digits never join the prefix, so the deepest folder spans 100 ids. Example:
        // 1234 gives "1000-1999/1200-1299", 123 gives "100-199" and 42 gives "00-99".
        for (int i = start; i < end; i++) {
            int len = intId.length() - common.length();
            if (i > start) {
                path.append('/');
            }
            path.append(common);
            path.append(ZEROS[len]);
            path.append('-');
            path.append(common);
            path.append(NINES[len]);
            common.append(intId.charAt(i));
        }
        return Location.getLocation(path.toString());
    }

    public static ILocation generateAZPath() {
        return A_Z_PATH;
    }

    public static ILocation stripHierarchy(ILocation hierarchicPath) {
        // Any exception, such as parseInt on a non-numeric folder, ends in null, the same result
        // as a path that fails the range checks.
        try {
            if (hierarchicPath.getComponentCount() == 0) {
                return null;
            }

            // getComponent(0) is the top folder of the path.
            final String lastSegment = hierarchicPath.getComponent(0);
            if (lastSegment.equals(A_Z_PATH.getComponent(0))) {
                return hierarchicPath.removeFirstComponents(1);
            }

            // The top folder's length becomes the required length of every deeper range folder,
            // matching how generatePath pads all bounds to the id's digit count.
            final int len = lastSegment.length();
            int[] minMax = getMinMax(lastSegment, len);
            if (minMax == null) {
                return null;
            }
            int min = minMax[0];
            int max = minMax[1];
            int delta = max - min;

            for (;;) {
                hierarchicPath = hierarchicPath.removeFirstComponents(1);
                // A span of 99 marks the deepest range level, so the rest of the path is returned.
                // Trace: "1000-1999/1200-1299/X" has delta 999, then 99, and returns "X".
                if (delta == 99) {
                    // last component in hierarchy
                    return hierarchicPath;
                }
                if (delta < 99) {
                    // range too narrow for a hierarchy level
                    return null;
                }
                // delta > 99 - prefix must contain range after stripping prefix
                if (hierarchicPath.getComponentCount() == 0) {
                    // prefix is not long enough
                    return null;
                }
                minMax = getMinMax(hierarchicPath.getFirstComponent(), len);
                if (minMax == null) {
                    return null;
                }
                min = minMax[0];
                max = minMax[1];
                int newDelta = max - min;
                // Each deeper level must span exactly a tenth of its parent under integer division
                // (999 becomes 99); any other span returns null.
                if (newDelta != delta / 10) {
                    // non-sense in ranges
                    return null;
                }
                delta = newDelta;
            }
        } catch (Exception e) {
            // ignore - no such path
            return null;
        }
    }

    /**
     * Accepts only names of odd length with the separator exactly in the middle, e.g. "100-199"
     * gives {100, 199}. With a nonzero lastLen the name must also have that length and be at least
     * 5 characters; any mismatch returns null.
     */
    private static int[] getMinMax(final String dirName, final int lastLen) {
        int length = dirName.length();
        if ((lastLen != 0) && ((lastLen != length) || (length < 5))) {
            return null;
        }
        if (length % 2 != 1) {
            return null;
        }
        if (dirName.charAt(length / 2) != ID_NUMBER_SEPARATOR) {
            return null;
        }
        int min = Integer.parseInt(dirName.substring(0, length / 2));
        int max = Integer.parseInt(dirName.substring(length / 2 + 1));

        return new int[] { min, max };

    }

    /**
     * If NumId.parse throws NumberFormatException the key goes under "A-Z"; otherwise it goes
     * under its number's range folders, e.g. a key whose number is 1234 lands in
     * "1000-1999/1200-1299/<key>".
     */
    public static ILocation generatePathFromPK(String pk) {
        try {
            NumId numId = NumId.parse(pk);
            return generatePath(numId.getNumber()).append(pk);
        } catch (NumberFormatException nfe) {
            return generateAZPath().append(pk);
        }        
    }
}
