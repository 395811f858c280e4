/*
 * Serializable record of a custom search: its id, display name and URL pattern.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CustomSearchInfo implements IsSerializable
{
   public String id;
   public String name;
   public String urlPattern;
}
