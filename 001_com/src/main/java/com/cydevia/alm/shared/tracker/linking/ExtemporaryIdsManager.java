/*
 * Makes temporary work-item ids unique across windows by appending "_" and a per-window id. The
 * window id is created lazily from the current time in milliseconds on the first call and kept in
 * a static field for every later call. An id is extemporary only if it still looks temporary and
 * contains "_". getLocalId removes everything from the first "_" onward and getWindowId keeps what
 * follows it. For example, "abc" in window "1000" becomes "abc_1000", which splits back into "abc"
 * and "1000". Overloads for strings, URIs, object ids and revision ids all rely on these string
 * rules.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;

public class ExtemporaryIdsManager {

    private static final String WINDOW_ID_SEPARATOR = "_";
    /**
     * Shared by every instance and every caller in this runtime, and set once by getWindowId().
     */
    private static String windowId;

    public ExtemporaryIdsManager() {
        // Nothing
    }

    private static String generateUniqueId() {
        return String.valueOf(System.currentTimeMillis());
    }
    
    private static String getExtemporaryId(String localId) {
        return localId + WINDOW_ID_SEPARATOR + getWindowId();
    }
    
    public static String getLocalId(String id) {
        // The split is at the first separator, so for "a_b_c" the local id is "a" and everything
        // after it counts as the window part.
        int delimiterIndex = id.indexOf(WINDOW_ID_SEPARATOR);
        if (delimiterIndex >= 0) {
            return id.substring(0, delimiterIndex);
        }
        return id;
    }

    private static String getWindowId(String id) {
        int delimiterIndex = id.indexOf(WINDOW_ID_SEPARATOR);
        if (delimiterIndex >= 0) {
            return id.substring(delimiterIndex + 1, id.length());
        }
        return null;
    }
    
    /**
     * Indicates that id is temporary and does not correspond to any persisted object.
     * it is extemporary if it looks like normal temporary id and contains separator
     @param id
     @return true / false
     */
    public static boolean isExtemporaryId(String id) {
        // Having the separator alone is not enough; the id must also pass the temporary work-item
        // format check.
        if (JSObjectId.isTemporaryWorkItemId(id) && id.contains(WINDOW_ID_SEPARATOR)) {
            return true;
        }
        return false;
    }

    public static String getWindowId() {
        // Generated on the first call only, so every tagged id created in this runtime carries the
        // same window id.
        if (windowId == null) {
            windowId = generateUniqueId();
        }
        return windowId;
    }

    /**
     * The URI is converted to a revision id, tagged if needed, and converted back to a URI.
     */
    public static String getUniqueId(String uri) {
        JSRevisionObjectId dwId = JSWorkItem.getRevisionObjectIDFromSubterraURI(uri);
        return JSWorkItem.getSubteraURI(getUniqueId(dwId));
    }

    public static JSObjectId getUniqueId(JSObjectId id) {
        // Only temporary ids that are not yet tagged get a suffix, so calling this again on its
        // result returns that result unchanged.
        if (id.isTemporary() && !isExtemporaryId(id)) {
            id = new JSObjectId(id.getProjectId(), getExtemporaryId(id.getId()));
        }
        return id;
    }
    
    public static JSRevisionObjectId getUniqueId(JSRevisionObjectId id) {
        if (id.isTemporary() && !isExtemporaryId(id)) {
            // The tagged id is built with a null revision, so any revision on the temporary id is
            // dropped.
            id = new JSRevisionObjectId(getUniqueId(id.getJSObjectId()), null);
        }
        return id;
    }

    public static boolean isExtemporaryId(JSObjectId dwId) {
        return isExtemporaryId(dwId.getId());
    }

    public static boolean isExtemporaryId(JSRevisionObjectId dwId) {
        return isExtemporaryId(dwId.getJSObjectId());
    }

    public static JSRevisionObjectId getLocalId(JSRevisionObjectId id) {
        if (isExtemporaryId(id)) {
            // Unlike tagging, stripping the suffix keeps the original revision.
            return new JSRevisionObjectId(getLocalId(id.getJSObjectId()), id.getRevision());
        }
        return id;
    }

    public static JSObjectId getLocalId(JSObjectId id) {
        if (isExtemporaryId(id)) {
            return new JSObjectId(id.getProjectId(), getLocalId(id.getId()));
        }
        return id;
    }

    public static String getWindowId(JSObjectId objectId) {
        // Non-extemporary ids have no window part, so null is returned.
        if (isExtemporaryId(objectId)) {
            return getWindowId(objectId.getId());
        }
        return null;
    }

    public static boolean isFromWindow(JSObjectId dwId, String windowId) {
        // The extemporary check runs first, so getWindowId is non-null before equals is called. A
        // null windowId argument therefore gives false.
        if (isExtemporaryId(dwId) && getWindowId(dwId).equals(windowId)) {
            return true;
        }
        return false;
    }

    
}
