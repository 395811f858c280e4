/*
 * Turns a rule's condition element into an executable condition tree. parse reads each field
 * child, and parseFieldCondition builds a FieldCondition from the field's id, its negative flag
 * and its expected values. The results are wrapped in one AndCondition, so every field must match.
 * Expected values come from value children as plain strings, from expression children as
 * TextMatcher wildcard patterns, or from a no-value marker as FieldCondition.NULL_VALUE.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import com.cydevia.core.util.xml.DOMHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

public class ConditionXMLParser {

    private static final String EL_FIELD = "field";
    private static final String EL_NO_VALUE = "no-value";
    private static final String EL_VALUE = "value";
    private static final String EL_EXPRESSION = "expression";
    
    private static final String ATTR_ID = "id";
    private static final String ATTR_REVERSE_CONDITION = "negative";

    /**
     * The parser keeps no state between calls, so one shared instance serves every caller.
     */
    private static final ConditionXMLParser instance = new ConditionXMLParser();

    private ConditionXMLParser() {
    
    }
    
    public static ConditionXMLParser getInstance() {
        return instance;
    }
    
    /**
     * Field conditions keep document order. A condition element with no field children yields an
     * empty AndCondition, which accepts everything.
     */
    public ICondition parse( Element elem ) {
       
        Collection fieldConditions = new ArrayList();
        
        Collection fields = DOMHelper.getContainedElements( elem, EL_FIELD ); 
        Iterator iter = fields.iterator();
        
        while ( iter.hasNext() ) {

            Element field = (Element) iter.next();
            
            fieldConditions.add( parseFieldCondition( field ) ); 
        }

        return new AndCondition( fieldConditions );
    }

    public FieldCondition parseFieldCondition( Element field ) {
        
       String fieldId = normalizeFieldID( field.getAttribute( ATTR_ID ) );
        
       String negateStr = field.getAttribute( ATTR_REVERSE_CONDITION );
       
       boolean negate = false;
       
       if ( negateStr != null ) {
          // Negation is turned on only by the text true, in any letter case and with surrounding
          // spaces allowed. A missing or different value leaves it off.
          if ( negateStr.trim().equalsIgnoreCase( "true" ) ) {
             negate = true;
          }
       }
       
       Collection values = new ArrayList();
               
       // A no-value child placed directly under the field makes the field expect only an empty
       // value. Any value or expression children are then ignored.
       if ( DOMHelper.getContainedElement( field, EL_NO_VALUE ) != null ) { 
                      
          values.add( FieldCondition.NULL_VALUE );
       }
       else {
       
          parseFieldValues( field, values );
          parseFieldExpressions( field, values );
          
          // When the field has neither value nor expression children, its own trimmed text becomes
          // the single expected value: a field with id status and text open expects "open". An
          // empty text stays an empty string here instead of becoming NULL_VALUE.
          if ( values.size() == 0 ) {
          
             values.add( DOMHelper.getContainedText( field ).trim() );
          }          
       }
       
       return new FieldCondition( fieldId, values, negate );
    }
    
    /**
     * The id is trimmed, and then one leading and one trailing separator dot are removed, so "
     * .assignee.id. " becomes "assignee.id".
     */
    private String normalizeFieldID( String fieldId ) {

        fieldId = fieldId.trim();
       
        if ( fieldId.startsWith( FieldCondition.ID_SEPARATOR ) ) {
           fieldId = fieldId.substring( FieldCondition.ID_SEPARATOR.length(), fieldId.length() );
        }
       
        if ( fieldId.endsWith( FieldCondition.ID_SEPARATOR ) ) {
           fieldId = fieldId.substring( 0, fieldId.length() - FieldCondition.ID_SEPARATOR.length() );
        }
        
        return fieldId;
    }
    
    /**
     * Appends plain values in document order. A value that holds a no-value child, or only blank
     * text, stands for an empty field value.
     */
    private void parseFieldValues( Element field, Collection values ) {
        
        Collection valuesElements = DOMHelper.getContainedElements( field, EL_VALUE ); 
        Iterator iter = valuesElements.iterator();

        while ( iter.hasNext() ) {

            Element value = (Element) iter.next();

            if ( DOMHelper.getContainedElement( value, EL_NO_VALUE ) != null ) {
               
                values.add( FieldCondition.NULL_VALUE );
               
            } else {
                
               String text = DOMHelper.getContainedText( value ).trim();
               
               if ( text.equals("") ) {
                  values.add( FieldCondition.NULL_VALUE );
               }
               else {
                  values.add( text );
               }
            }
        }        
    }
    
    /**
     * Works like parseFieldValues, but wraps non-blank text in a TextMatcher so that a star acts
     * as a wildcard. These entries are appended after the plain values.
     */
    private void parseFieldExpressions( Element field, Collection values ) {
        
        Collection valueElements = DOMHelper.getContainedElements( field, EL_EXPRESSION ); 
        Iterator iter = valueElements.iterator();
           
        while ( iter.hasNext() ) {
            
            Element value = (Element) iter.next();

            if ( DOMHelper.getContainedElement( value, EL_NO_VALUE ) != null ) {
                  
                values.add( FieldCondition.NULL_VALUE );
                  
            } else {
                   
                String text = DOMHelper.getContainedText( value ).trim();
                   
                if ( text.equals("") ) {
                   values.add( FieldCondition.NULL_VALUE );
                }
                else {
                   values.add( new TextMatcher( text  ) );
                }
            }
        }        
    }

}
