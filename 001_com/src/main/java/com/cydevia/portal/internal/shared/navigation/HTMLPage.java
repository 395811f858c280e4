/*
 * A page that shows content from a URL built from a base URL plus the page's parameters and sub
 * path. getCustomizedPage and getShortcutPage derive new HTMLPage copies that share this page's
 * portal site and parent, and getWorkingAreaUrl computes the final URL once and caches it. Three
 * URL shapes are handled differently: svnwebclient URLs put the sub path into their url query
 * value, wiki view URLs default to the Overview service, and all others take the sub path as a
 * path.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.http.client.URL;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.reina.web.shared.DynURL;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class HTMLPage extends Page
{
   /**
    * Template URL given at construction; workingAreaUrl is the cached result derived from it and
    * stays null until first requested.
    */
   protected String baseWorkingAreaUrl;
   protected String workingAreaUrl;
   
   public HTMLPage()
   {
      super();
   }
   
   public HTMLPage(String id, String iconUrl, String name, String urlHash, String subPath, Map<String, String> parameters,
         Map<String, IExtendedParameter> extendedParameters, String inaccesibleMsg, boolean isVisibleInTopics,
         boolean supportsSubPath, String baseWorkingAreaUrl, boolean discardSubPathWhenScopeChange)
   {
      this(id, iconUrl, name, null, urlHash, subPath, parameters, extendedParameters, inaccesibleMsg, isVisibleInTopics,
            supportsSubPath, baseWorkingAreaUrl, discardSubPathWhenScopeChange);
   }

   public HTMLPage(String id, String iconUrl, String name, @Nullable String title, String urlHash, String subPath,
         Map<String, String> parameters, Map<String, IExtendedParameter> extendedParameters, String inaccesibleMsg,
         boolean isVisibleInTopics, boolean supportsSubPath, String baseWorkingAreaUrl, boolean discardSubPathWhenScopeChange)
   {
      super(id, iconUrl, name, title, urlHash, subPath, parameters, extendedParameters, inaccesibleMsg, isVisibleInTopics,
            supportsSubPath, discardSubPathWhenScopeChange);
      this.baseWorkingAreaUrl = baseWorkingAreaUrl;
   }

   @Override
   public IPage getCustomizedPage(String subPath, Map<String, String> parameters,
      Map<String, IExtendedParameter> extendedParameters)
   {
      subPath = normalizeSubPath(subPath);
      
      // When nothing changes, the same instance is returned instead of a copy.
      if (sameParameters(subPath, parameters, extendedParameters))
      {
         return this;
      }
      
      String path = getPath();
      
      if (subPath != null)
      {
         // A sub path on a page that doesn't accept one yields null, not a page.
         if (!supportsSubPath)
         {
            return null;
         }
         path += "/" + subPath;
      }
      
      String pageTitle = null;
      String spaceTitle = null;
      
      // Both titles are removed from the caller's map before the URL hash is made, so they never
      // appear in it; they travel as the new page's title and space title instead.
      if (parameters != null) {
         pageTitle = parameters.remove("pageTitle");
         spaceTitle = parameters.remove("spaceTitle");
         
      }
      String urlHash = getPortal().createUrlHash(portalSite.getContext(), path, parameters);
      // stores page state (id, name,iconUrl); additional parameters specific for HTMLPage (baseWorkingAreaUrl)
      HTMLPage htmlPage = new HTMLPage(id, iconUrl, name, pageTitle, urlHash, subPath, parameters, extendedParameters,
            inaccesibleMsg, isVisibleInTopics, supportsSubPath, baseWorkingAreaUrl, discardSubPathWhenScopeChange);
      htmlPage.setSpaceTitle(spaceTitle);
      htmlPage.setPortalSite(this.portalSite);
      htmlPage.setParent(parent);
      return htmlPage;
   }
   
   public String getWorkingAreaUrl()
   {
      // The URL is built on the first call and then reused, so later changes to parameters or
      // titles don't alter the cached URL.
      if (workingAreaUrl == null && baseWorkingAreaUrl != null)
      {
         DynURL dynURL = DynURL.parse(baseWorkingAreaUrl);
         if (parameters != null)
         {
            dynURL.queryData.putAll(parameters);
         }
         if (baseWorkingAreaUrl.indexOf("svnwebclient") >= 0)
         {
            String s = normalizeSubPath(subPath);
            if (s != null && s.length() > 0)
            {
               String url = dynURL.queryData.get("url");
               if (url == null)
               {
                  url = "";
               }
               if (!url.endsWith("/"))
               {
                  url += "/";
               }
               url += s;
               if (url.startsWith("/"))
               {
                  url = url.substring(1);
               }
               dynURL.queryData.put("url", url);
            }
         }
         // for wiki urls, request the Overview service unless a subpath, a special page or a service is given
         else if (BaselineHelper.removeBaselineFromURI(baseWorkingAreaUrl).indexOf("/cydevia/wiki/bin/view/") >= 0)
         {
            boolean hasSubPath = subPath != null && subPath.trim().length() > 0;
            final boolean isHomePage = baseWorkingAreaUrl.indexOf("/page/Home") >= 0;
            final boolean isDashboardPage = baseWorkingAreaUrl.indexOf("/page/Dashboard") >= 0;
            final boolean isUserDashboardPage = baseWorkingAreaUrl.indexOf("/page/_users") >= 0;
            final boolean isModule = baseWorkingAreaUrl.indexOf("/page/_modules/") >= 0;
            final boolean isModules = baseWorkingAreaUrl.indexOf("service=Modules") >= 0;
            final boolean isService = parameters != null && parameters.containsKey("service");
            if (hasSubPath || isHomePage || isDashboardPage || isModule || isModules || isService || isUserDashboardPage)
            {
               dynURL.setSubPath(subPath);
            }
            else
            {
               dynURL.addQueryData("service", "Overview");
            }

            // The tab parameter is dropped from every wiki view URL, in both cases.
            dynURL.removeQueryData("tab");
         }
         else
         {
            dynURL.setSubPath(subPath);
         }
         String url = dynURL.toString();
         // spaceTitle and pageTitle are appended after DynURL has rendered the URL, with "?" or
         // "&" chosen by whether a query already exists, and each is URL-encoded as a query value.
         if (spaceTitle != null)
         {
            if (!url.contains("?"))
            {
               url += "?";
            }
            else
            {
               url += "&";
            }
            url += "spaceTitle";
            url += "=";
            url += URL.encodeQueryString(spaceTitle);
         }
         if (title != null)
         {
            if (!url.contains("?"))
            {
               url += "?";
            }
            else
            {
               url += "&";
            }
            url += "pageTitle";
            url += "=";
            url += URL.encodeQueryString(title);
         }
         workingAreaUrl = url;
      }
      return workingAreaUrl;
   }
   
   @Override
   public IPage getShortcutPage(JSShortcutData shortcut)
   {
      // Shortcut pages take their sub path and parameters from the shortcut, fix
      // discardSubPathWhenScopeChange to false and keep the shortcut in shortcutData.
      HTMLPage shortcutPage = new HTMLPage(id, iconUrl, name, title, getShortcutUrlHash(shortcut), shortcut.subPath,
            shortcut.getParameters(), shortcut.getExtendedParameters(), inaccesibleMsg, isVisibleInTopics, supportsSubPath,
            baseWorkingAreaUrl, false);
      shortcutPage.shortcutData = shortcut;
      shortcutPage.setPortalSite(this.portalSite);
      shortcutPage.setParent(this.parent);
      return shortcutPage;
   }

   public String getBaseWorkingAreaUrl()
   {
      return baseWorkingAreaUrl;
   }
}
