/*
 * Contract for a chainable text builder that tracks indent levels, line breaks and whether output
 * lies inside code or pre content; the implementations range from full indentation to plain
 * concatenation.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FormattedStringBuilder {
   
   public void setInsideCodeOrPre(boolean insideCodeOrPre);

   public boolean isInsideCodeOrPre();
   
   @NotNull
   FormattedStringBuilder newLine();
   
   @NotNull
   FormattedStringBuilder plusLevel();
   
   @NotNull
   FormattedStringBuilder minusLevel();
   
   @NotNull
   FormattedStringBuilder append(@Nullable String s);
   
   @NotNull
   FormattedStringBuilder append(char c);
      
   boolean isEmpty();
   
}
