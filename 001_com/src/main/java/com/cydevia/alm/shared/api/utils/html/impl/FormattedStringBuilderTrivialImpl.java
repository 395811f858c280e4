/*
 * Implements the same contract with no formatting. Level and newLine calls do nothing, strings are
 * concatenated with carriage returns removed, and the code-or-pre flag is only stored and reported
 * back, never changing output.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattedStringBuilderTrivialImpl implements FormattedStringBuilder {

   private static final String RETURN = "\r";
   
   @NotNull
   private final StringBuilder sb;

   private boolean insideCodeOrPre;
   
   public FormattedStringBuilderTrivialImpl() {
      sb = new StringBuilder();
   }

   @Override
   public String toString() {
      return sb.toString();
   }

   @Override
   public void setInsideCodeOrPre(boolean insideCodeOrPre) {
      this.insideCodeOrPre = insideCodeOrPre;
   }
   
   @Override
   public boolean isInsideCodeOrPre() {
      return this.insideCodeOrPre;
   }

   @Override
   @NotNull
   public FormattedStringBuilderTrivialImpl newLine() {
      // No line feed is written, so the result keeps only the line breaks the appended text itself
      // contains.
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderTrivialImpl plusLevel() {
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderTrivialImpl minusLevel() {
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderTrivialImpl append(@Nullable String s) {
      if(s != null) {
         s = s.replace(RETURN,"");
      }
      // A null string is appended by StringBuilder as the text null.
      sb.append(s);
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderTrivialImpl append(char c) {
      // Chars bypass the carriage-return removal.
      sb.append(c);
      return this;
   }
   
   @Override
   public boolean isEmpty() {
      if(sb.length() == 0) {
         return true;
      }
      return false;
   }
   
}
