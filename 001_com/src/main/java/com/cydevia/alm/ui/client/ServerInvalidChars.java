/*
 * Invalid-character set built from a string, whose server() view is itself and whose character
 * codes come from String.charAt.
 */
package com.cydevia.alm.ui.client;

import org.jetbrains.annotations.NotNull;

class ServerInvalidChars extends AbstractInvalidChars {
    
    public ServerInvalidChars (@NotNull String invalidCharsString){
        super(invalidCharsString);
    }

    @Override
    @NotNull
    public InvalidChars server(){
        return this;
    }

    /**
     * Returns the UTF-16 code unit as an int, e.g. 'A' gives 65; an index outside the string makes
     * charAt throw.
     */
    @Override
    protected int charCodeAt(String s, int i) {
        return s.charAt(i);
    }
}
