/*
 * Callback contract that receives a single revision object identifier.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.cydevia.portal.shared.JSRevisionObjectId;

public interface IJSRevisionObjectIdCallback {
    public void callback(JSRevisionObjectId revisionObjectId);
}
