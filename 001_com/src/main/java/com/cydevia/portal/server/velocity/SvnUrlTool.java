/*
 * Velocity view tool that builds a relative download-page link with attachment=false, passing the
 * given repository URL, URL-escaped, as the url query parameter so characters such as & or ?
 * cannot split the query.
 */
package com.cydevia.portal.server.velocity;

import com.cydevia.core.util.EscapeChars;

import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * Scope:
 *   Render SVN download link
 *   
 */
public class SvnUrlTool implements ViewTool {
  public void init(Object config) {
      // do not require any initialization
  }
  
  public String getDownloadUrl(String url) {
    return new StringBuilder()
      .append("/cydevia/svnwebclient/fileDownload.jsp")
      .append("?attachment=false")
      .append("&url=")
      .append(EscapeChars.forURL(url))
      .toString();
  }
}
