/*
 * Serializable GWT RPC value describing one item by URI, with a target path, a move-out flag and a
 * removed flag. The protected no-arg constructor is there for RPC serialization.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UnreferencedItemDescriptor implements IsSerializable {

   private String uri;
   private String moveToPath;
   private boolean moveOut;
   private boolean removed;

   protected UnreferencedItemDescriptor() {
   }

   public UnreferencedItemDescriptor(String uri, String moveToPath, boolean moveOut, boolean removed) {
      this.uri = uri;
      this.moveToPath = moveToPath;
      this.moveOut = moveOut;
      this.removed = removed;
   }

   public String getUri() {
      return uri;
   }

   public String getMoveToPath() {
      return moveToPath;
   }

   public boolean isMoveOut() {
      return moveOut;
   }

   public boolean isRemoved() {
      return removed;
   }
}
