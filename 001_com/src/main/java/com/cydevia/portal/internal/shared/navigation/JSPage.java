/*
 * A Page variant that carries a JSPageWidgetEnum and passes it on to every page it derives.
 * getCustomizedPage and getShortcutPage build copies that keep the widget, the portal site and the
 * parent. The copies differ only in sub path, parameters and URL hash.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.JSShortcutData;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class JSPage extends Page
{
   protected JSPageWidgetEnum widgetEnum; // is null for IPage object

   public JSPage()
   {
      super();
   }
   
   public JSPage(String id, String iconUrl, String name, String urlHash, String subPath,
         Map<String, String> parameters, Map<String, IExtendedParameter> extendedParameters, String inaccesibleMsg,
         boolean isVisibleInTopics, boolean supportsSubPath, JSPageWidgetEnum widgetEnum, boolean discardSubPathWhenScopeChange)
   {
      this(id, iconUrl, name, null, urlHash, subPath, parameters, extendedParameters, inaccesibleMsg, isVisibleInTopics,
            supportsSubPath, widgetEnum, discardSubPathWhenScopeChange);
   }

   public JSPage(String id, String iconUrl, String name, @Nullable String title, String urlHash, String subPath,
         Map<String, String> parameters, Map<String, IExtendedParameter> extendedParameters, String inaccesibleMsg,
         boolean isVisibleInTopics, boolean supportsSubPath, JSPageWidgetEnum widgetEnum, boolean discardSubPathWhenScopeChange)
   {
      super(id, iconUrl, name, title, urlHash, subPath, parameters, extendedParameters, inaccesibleMsg, isVisibleInTopics,
            supportsSubPath, discardSubPathWhenScopeChange);
      this.widgetEnum = widgetEnum;
   }

   @Override
   public IPage getCustomizedPage(String subPath, Map<String, String> parameters,
      Map<String, IExtendedParameter> extendedParameters)
   {
      subPath = normalizeSubPath(subPath);
      
      // Unchanged sub path and parameters return this same instance.
      if (sameParameters(subPath, parameters, extendedParameters))
      {
         return this;
      }
      
      // The sub path is appended to the page path after a slash before the URL hash is created, so
      // path p and sub path a/b give p/a/b.
      String path = getPath();
      
      if (subPath != null)
      {
         // Asking for a sub path on a page that doesn't support one yields null.
         if (!supportsSubPath)
         {
            return null;
         }
         path += "/" + subPath;
      }
      
      // Unlike HTMLPage, pageTitle and spaceTitle are not taken out of the parameters, so any such
      // keys go into the URL hash; the copy keeps this page's title.
      String urlHash = getPortal().createUrlHash(portalSite.getContext(), path, parameters);
      // stores page state (id, name,iconUrl); additional parameters specific for JSPage (widgetEnum)
      JSPage htmlPage = new JSPage(id, iconUrl, name, title, urlHash, subPath, parameters, extendedParameters, 
            inaccesibleMsg, isVisibleInTopics, supportsSubPath, widgetEnum, discardSubPathWhenScopeChange);
      htmlPage.setPortalSite(this.portalSite);
      htmlPage.setParent(parent);
      // The space title is copied from this page, not taken from the parameters.
      htmlPage.setSpaceTitle(spaceTitle);
      return htmlPage;
   }
   
   public JSPageWidgetEnum getWidgetEnum()
   {
      return widgetEnum;
   }
   
   @Override
   public IPage getShortcutPage(JSShortcutData shortcut)
   {
      // Shortcut copies take their sub path and parameters from the shortcut, fix
      // discardSubPathWhenScopeChange to false and keep the shortcut in shortcutData.
      JSPage shortcutPage = new JSPage(id, iconUrl, name, title, getShortcutUrlHash(shortcut), shortcut.subPath, shortcut.getParameters(),
            shortcut.getExtendedParameters(), inaccesibleMsg, isVisibleInTopics, supportsSubPath, widgetEnum, false);
      shortcutPage.shortcutData = shortcut;
      shortcutPage.setPortalSite(this.portalSite);
      shortcutPage.setParent(this.parent);
      return shortcutPage;
   }
}
