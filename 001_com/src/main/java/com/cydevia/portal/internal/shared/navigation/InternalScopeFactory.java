/*
 * Picks the scope for a project and an optional document path. For example, "Specs/Req" gives a
 * DSPathScope on "modules/Specs/Req" with both folder flags false, and null gives a plain
 * ProjectScope.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InternalScopeFactory
{
   public static @NotNull IScope byProjectIdAndDocumentPath(@NotNull String projectId, @Nullable String documentPath) {
      if (documentPath != null) {
         String dsPath = "modules/" + documentPath;
         return new DSPathScope(projectId, dsPath, false, false);
      } else {
         return new ProjectScope(projectId);
      }
   }
}
