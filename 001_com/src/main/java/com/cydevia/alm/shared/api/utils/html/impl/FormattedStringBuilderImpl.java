/*
 * Collects output in a StringBuilder and indents it by nesting level. plusLevel and minusLevel
 * move the level, beforeAppend writes two spaces per level once at the start of each line, and
 * newLine adds a line feed only when the output does not already end a line. Inside code or pre
 * content both indentation and newLine are suppressed, so the text keeps its own layout. Carriage
 * returns are removed from appended strings.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattedStringBuilderImpl implements FormattedStringBuilder {

   private static final String NEW_LINE = "\n";
   private static final String RETURN = "\r";
   private final String INDENT = "  ";
   
   @NotNull
   private final StringBuilder sb;
   /**
    * Starts at -1, so the first plusLevel gives 0 and no indent, while level 2 writes four spaces.
    */
   private int level = -1;
   /**
    * Starts true so that the first append counts as a line start.
    */
   private boolean lastNL = true;
   /**
    * Keeps a line from being indented twice when several appends follow one line start.
    */
   private boolean lastIndented = false;

   private boolean insideCodeOrPre;

   public FormattedStringBuilderImpl() {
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
   public FormattedStringBuilderImpl newLine() {
      if(!insideCodeOrPre) {
         if(!lastNL) {
            lastNL = true;
            lastIndented = false;
            sb.append(NEW_LINE);
         }
      }      
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderImpl plusLevel() {
      level++;
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderImpl minusLevel() {
      // A level below -1 means more minusLevel than plusLevel calls, so it fails at once.
      level--;
      if(level < -1) {
         throw new IllegalStateException("Level is < -1");
      }
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderImpl append(@Nullable String s) {
      if(s != null) {
         s = s.replace(RETURN,"");
         // Leading whitespace at a line start is trimmed only from level 1 up and outside code or
         // pre, so the added indent replaces it; null passes through and is appended as the text "null".
         if(level > 0 && !insideCodeOrPre) {
            if(lastNL && s != null) {
               s = StringUtils.trimStart(s);
            }
         }
      }
      beforeAppend();
      sb.append(s);
      lastNL = s != null && s.endsWith(NEW_LINE);
      if(lastNL) {
         lastIndented = false;
      }
      return this;
   }
   
   @Override
   @NotNull
   public FormattedStringBuilderImpl append(char c) {
      // A char, even a line feed, is never recorded as a line end, so a following newLine still
      // adds another line feed.
      beforeAppend();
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
   
   private void beforeAppend() {
      if (!insideCodeOrPre) {
         if (lastNL && !lastIndented) {
            for (int i = 0; i < level; i++) {
               sb.append(INDENT);
            }
            lastIndented = true;
         }
      }
      lastNL = false;
   }
   
}
