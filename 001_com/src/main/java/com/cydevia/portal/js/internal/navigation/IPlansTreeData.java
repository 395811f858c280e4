/*
 * Tree data for plans that can also be initialized on the server.
 */
package com.cydevia.portal.js.internal.navigation;

import com.cydevia.alm.shared.CanBeInitializedOnServer;

public interface IPlansTreeData extends ITreeData, CanBeInitializedOnServer {
}
