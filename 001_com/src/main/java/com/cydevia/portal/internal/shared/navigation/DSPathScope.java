/*
 * A project scope narrowed to one path inside the project, with two flags, returned by isDSFolder
 * and isSourceCodeFolder, that describe the kind of folder. Identity rests only on the project id
 * and the stored path, so two scopes that differ only in these flags are equal.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.reina.web.shared.JSSharedUtil;

public class DSPathScope extends ProjectScope
{
   protected boolean isDSFolder;
   protected boolean isSourceCodeFolder;
   protected String dsPath;
   
   public DSPathScope()
   {
      super();
   }
   
   public DSPathScope(String projectId, String dsPath, boolean isDSFolder, boolean isSourceCodeFolder)
   {
      super(projectId);
      // The path is stored as JSSharedUtil.removeSlashes returns it, and equals compares that
      // stored form.
      this.dsPath = JSSharedUtil.removeSlashes(dsPath);
      this.isDSFolder = isDSFolder;
      this.isSourceCodeFolder = isSourceCodeFolder;
      idDSPathScope = true;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof DSPathScope)
      {
         DSPathScope other = (DSPathScope)obj;
         if (JSSharedUtil.areEqual(projectId, other.projectId)
               && JSSharedUtil.areEqual(dsPath, other.dsPath))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   @Override
   public String getDSPath()
   {
      return dsPath;
   }
   
   @Override
   public String toString()
   {
      return "DSPathScope " + projectId + " " + dsPath; 
   }
   
   @Override
   public boolean isDSFolder()
   {
      return isDSFolder;
   }
   
   @Override
   public boolean isSourceCodeFolder()
   {
      return isSourceCodeFolder;
   }
}
