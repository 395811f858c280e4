/*
 * Single contract for ensuring editor data is loaded, reporting through a callback.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.cydevia.reina.web.js.util.IJSCallback;

public interface IEditorDataLoader {
    void ensureEditorDataLoaded(IJSCallback callback);
}
