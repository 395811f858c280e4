/*
 * Holds a keyed set of field values for a UI object, plus per-field labels, tooltips, messages,
 * editor kinds, allowed values and access flags. Raw values such as String, Boolean, Date,
 * Integer, Long or List are wrapped into IJSUIValue wrappers by wrapValue when stored and
 * unwrapped by getValue when read. All per-field maps and sets start as null and are created on
 * first write, so every reader treats null as empty. Subclasses supply cloning, the prototype name
 * and the three-argument render, and reuse copyValuesTo and copyFieldPropertiesTo to carry state
 * into another object. Static helpers build and take apart object URIs of the form
 * ".../default/<project>${<prototype>}<id>%<revision>".
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.shared.forms.condition.Condition;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSUIObject implements IJSUIObject
{
   @NotNull
   public static final String CONFLICT_PREFIX = "*Conflicting*";
   
   /**
    * Base wrapper holding a plain value as an IJSUIValue; rendering methods do nothing.
    */
   public static abstract class Wrapper implements IJSUIValue
   {
      @Override
      public String getIconUrl()
      {
         return null;
      }

      @Override
      public String getLabel()
      {
         return null;
      }

      @Override
      public String getTooltip()
      {
         return null;
      }
      
      @Override
      public void render(IHTMLBuilder builder, boolean withLinks, boolean target)
      {
      }

      @Override
      public void render(IHTMLBuilder builder, boolean withLinks, boolean targetBlank, int style)
      {
      }

      @Override
      public void renderShort(IHTMLBuilder builder, boolean withLinks)
      {
      }

      @Override
      public void renderTableHeaderRow(IHTMLBuilder builder, List columns,
            boolean renderImages)
      {
      }

      @Override
      public void renderTableDataRow(IHTMLBuilder builder, List columns,
            boolean renderImages, boolean renderIcon)
      {
         
      }
      
      @Override
      public void renderTableStart(IHTMLBuilder builder)
      {
      }

      @Override
      public void renderTableEnd(IHTMLBuilder builder)
      {
      }
      
      /**
       * Returns the raw value that unwrapValue hands back to callers of JSUIObject.getValue.
       */
      public abstract Object getValue();
      
      @Override
      public void ensureTableDebugId(@NotNull String debugId) 
      {
      }

      public boolean equals(Object obj)
      {
         if(this == obj)
            return true;
         // Comparing class names rather than using instanceof keeps subclasses apart: a wrapper
         // and a subclass of it holding the same value are unequal.
         if(obj == null || !getClass().getName().equals(obj.getClass().getName()))
            return false;
         Wrapper other = (Wrapper) obj;

         return JSSharedUtil.areEqual(getValue(), other.getValue());
      }

      public int hashCode()
      {
         // A wrapper with a null value, as left by the no-argument constructors, falls back to the
         // identity hash, so such instances hash differently from each other.
         return getValue() != null ? getValue().hashCode() : super.hashCode();
      }
   }

   public static class BooleanWrapper extends Wrapper
   {
      public BooleanWrapper()
      {
      }

      public BooleanWrapper(Boolean value)
      {
         this.value = value;
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      /**
       * Public and mutable; a wrapper instance may be shared between objects after copyValuesTo,
       * so assigning here is seen by every object holding it.
       */
      public Boolean value;
   }

   public static class StringWrapper extends Wrapper
   {
      public StringWrapper()
      {
      }

      public StringWrapper(String value)
      {
         this.value = value;
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public String value;
   }

   public static class DateWrapper extends Wrapper
   {
      public DateWrapper()
      {
      }

      public DateWrapper(Date value)
      {
         this.value = value;
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public Date value;
   }

   public static class IntegerWrapper extends Wrapper
   {
      public IntegerWrapper()
      {
      }

      public IntegerWrapper(Integer value)
      {
         this.value = value;
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public Integer value;
   }

   public static class LongWrapper extends Wrapper
   {
      public LongWrapper()
      {
      }

      public LongWrapper(Long value)
      {
         this.value = value;
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public Long value;
   }

   public static class ArrayListWrapper extends Wrapper
   {
      public ArrayListWrapper()
      {
      }

      public ArrayListWrapper(List<IJSUIValue> value)
      {
         // Copies the incoming list, so later changes to the caller's list are not seen by the
         // wrapper; null stays null.
         this.value = value == null ? null : new ArrayList<IJSUIValue>(value);
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public ArrayList<IJSUIValue> value;
   }

   public static class ArrayListStringWrapper extends Wrapper
   {
      public ArrayListStringWrapper()
      {
      }

      public ArrayListStringWrapper(List<String> value)
      {
         // Copies the incoming list into a new ArrayList, as ArrayListWrapper does; null stays
         // null.
         this.value = value == null ? null : new ArrayList<String>(value);
      }

      @Override
      public Object getValue()
      {
         return value;
      }

      public ArrayList<String> value;
   }

   public JSUIObject()
   {
   }

   /**
    * A null map leaves values null, so getValue returns null for every id until setValue is
    * called. Each entry goes through setValue, so an entry of unsupported type aborts construction
    * with a RuntimeException naming its key.
    */
   public JSUIObject(String uri, Map<String, Object> values)
   {
      this.uri = uri;

      if(values != null)
      {
         this.values = new LinkedHashMap<String, IJSUIValue>();
         for(Map.Entry<String, Object> entry : values.entrySet())
            setValue(entry.getKey(), entry.getValue());
      }
   }
   
   /**
    * Copies one field's value, label, tooltip, message, incompatibility entry, editor kind and
    * allowed values, then the access flags. The flags are only ever added on the target: if this
    * object is readable for id, a cannot-read mark already on the target stays. A null message is
    * skipped by setFieldMessage, so the target's existing message then survives too.
    */
   public void copyFieldPropertiesTo(IJSUIObject to, String id)
   {
      to.setValue(id, getValue(id));
      to.setLabel(id, getLabel(id));
      to.setTooltip(id, getTooltip(id));
      to.setFieldMessage(id, getFieldMessage(id));
      
      Map<String, String> icf = getIncompatibleCustomFields();
      // The incompatibility map becomes null once emptied, so it is checked before lookup; a
      // missing id yields null, which removes any target entry.
      if (icf != null)
         to.setIncompatibleCustomField(id, icf.get(id));
      
      to.setEditorEnum(id, getEditorEnum(id));
      to.setAllowedValues(id, getAllowedValues(id));
      
      if (isReadOnly(id))
         to.setReadOnly(id);
      if (!canRead(id))
         to.setCannotRead(id);
      if (!canAdd(id))
         to.setCannotAdd(id);
      if (!canRemove(id))
         to.setCannotRemove(id);
      
      if(isRequired(id))
         to.setRequired(id);
      
      if(isCustom(id))
         to.setCustom(id);
   }
   
   @Override
   public void setUri(String uri)
   {
      this.uri = uri;
   }

   @Override
   public String getUri()
   {
      return uri;
   }

   @Override
   public boolean cannotRead()
   {
      return cannotRead;
   }

   @Override
   public void setCannotRead()
   {
      cannotRead = true;
   }

   @Override
   public boolean cannotModify()
   {
      return cannotModify;
   }
   
   /**
    * Deletion is blocked exactly when a cannot-remove message has been set; the message text
    * itself is not inspected, so even an empty string blocks.
    */
   @Override
   public boolean cannotDelete()
   {
      if (getCannotRemoveMsg() != null) {
         return true;
      }
      return false;
   }

   @Override
   public void setCannotModify()
   {
      cannotModify = true;
   }

   /**
    * Clears only the flag; a reason stored by setCannotModify(String) is kept and still returned
    * by getCannotModifyReason.
    */
   public void resetCannotModify()
   {
      cannotModify = false;
   }
   
   @Override
   public void setCannotModify(String reason)
   {
      cannotModify = true;
      cannotModifyReason = reason;
   }

   @Override
   public String getCannotModifyReason()
   {
      return cannotModifyReason;
   }

   /**
    * Stores the wrapped form of value, so a stored Integer 5 comes back from getValue as Integer 5
    * while the map holds an IntegerWrapper. A null value is stored as a null entry, which keeps
    * the id in getFieldIds.
    */
   @Override
   public void setValue(String id, Object value)
   {
      initValues();
      try
      {
         values.put(id, wrapValue(value));
      }
      catch (Exception ex)
      {
         // Rethrows the wrapping failure with the key added, so the failing field can be
         // identified.
         throw new RuntimeException("Failed to wrap value set for key: " + id, ex);
      }
   }

   /**
    * Null maps to null and an IJSUIValue passes through unchanged, so the same instance ends up in
    * the map. Other types are matched in order: Boolean, String, Date, Integer, Long, then List;
    * anything else, such as a Double, throws.
    */
   public static IJSUIValue wrapValue(Object value)
   {
      if (value == null)
         return null;
      if(value instanceof IJSUIValue)
         return (IJSUIValue) value;

      if(value instanceof Boolean)
         return new BooleanWrapper((Boolean) value);
      if(value instanceof String)
         return new StringWrapper((String) value);
      if(value instanceof Date)
         return new DateWrapper((Date) value);
      if(value instanceof Integer)
         return new IntegerWrapper((Integer) value);
      if(value instanceof Long)
         return new LongWrapper((Long) value);
      // A list whose non-null elements are Strings becomes an ArrayListStringWrapper; an empty
      // list or one holding only nulls or IJSUIValues becomes an ArrayListWrapper. An IJSUIValue
      // met after a String throws the mixed-classes error, and any other element type throws at
      // once. Example: ["a", null, "b"] gives a string-list wrapper.
      if(value instanceof List)
      {
         List list = (List) value;
         boolean isString = false;
         if (!list.isEmpty())
            for(Object o : list)
            {
               if (o != null)
               {
                  if(o instanceof String)
                     isString = true;
                  else if (!(o instanceof IJSUIValue))
                     throw new RuntimeException("List of values of unsupported type: " + o.getClass().getName());
                  else if (isString)
                     throw new RuntimeException("List of values of mixed classes (String, IJSUIValue)");
               }
            }
         return isString ? new ArrayListStringWrapper((List<String>) value) : new ArrayListWrapper((List<IJSUIValue>) value);
      }  
      throw new RuntimeException("Value of unsupported type: " + value.getClass().getName());
   }
   
   /**
    * Wrappers yield their raw value; any other IJSUIValue, and null, is returned as is.
    */
   public static Object unwrapValue(IJSUIValue value)
   {
      if (value instanceof Wrapper)
      {
         return ((Wrapper)value).getValue();
      }
      else
      {
         return value;
      }
   }
   
   /**
    * Lazily creates the value map in insertion order, so getFieldIds lists fields in the order
    * they were first set.
    */
   private void initValues()
   {
      if(values == null)
         values = new LinkedHashMap<String, IJSUIValue>();
   }

   @Override
   public Object getValue(String id)
   {
      // A missing id and an id stored with null both return null, so this cannot tell the two
      // apart; getFieldIds can.
      return values == null ? null : unwrapValue(values.get(id));
   }
   
   @Override
   public Object removeValue(String id)
   {
      // Reads before removing so the unwrapped old value can be returned; null if the map or the
      // id is absent.
      Object value = getValue(id);
      if (values != null) {
         values.remove(id);
      }
      
      return value;
   }
   
   @Override
   public String getLabel(String id)
   {
      // A label set explicitly wins; otherwise the label is looked up from the prototype name and
      // field id through JSSharedUtil, so getPrototypeName must be usable here.
      String label = labels != null ? labels.get(id) : null;
      if(label == null)
         label = JSSharedUtil.getFieldLabel(getPrototypeName(), id);
      return label;
   }

   @Override
   public String getTooltip(String id)
   {
      return tooltips != null ? tooltips.get(id) : null;
   }

   @Override
   public void setLabel(String id, String label)
   {
      if(labels == null)
         labels = new LinkedHashMap<String, String>();
      labels.put(id, label);
   }

   @Override
   public void setTooltip(String id, String tooltip)
   {
      if(tooltips == null)
         tooltips = new LinkedHashMap<String, String>();
      tooltips.put(id, tooltip);
   }

   /**
    * Without custom fields this returns the map's live key set, so removing from it removes
    * values. With custom fields it returns a new unordered HashSet joining stored ids and custom
    * ids, so a custom field with no value is still listed.
    */
   @Override
   public Set<String> getFieldIds()
   {
      initValues();
      if(customFields == null)
         return values.keySet();
      else
      {
         Set<String> ids = new HashSet<String>();
         ids.addAll(values.keySet());
         ids.addAll(customFields);
         return ids;
      }
   }

   @Override
   public Set getCustomFieldIds()
   {
      return customFields;
   }

   @Override
   public void setEditorEnum(String id, JSEditorEnum className)
   {
      if(editorEnums == null)
         editorEnums = new LinkedHashMap<String, JSEditorEnum>();
      editorEnums.put(id, className);

   }

   @Override
   public JSEditorEnum getEditorEnum(String id)
   {
      return editorEnums != null ? editorEnums.get(id) : null;
   }

   @Override
   public void setAllowedValues(String id, IAllowedValues allowedValues)
   {
      if(fieldsAllowedValues == null)
         fieldsAllowedValues = new LinkedHashMap<String, IAllowedValues>();
      fieldsAllowedValues.put(id, allowedValues);
   }

   @Override
   public IAllowedValues getAllowedValues(String id)
   {
      return fieldsAllowedValues != null ? fieldsAllowedValues.get(id) : null;
   }

   @Override
   public void setReadOnly(String id)
   {
      if(readOnlyFields == null)
         readOnlyFields = new LinkedHashSet<String>();
      readOnlyFields.add(id);
   }
   
   /**
    * A missing set means nothing is read-only, so there is nothing to remove.
    */
   @Override
   public void removeReadOnly(@NotNull String id)
   {
      if (readOnlyFields == null) {
         return;
      }
      if (readOnlyFields.contains(id)) {
         readOnlyFields.remove(id);
      }
   }

   @Override
   public boolean isReadOnly(String id)
   {
      if(readOnlyFields != null)
         return readOnlyFields.contains(id);
      else
         return false;
   }
   
   @Override
   public void setCalculated(String id)
   {
      if(calculatedFields == null)
         calculatedFields = new LinkedHashSet<String>();
      calculatedFields.add(id);
   }

   @Override
   public boolean isCalculated(String id)
   {
      if(calculatedFields != null)
         return calculatedFields.contains(id);
      else
         return false;
   }

   @Override
   public void setCannotRead(String id)
   {
      if(cannotReadFields == null)
         cannotReadFields = new LinkedHashSet<String>();
      cannotReadFields.add(id);
   }

   /**
    * Read access is granted unless the id was explicitly marked; a null set means every field is
    * readable. canAdd and canRemove follow the same rule.
    */
   @Override
   public boolean canRead(String id)
   {
      if(cannotReadFields != null)
         return !cannotReadFields.contains(id);
      else
         return true;
   }

   @Override
   public void setCannotAdd(String id)
   {
      if(cannotAddFields == null)
         cannotAddFields = new LinkedHashSet<String>();
      cannotAddFields.add(id);
   }

   @Override
   public boolean canAdd(String id)
   {
      if(cannotAddFields != null)
         return !cannotAddFields.contains(id);
      else
         return true;
   }

   @Override
   public void setCannotRemove(String id)
   {
      if(cannotRemoveFields == null)
         cannotRemoveFields = new LinkedHashSet<String>();
      cannotRemoveFields.add(id);
   }

   @Override
   public boolean canRemove(String id)
   {
      if(cannotRemoveFields != null)
         return !cannotRemoveFields.contains(id);
      else
         return true;
   }
   
   @Override
   public void setRequired(String id) {
      if (requiredFields == null) {
         requiredFields = new LinkedHashSet<String>();
      }
      requiredFields.add(id);
   }
   
   @Override
   public boolean isRequired(String id) {
      if (requiredFields != null) {
         return requiredFields.contains(id);
      } else {
         return false;
      }
   }
   
   /**
    * Marking a field custom also makes it appear in getFieldIds even if it has no value.
    */
   @Override
   public void setCustom(String id) {
      if (customFields == null) {
         customFields = new LinkedHashSet<String>();
      }
      customFields.add(id);
   }
   
   @Override
   public boolean isCustom(String id) {
      if (customFields != null) {
         return customFields.contains(id);
      } else {
         return false;
      }
   }

   /**
    * When neither object has values, equality is decided by URI alone, null matching null.
    * Otherwise URIs are not compared: the key sets must match, then each stored wrapper is
    * compared by JSSharedUtil.areEqual. Labels, flags and other per-field data play no part.
    */
   public boolean equals(Object obj)
   {
      if(!(obj instanceof JSUIObject))
         return false;

      JSUIObject other = (JSUIObject) obj;

      if(values == null && other.values == null)
         return uri != null ? uri.equals(other.uri) : other.uri == null;
      else
      {
         Set keySet = values != null ? values.keySet() : null;
         Set otherKeySet = (other != null && other.values != null) ? other.values.keySet() : null;

         if(!JSSharedUtil.areEqual(keySet, otherKeySet))
            return false;
         for(Iterator iter = keySet.iterator(); iter.hasNext();)
         {
            Object key = iter.next();
            if(!JSSharedUtil.areEqual(values.get(key), other.values.get(key)))
               return false;
         }
      }
      return true;
   }

   @Override
   public abstract Object myClone();

   /**
    * Copies URI, unresolvable state, values and all per-field maps and sets into result, merging
    * into collections result already has rather than replacing them. Values go through setValue,
    * so wrapper instances are shared between the two objects, not duplicated. Labels, tooltips,
    * constraints, field relations and the object-level cannot-read and cannot-modify flags are
    * left untouched on result.
    */
   public void copyValuesTo(JSUIObject result)
   {
      result.uri = uri;
      result.unresolvable = unresolvable;
      result.unresolvableLabel = unresolvableLabel;
      
      if(values != null)
      {
         if(result.values == null)
            result.values = new LinkedHashMap<String, IJSUIValue>();
         for(String key : values.keySet())
         {
            Object value = values.get(key);
            // Stored entries are IJSUIValue instances, so this list branch is taken only for an
            // IJSUIValue that is itself a List; it then gets a fresh list, which setValue rewraps.
            if(value instanceof List)
            {
               List list = (List) value;
               List newList = new ArrayList();
               newList.addAll(list);
               result.setValue(key, newList);
            }
            else
               result.setValue(key, value);
         }
      }
      if (fieldMessages != null)
      {
         if (result.fieldMessages == null)
            result.fieldMessages = new LinkedHashMap<String, String>();
         result.fieldMessages.putAll(fieldMessages);
      }
      if (incompatibleCustomFields != null) {
         if (result.incompatibleCustomFields == null) {
            result.incompatibleCustomFields = new LinkedHashMap<String, String>();
         }
         result.incompatibleCustomFields.putAll(incompatibleCustomFields);
      }
      if (editorEnums != null)
      {
         if (result.editorEnums == null)
            result.editorEnums = new LinkedHashMap<String, JSEditorEnum>();
         result.editorEnums.putAll(editorEnums);
      }
      if (fieldsAllowedValues != null)
      {
         if (result.fieldsAllowedValues == null)
            result.fieldsAllowedValues = new LinkedHashMap<String, IAllowedValues>();
         result.fieldsAllowedValues.putAll(fieldsAllowedValues);
      }
      if (readOnlyFields != null)
      {
         if (result.readOnlyFields == null)
            result.readOnlyFields = new LinkedHashSet<String>();
         result.readOnlyFields.addAll(readOnlyFields);
      }
      if (cannotReadFields != null)
      {
         if (result.cannotReadFields == null)
            result.cannotReadFields = new LinkedHashSet<String>();
         result.cannotReadFields.addAll(cannotReadFields);
      }
      if (cannotAddFields != null)
      {
         if (result.cannotAddFields == null)
            result.cannotAddFields = new LinkedHashSet<String>();
         result.cannotAddFields.addAll(cannotAddFields);
      }
      if (cannotRemoveFields != null)
      {
         if (result.cannotRemoveFields == null)
            result.cannotRemoveFields = new LinkedHashSet<String>();
         result.cannotRemoveFields.addAll(cannotRemoveFields);
      }
      if (calculatedFields != null)
      {
         if (result.calculatedFields == null)
            result.calculatedFields = new LinkedHashSet<String>();
         result.calculatedFields.addAll(calculatedFields);
      }
      if (requiredFields != null) {
         if (result.requiredFields == null)
            result.requiredFields = new LinkedHashSet<String>();
         result.requiredFields.addAll(requiredFields);
      }
      if (customFields != null) {
         if (result.customFields == null)
            result.customFields = new LinkedHashSet<String>();
         result.customFields.addAll(customFields);
      }

   }

   /**
    * Each column entry must be a field id String; the cast fails otherwise. The header text comes
    * from getLabel, so unlabelled fields fall back to the prototype-derived label.
    */
   public void renderTableHeaderRow(IHTMLBuilder builder, List columns,
         boolean wrap)
   {
      builder.appendElementStart("tr", null, null, null);
      String style = wrap ? Styles.TABLE_HEADER_WRAP_STYLE
            : Styles.TABLE_HEADER_STYLE;
      for(Iterator iter = columns.iterator(); iter.hasNext();)
      {
         String field = (String) iter.next();
         builder.appendElementStart("th", null, style,
               null);
         builder.appendText(getLabel(field));
         builder.appendElementEnd("th");
      }
      builder.appendElementEnd("tr");
   }

   /**
    * An object that cannot be read renders one cell carrying the localized cannot-view text
    * instead of its field values. The local flag holds the object-level read restriction, not the
    * per-field add rule.
    */
   public void renderTableDataRow(IHTMLBuilder builder, List columns,
         boolean withLinks, boolean wrap)
   {
      builder.appendElementStart("tr", null, null, null);
      boolean cannotAdd = cannotRead();
      if(!cannotAdd)
      {
         String style = wrap ? Styles.TABLE_CELL_WRAP_STYLE : Styles.TABLE_CELL_STYLE;
         for(Iterator iter = columns.iterator(); iter.hasNext();)
         {
            String field = (String) iter.next();
            builder.appendElementStart("td", null,
                  style, null);
            renderField(builder, field);
            builder.appendElementEnd("td");
         }
      }
      else
      {
         // Passes the column count as text, e.g. "4" for four columns, so the single message cell
         // takes the place of all the row's cells.
         builder.appendCellStart(String.valueOf(columns.size()), "1", null, null, null, Styles.TABLE_CELL_STYLE);
         builder.appendText(Localization.getString("security.cannotview"));
         builder.appendElementEnd("td");
      }
      builder.appendElementEnd("tr");
   }

   public void ensureTableDebugId(@NotNull String debugId)
   {
      this.debugId = debugId;
   }

   /**
    * Renders the unwrapped value through the shared renderer factory; subclasses override this to
    * render particular fields differently.
    */
   protected void renderField(IHTMLBuilder builder, String field)
   {
      JSRendererFactory.getInstance().render(builder, getValue(field), false,
            true);
   }

   @Override
   public String toString()
   {
      return getLabel();
   }


   /**
    * Picks the first non-empty of label, id and unresolvableLabel; only when all are null or empty
    * does it return the localized error text, formatted with simpleName. Example: label "" and id
    * "WI-5" gives "WI-5".
    */
   protected String getLabel(String label, String id, String simpleName)
   {
      if(label != null && label.length() > 0)
         return label;
      else if (id != null && id.length() > 0)
         return id;
      else if(unresolvableLabel != null && unresolvableLabel.length() > 0 )
         return unresolvableLabel;
      else
         return Localization.getString("form.workitem.label.errorWithoutLabel", simpleName);

   }

   /**
    * Label in case that object is not accessible (unresolvable object)
    */
   public String getUnresolvableLabel()
   {
      return unresolvableLabel;
   }

   /**
    * Label in case that object is not accessible (unresolvable object)
    */
   public void setUnresolvableLabel(String unresolvableLabel)
   {
      this.unresolvableLabel = unresolvableLabel;
   }

   public boolean isUnresolvable()
   {
      return unresolvable;
   }

   public void setUnresolvable(boolean unnresolvable)
   {
      this.unresolvable = unnresolvable;
   }

   /**
    * Returns an inline CSS fragment that callers can append to a style attribute; empty when the
    * object resolved.
    */
   protected String getStyleForUnresolvable()
   {
      if(isUnresolvable())
         return "font-style:italic;";
      else
         return "";
   }
   
   /**
    * Copies the URI and only the non-null values of the fields chosen by getFieldIdsForRendering,
    * so result receives no labels, flags or null entries.
    */
   protected void copyForRendering(IJSUIObject result)
   {
      result.setUri(getUri());
      List fieldIds = getFieldIdsForRendering();
      for(Iterator iter = fieldIds.iterator(); iter.hasNext();)
      {
         String fieldId = (String) iter.next();
         Object value = getValue(fieldId);
         if(value != null)
            result.setValue(fieldId, value);
      }
   }

   /**
    * Full object URI; the static helpers below parse this format for id, project, prototype and
    * revision.
    */
   protected String uri;

   /**
    * Field id to wrapped value, in insertion order; null until the first setValue, initValues or
    * constructor map.
    */
   protected LinkedHashMap<String, IJSUIValue> values;
   protected LinkedHashMap<String, String> labels;
   protected LinkedHashMap<String, String> tooltips;
   protected LinkedHashMap<String, String> fieldMessages;
   protected LinkedHashMap<String, String> incompatibleCustomFields;
   protected LinkedHashMap<String, JSEditorEnum> editorEnums;
   protected LinkedHashMap<String, IAllowedValues> fieldsAllowedValues;
   protected LinkedHashSet<String> readOnlyFields;
   protected LinkedHashSet<String> calculatedFields;
   protected LinkedHashSet<String> cannotReadFields;
   protected LinkedHashSet<String> cannotAddFields;
   protected LinkedHashSet<String> cannotRemoveFields;
   protected LinkedHashSet<String> requiredFields;
   protected LinkedHashSet<String> customFields;

   protected boolean cannotRead;
   protected boolean cannotModify;
   protected String cannotModifyReason;
   protected boolean unresolvable;
   protected String unresolvableLabel;
   /**
    * Null until the first addConstraint; getConstraints returns null rather than an empty list
    * before then.
    */
   protected ArrayList<Condition> constraints;
   /**
    * Non-null exactly when cannotDelete reports true.
    */
   protected String cannotRemoveMsg;

   /**
    * Created lazily by getFieldRelations or addFieldRelation, so getFieldRelations never returns
    * null.
    */
   private JSFieldRelations enumerationMappings;

   /** Flag that determine if the type of editing is bulk editing from different projects */
   public boolean isBulkEditFromDifferentProjects;
   private boolean concurrentChange = false;
   private boolean forcedSave = false;
   private String dataRevision;
   @Nullable
   protected String debugId;

   @Override
   public void addConstraint(Condition condition)
   {
      if(constraints == null)
         constraints = new ArrayList<Condition>();

      constraints.add(condition);
   }

   @Override
   public List getConstraints()
   {
      return constraints;
   }

   @Override
   public String getCannotRemoveMsg()
   {
      return cannotRemoveMsg;
   }

   @Override
   public void setCannotRemoveMsg(String msg)
   {
      cannotRemoveMsg = msg;
   }

   /**
    * Drops the value and the field's entries in labels, tooltips, editor kinds, allowed values and
    * the access, required and custom sets; field messages, incompatibility entries and the
    * calculated set keep theirs.
    */
   @Override
   public void removeCustomField(String id)
   {
      removeValue(id);

      if(labels != null)
         labels.remove(id);
      if(tooltips != null)
         tooltips.remove(id);
      if(editorEnums != null)
         editorEnums.remove(id);
      if(fieldsAllowedValues != null)
         fieldsAllowedValues.remove(id);

      removeFromSet(readOnlyFields, id);
      removeFromSet(cannotReadFields, id);
      removeFromSet(cannotAddFields, id);
      removeFromSet(cannotRemoveFields, id);
      removeFromSet(requiredFields, id);
      removeFromSet(customFields, id);
   }

   private void removeFromSet(Set set, String id)
   {
      if(set != null)
         set.remove(id);
   }
   
   /**
    * Delegates to the subclass's three-argument render with the third argument fixed to true.
    */
   @Override
   public void renderShort(IHTMLBuilder builder, boolean renderImages)
   {
      render(builder, renderImages, true);
   }

   /**
    * A null message is ignored rather than clearing an existing one, so messages can only be added
    * or replaced here.
    */
   @Override
   public void setFieldMessage(String id, String message)
   {
      if(message == null) {
         return;
      }
      if(fieldMessages == null) {
         fieldMessages = new LinkedHashMap<String, String>();
      }
      
      fieldMessages.put(id, message);
   }

   @Override
   public String getFieldMessage(String id)
   {
      return fieldMessages != null ? fieldMessages.get(id) : null;
   }
   
   public Map getFieldMessages() {
      return fieldMessages;
   }
   
   public Map<String, String> getIncompatibleCustomFields()
   {
      return incompatibleCustomFields;
   }
   
   /**
    * A null value removes the id, and the map is set back to null once empty so
    * getIncompatibleCustomFields reports null rather than an empty map; copyFieldPropertiesTo
    * relies on that null check.
    */
   public void setIncompatibleCustomField(String id, String value)
   {
      if (value == null)
      {
         if (incompatibleCustomFields != null)
         {
            incompatibleCustomFields.remove(id);
            if (incompatibleCustomFields.isEmpty())
            {
               incompatibleCustomFields = null;
            }
         }
      }
      else
      {
         if (incompatibleCustomFields == null)
         {
            incompatibleCustomFields = new LinkedHashMap<String, String>();
         }
         incompatibleCustomFields.put(id, value);
      }
   }
   
   public void clearIncompatibleCustomFields()
   {
      incompatibleCustomFields = null;
   }
   
   /**
    * The link style type is ignored; rendering goes through the three-argument render with the
    * third argument fixed to true.
    */
   @Override
   public void render(IHTMLBuilder builder, boolean renderImages,
         boolean addLinks, int linkStyleType)
   {
      render(builder, renderImages, true);
   }
   
   @Override
   public String getRevision()
   {
      return null;
   }

   /**
    * Returns ID for prototype from eTerra URI
    * @param uri
    * @param prototype
    * @return id part or null
    */
   public static String getIDFromSubteraURI(String uri, String prototype)
   {
      // Example: uri ".../default/P1${WorkItem}WI-5%12" with prototype "WorkItem" starts idx just
      // after "${WorkItem}". With no '#', lastidx is the '%' position, giving "WI-5". With neither
      // '#' nor '%', lastidx is -1, below idx, so the rest of the URI is returned.
      String signature = "${" + prototype + "}";
      if(uri != null && uri.indexOf(signature) >= 0)
      {
         int idx = uri.lastIndexOf(signature) + signature.length();
         int lastidx;
         // '#' is used as the end only when no '%' exists or the last '#' comes before the last
         // '%'; a '%' that precedes a '#' defers to the '#'.
         if (uri.contains("#") && (uri.lastIndexOf('%') == -1 || uri.lastIndexOf('#') < uri.lastIndexOf('%'))) {
            lastidx = uri.lastIndexOf('#');  //the id ends before the last "#" part
         } else {
            lastidx = uri.lastIndexOf('%');  //the id ends before the "%" revision part
         }
         return lastidx < idx ? uri.substring(idx) : uri.substring(idx, lastidx);
      }
      else
         return null;
   }
   
   public static String getRevisionFromSubteraURI(String uri) {
      if (uri == null) {
         return null;
      }
      // Uses the first '%', so everything after it, including any further '%', is the revision;
      // "...WI-5%12" gives "12".
      int index = uri.indexOf('%');
      if ( index >= 0) {
         return uri.substring(index+1);
      }
      return null;
   }
   
   public static String removeRevisionFromSubterraURI(String uri) {
      if (uri == null) {
         return null;
      }
      // Cuts at the first '%', the same split point getRevisionFromSubteraURI uses, so the two
      // results rejoined with '%' rebuild the input.
      int index = uri.indexOf('%');
      if ( index >= 0) {
         return uri.substring(0, index);
      } else {
         return uri;
      }
   }
   
   /**
    * Returns project ID from eTerra URI
    * @param uri
    * @param prototype
    * @return project id part or null
    */
   public static String getProjectIdFromSubteraURI(String uri, String prototype)
   {
      String signature = "${" + prototype + "}";
      
      if(uri != null && uri.indexOf(signature) >= 0)
      {
         // The project id is the text between the last '/' and the prototype signature. For
         // ".../default/P1${WorkItem}WI-5" it is "P1"; for a user URI ".../default/${User}u1" the
         // '/' is directly before the signature, so null is returned.
         int index = uri.lastIndexOf(signature);
         String part = uri.substring(0, index);
         index = part.lastIndexOf('/');
         if (index >= 0 && index +1 != part.length()) {
            return part.substring(index+1);
         }
      }
      return null;
   }
   
   public static String getSubteraURI(String projectId, String id, String simpleName)
   {
      return getSubteraURI(projectId, id, simpleName, null);
   }
   
   public static String getSubteraURI(String projectId, String id, String simpleName, String revision)
   {
      // No separator is placed between the project id and "${", which is why
      // getProjectIdFromSubteraURI reads back to the last '/'. A revision is appended after '%',
      // matching what getRevisionFromSubteraURI splits off.
      return "subterra:data-service:objects:/default/" + projectId + "${" + simpleName + "}" + id + (revision != null ? '%' + revision : ""); //revision not null when getting uri for historical revision of object
   }

   public static String getProjectSubteraURI(String projectID)
   {
      // A project URI uses the project id both as its project part and as its object id, under
      // prototype "Project".
      return getSubteraURI(projectID, projectID, "Project");
   }

   public static String getUserSubteraURI(String userID)
   {
      // User URIs have no project part, so getProjectIdFromSubteraURI returns null for them.
      return "subterra:data-service:objects:/default/" + "${User}" + userID;
   }

   /**
    * Returns the text between the first "${" and the next "}", e.g. "WorkItem" for
    * ".../P1${WorkItem}WI-5"; null when either marker is missing. A null uri throws
    * NullPointerException.
    */
   public static String getPrototype(String uri)
   {
      String protoStart = "${";
      
      String proto = null;
      int pos1 = uri.indexOf(protoStart);
      if (pos1 >= 0)
      {
         int pos2 = uri.indexOf("}", pos1 + protoStart.length());
         if (pos2 >= 0)
         {
            proto = uri.substring(pos1+ protoStart.length(), pos2);
         }
      }
      return proto;
   }
   
   public static String getFieldIcon(String id)
   {
      return null;
   }

   @Override
   @NotNull
   public JSFieldRelations getFieldRelations()
   {
      // Creates the relation holder on first access so callers always get a usable instance to
      // read from or add to.
      if(enumerationMappings == null)
         enumerationMappings = new JSFieldRelations();

      return enumerationMappings;
   }

   @Override
   public void addFieldRelation(@NotNull JSFieldRelation enumerationMapping)
   {
      if(enumerationMappings == null)
         enumerationMappings = new JSFieldRelations();

      enumerationMappings.addRelation(enumerationMapping);
   }

   public boolean isBulkEditFromDifferentProjects()
   {
      return isBulkEditFromDifferentProjects;
   }

   public boolean hasConcurrentChange() {
      return concurrentChange;
   }

   /**
    * Set by callers to record a concurrent change; nothing in this class reads it except
    * hasConcurrentChange.
    */
   public void setConcurrentChange(boolean concurrentChange) {
      this.concurrentChange = concurrentChange;
   }

   public boolean isForcedSave() {
      return forcedSave;
   }

   @Override
   public void setForcedSave(boolean forcedSave) {
      this.forcedSave = forcedSave;
   }

   @Override
   @Nullable
   public String getDataRevision() {
      return dataRevision;
   }

   @Override
   public void setDataRevision(@Nullable String dataRevision) {
      this.dataRevision = dataRevision;
   }
}
