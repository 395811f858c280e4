/*
 * Looks up shortcut data for a page type string within an IScope.
 */
package com.cydevia.portal.shared.navigation;

public interface IShortcutProvider {
	JSShortcutData getShortcutData(String pageType, IScope scope);
}
