/*
 * Matches strings against a pattern in which a star stands for any run of characters, ignoring
 * letter case. Both pattern and value are lowercased, and a pattern without a star must equal the
 * value exactly.
 */
package com.cydevia.alm.tracker.internal.autoassignment_old;

import java.util.ArrayList;
import java.util.Collection;

public class TextMatcher {

    private String pattern;
    
    private static final String STAR = "*";
    
    public TextMatcher( String pattern ) {
        
        this.pattern = pattern.toLowerCase();
    }
    
    public String getPattern() {
    
        return pattern;
    }

    /**
     * Matches the speciffied value
     * @param value - string value to match
     * @return true if given value matches the pattern
     */
    public boolean match( String value ) {
        
        if ( value != null ) {
           value = value.toLowerCase();
        }
        
        if ( pattern.indexOf( STAR ) < 0 ) {
           
            return pattern.equals( value ); 
        }

        // Splitting on stars and dropping the empty pieces leaves the literal parts: "*bug*fix"
        // gives ["bug", "fix"]. A pattern made only of stars matches any value, even null.
        String[] patternWords = removeEmpty( pattern.split( "\\" + STAR ) );
        
        if ( patternWords.length == 0 ) {
             //only '*' characters
             return true;
        }
        
        if ( value != null ) {
                  
           //Fast match start and ending   
           //Star at the beginning/ending means no limitation for the range
           if ( ! pattern.startsWith( STAR )
              && ( ! value.startsWith( patternWords[0] ) ) ) {             
                 return false;
           }
           
           if ( ! pattern.endsWith( STAR )
              && ( ! value.endsWith( patternWords[patternWords.length-1] ) ) ) {
                  return false;
           }        
                
           // The literal parts must then appear in order without overlapping. For "bug*fix"
           // against "BugFix", bug is found at index 0, the search resumes at 3 and finds fix, so
           // the match succeeds.
           int index = 0;
            
           for ( String patternWord : patternWords ) {
              
               index  = value.indexOf( patternWord, index );
               
               //not matched
               if ( index < 0 ) {
                  return false;
               } 
               
               index += patternWord.length();               
           }
            
           return true;
       }
        
       // A null value fails any pattern that contains literal text.
       return false;
    }
    
    public String[] removeEmpty( String[] words ) {

        Collection col = new ArrayList();
        
        for ( String word : words ) {
            
            if ( word != null
               && ( ! word.equals("") ) ) {
               
                col.add( word );
            }
        }
        
        String[] result = new String[col.size()];
        col.toArray(result);
        
        return result;
    }
}
