/*
 * Tests one field of a persisted object against a set of expected values. getFieldValues follows a
 * dotted field path through referenced objects and collections, and convertValue turns each value
 * it finds into a string. check then looks for any pair of expected and actual values that
 * compareValues accepts, and finally applies the optional negation. Expected values may be
 * strings, TextMatcher patterns or the NULL_VALUE marker.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

public class FieldCondition implements ICondition {
    
    public static final String ID_SEPARATOR = ".";
    /**
     * Sentinel meaning the field is unset or empty. compareValues tests it by identity, so only
     * this exact object carries that meaning.
     */
    public static final Object NULL_VALUE = new Object();
    
    private String fieldId;
    private Collection values = new ArrayList();
    private boolean negate = false;
        
    public FieldCondition( String fieldId, Collection values, boolean negate ) {
        
        this.fieldId = fieldId;
        this.values = values;
        this.negate = negate;
    }
    
    public String getFieldId() {
        return fieldId;
    }

    public boolean isNegate() {
        return negate;
    }

    public Collection getValues() {
        return values;
    }
    
    /**
     * The result is true when any expected value matches any actual value. When the path yields no
     * values, each expected value is compared with null instead, so only NULL_VALUE can match.
     * Example: expected ["open", NULL_VALUE] against actual ["closed"] gives false, and gives true
     * when negate is set.
     */
    public boolean check( IPObject object ) {
        
        boolean result = false;
        
        Collection actualValues = getFieldValues( object, fieldId );
                
        Iterator iter = values.iterator();
        
        while( iter.hasNext() ) {
            
            Object value = iter.next();
            
            if ( actualValues.size() > 0 ) {
                
                Iterator iterator = actualValues.iterator();
                
                while ( iterator.hasNext() ) {
                    
                    // The cast holds because getFieldValues collects only strings produced by
                    // convertValue.
                    String actualValue = (String)iterator.next();
                    
                    result = compareValues(actualValue, value);
                    
                    if (result) {
                       break; 
                    }
                }         
            }
            else {
                
                result = compareValues( null , value );
            }
            
            if (result) {
                break;
            }
        }
        
        if ( negate ) {
           result = !result;
        }
        
        return result;
    }
    
    /**
     * NULL_VALUE matches a null or empty actual value. A String expects equality ignoring case,
     * and a TextMatcher applies its wildcard match. Any other expected type, or a null actual
     * value with a non-marker expectation, gives false.
     */
    private boolean compareValues( String actualValue, Object value ) {
        
        //special value
        if ( value == NULL_VALUE ) {
           
            if ( ( actualValue != null )
                  && ( ! actualValue.equals("") ) ) {
                return false;
            }
            else {
                return true;
            }
        }
                
        if ( actualValue != null ) {
           
           if ( value instanceof String) {
              
              return actualValue.equalsIgnoreCase( (String)value );
           }
           else
              if ( value instanceof TextMatcher ) {
              
                  TextMatcher matcher = (TextMatcher)value;
              
                  return matcher.match( actualValue );
              }
        }     
        
        return false;
    }

    public void export2XML( Element element ) {
    }
    
    /**
     * A persistent object is reduced to its local object name and an enum option to its id. A
     * one-element object list becomes its single member's name. Anything else, including a longer
     * list, becomes its toString.
     */
    private String convertValue(Object value) {
        
        if (value instanceof IPObject ) {
            
            IPObject pObject = (IPObject)value;
            return pObject.getLocalId().getObjectName();
        }
        else
           if (value instanceof IEnumOption) {
               
               IEnumOption enumOption = (IEnumOption) value;
               return enumOption.getId();
           }
        
           if (value instanceof IPObjectList) {
              
               IPObjectList pObjectList = (IPObjectList) value;
               
               if ( pObjectList.size() == 1) {
                
                  IPObject pObject = (IPObject)pObjectList.get(0);
                  return pObject.getLocalId().getObjectName();
               }
               
               return pObjectList.toString();
           }
           else {
           
               return value.toString();
           }
    }
    
    /**
     * A dotted path is resolved recursively. For "assignee.id" the object's assignee value is
     * read, and the rest, "id", is resolved on that value if it is a persistent object, or on each
     * element if it is a collection. A missing value, or a referenced value of another type,
     * contributes nothing, so the result may be empty.
     */
    private Collection getFieldValues( IPObject object, String fieldId ) {
        
        Collection col = new ArrayList();
        
        int index = fieldId.indexOf( ID_SEPARATOR );
        
        if ( index < 0 ) {
         
           //no nested
         
            if ( object.getValue( fieldId ) != null ) {
       
                col.add( convertValue( object.getValue( fieldId ) ) );
            }
        }
        else {
                
           //nested

           String firstPart = fieldId.substring( 0, index );
           String rest = fieldId.substring( index + 1, fieldId.length() );
          
           if ( object.getValue( firstPart ) != null ) {
            
              Object referencedObject = object.getValue( firstPart );
            
              if ( referencedObject instanceof IPObject ) {
               
                  col.addAll( getFieldValues( (IPObject) referencedObject, rest ) );
              }
              else {
                 if ( referencedObject instanceof Collection ) {
                    
                     Collection referencedItems = (Collection)referencedObject;
                     Iterator iter = referencedItems.iterator();
                   
                     while ( iter.hasNext() ) {
                      
                         col.addAll( getFieldValues( (IPObject) iter.next(), rest ) );
                     }
                   
                     return col;
                 }
              }
           }
        }        
        
        return col;
    }
    
}
