/*
 * Serializable pair of untyped lists holding a folder's subfolders and its files.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class DSFolderList implements IsSerializable {
   public List subfolders;
   public List files;
}
