/*
 * Gathers the attributes of one tag and writes them later as name="value" pairs. Ordinary
 * attributes go into an insertion-ordered map and bare flag names into an ordered set. Child
 * builders whose output forms a whole attribute value, such as an onclick method call, go into a
 * second map. Each adder first calls parent.checkFinished(), and the target escapes or URL-encodes
 * values when they are added, not when they are written. append emits valued attributes first,
 * then flags, then child-built values, each group in the order it was set.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlAttributesBuilderImpl implements HtmlAttributesBuilder, HtmlPartBuilder {
   
   private final HtmlPartBuilderParent parent;
   private final HtmlBuilderTarget target;
   /**
    * Keys are the names as passed. A value may be null when a URL encoded to null, or when a class
    * or style call added only blank text; such entries are skipped on output.
    */
   private Map<String, String> values = new LinkedHashMap<String, String>();
   private Set<String> booleanValues = new LinkedHashSet<String>();
   private final Map<String, HtmlPartBuilder> childBuilders = new LinkedHashMap<String, HtmlPartBuilder>();

   public HtmlAttributesBuilderImpl(HtmlPartBuilderParent parent, HtmlBuilderTarget target) {
      ObjectUtils.validateNotNull(target, "target");
      ObjectUtils.validateNotNull(parent, "parent");
      this.parent = parent;
      this.target = target;
   }

   /**
    * Style and class calls merge with earlier values instead of failing. Any other name set twice
    * throws, even when the first value was null, because only the presence of the key is checked.
    * Example: className("a") then className("b") stores "a b".
    */
   private HtmlAttributesBuilder addAttribute(String attributeName, String escapedValue) {
      parent.checkFinished();
      if ("style".equalsIgnoreCase(attributeName)) {
         escapedValue = appendStyle(attributeName, escapedValue);
      } else if("class".equalsIgnoreCase(attributeName)) {
         escapedValue = appendAttribute(attributeName, escapedValue, ' ');
      } else if (values.containsKey(attributeName)) {
         throw new IllegalStateException("Value of attribute: " + attributeName + " was already set.");
      }
      values.put(attributeName, escapedValue);
      return this;
   }

   private String appendStyle(String attributeName, String escapedValue) {
      return appendAttribute(attributeName, escapedValue, ';');
   }

   /**
    * Joins a new value onto the stored one with the separator, adding the separator only if the
    * stored value does not already end with it. When the new value is blank, the stored value is
    * kept. Example: "color:red" then "margin:0" gives "color:red;margin:0", and "color:red;" then
    * "margin:0" gives the same result.
    */
   @NotNull
   private String appendAttribute(@NotNull String attributeName, @NotNull String escapedValue, char separator) {
      String currentValue = values.get(attributeName);
      if (StringUtils.isEmptyTrimmed(escapedValue)) {
         return currentValue;
      }
      if (currentValue == null) {
         currentValue = "";
      } else if (!currentValue.endsWith(Character.toString(separator))) {
         currentValue += separator;
      }
      return currentValue + escapedValue;
   }
   
   /**
    * Child builders are kept apart from plain values, so this duplicate check covers only earlier
    * child builders for the same name.
    */
   @NotNull
   private HtmlAttributesBuilder addChildBuilder(@NotNull String attributeName, @NotNull HtmlPartBuilder childBuilder) {
      parent.checkFinished();
      if (childBuilders.containsKey(attributeName)) {
         throw new IllegalStateException("Child builder for attribute: " + attributeName + " was already set.");
      }
      childBuilders.put(attributeName, childBuilder);
      return this;
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder id(@Nullable String value) {
      return addAttribute("id", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder className(@Nullable String value) {
      return addAttribute("class", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder style(@Nullable String value) {
      return addAttribute("style", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder href(@Nullable PortalLink portalLink) {
      return addAttribute("href", target.toEncodedUrl(portalLink));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder href(@Nullable HtmlLink htmlLink) {
      return addAttribute("href", target.toEncodedUrl(htmlLink));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder src(@Nullable HtmlLink htmlLink) {
      return addAttribute("src", target.toEncodedUrl(htmlLink));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder target(@Nullable String value) {
      return addAttribute("target", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder name(@Nullable String value) {
      return addAttribute("name", target.escapeForAttribute(value));
   }

   /**
    * The script text is stored unescaped, so the caller must supply text that already fits inside
    * a double-quoted attribute.
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder onClick(@Nullable String value) {
      return addAttribute("onclick", value);
   }

   /**
    * The returned builder shares this tag's parent and target. Its content is read only when
    * append writes the attribute, so it can still be filled after this call.
    */
   @Override
   @NotNull
   public JsMethodInvocationBuilder onClickMethod() {
      JsMethodInvocationBuilderImpl jsMethodInvocationBuilder = new JsMethodInvocationBuilderImpl(parent, target);
      addChildBuilder("onclick", jsMethodInvocationBuilder);
      return jsMethodInvocationBuilder;
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder title(@Nullable String value) {
      return addAttribute("title", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder border(@Nullable String value) {
      return addAttribute("border", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder width(@Nullable String value) {
      return addAttribute("width", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder height(@Nullable String value) {
      return addAttribute("height", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder cellpadding(@Nullable String value) {
      return addAttribute("cellpadding", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder cellspacing(@Nullable String value) {
      return addAttribute("cellspacing", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder rowspan(@Nullable String value) {
      return addAttribute("rowspan", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder colspan(@Nullable String value) {
      return addAttribute("colspan", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder align(@Nullable String value) {
      return addAttribute("align", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder charset(@Nullable String value) {
      return addAttribute("charset", target.escapeForAttribute(value));
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder type(@Nullable String value) {
      return addAttribute("type", target.escapeForAttribute(value));
   }

   /**
    * Sets type and charset together; a second call throws because type is already set.
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder javascript() {
      return type("text/javascript").charset("UTF-8");
   }

   /**
    * onmousedown can be set only once, so a second call throws; the control-select part tolerates
    * repeats.
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder dleEventCanceling() {
      addAttribute("onmousedown", "return false;");
      dleControlSelectCanceling();
      return this;
   }
   
   /**
    * Adds oncontrolselect only when the parent's context reports an IE browser type. An existing
    * "return false;" value is left alone, so repeated calls do not hit the duplicate check in
    * addAttribute.
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder dleControlSelectCanceling() {
      if (parent != null && parent.context().browserType().isIE()) {
         String attributeValue = values.get("oncontrolselect");
         if (attributeValue == null || !attributeValue.equals("return false;")) {
            addAttribute("oncontrolselect", "return false;");
         }
      }
      return this;
   }
   
   @Override
   @NotNull
   public HtmlAttributesBuilder contentNotEditable() {
      return addAttribute("contentEditable", "false");
   }

   /**
    * href and src values are stored as given, without encoding or escaping, so they must already
    * be encoded. Every other name is escaped, and style or class still merge.
    */
   @NotNull
   @Override
   public HtmlAttributesBuilder byName(@NotNull String attributeName, @Nullable String value) {
      return !("href".equalsIgnoreCase(attributeName) || "src".equalsIgnoreCase(attributeName))
          ? addAttribute(attributeName, target.escapeForAttribute(value))
          : addAttribute(attributeName, value);
   }

   /**
    * A negative index means none and adds nothing; 5 becomes last_known_index="5".
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder lastKnownIndex(int last_known_index) {
      if (last_known_index < 0) {
          return this;
      }
      return addAttribute("last_known_index", last_known_index + "");
  }

   @Override
   public void append(@NotNull FormattedStringBuilder result) {
      if (values.isEmpty() && childBuilders.isEmpty()) {
         // prevent adding extra ' ' character if there are no attributes
         return;
      }

      // The target's default is added only when href has a value and no target key exists, so any
      // earlier target call, even one left empty, suppresses it. The default is put into values,
      // so it stays set after this call.
      String defaultHrefTarget = target.defaultHrefTarget();
      if (values.get("href") != null && !values.containsKey("target") && defaultHrefTarget != null) {
         values.put("target", defaultHrefTarget);
      }
      for (Map.Entry<String, String> entry : values.entrySet()) {
         String value = entry.getValue();
         if (value != null && !value.isEmpty()) {
            result   .append(' ')
                     .append(entry.getKey())
                     .append("=\"")
                     .append(value)
                     .append('"');
         }
      }
      // Flags are written as bare names, and the set makes a repeated readOnly() appear only once.
      for (String value : booleanValues) {
         result.append(' ')
               .append(value);
      }
      // The child writes its content straight into result between the quotes, so its output must
      // fit inside an attribute value.
      for (Map.Entry<String, HtmlPartBuilder> entry : childBuilders.entrySet()) {
         result   .append(' ')
                  .append(entry.getKey())
                  .append("=\"");
         entry.getValue().append(result);
         result   .append('"');
      }
   }

   /**
    * As with lastKnownIndex, a negative start is ignored; 3 gives start="3".
    */
   @Override
   @NotNull
   public HtmlAttributesBuilder start(int start) {
      if (start < 0) {
         return this;
      }
      return addAttribute("start", start + "");
   }
   
   @Override
   @NotNull
   public HtmlAttributesBuilder readOnly() {
      return booleanAttribute("readonly");
   }

   @Override
   @NotNull
   public HtmlAttributesBuilder booleanAttribute(@NotNull String attributeName) {
      parent.checkFinished();
      booleanValues.add(attributeName);
      return this;
   }

}
