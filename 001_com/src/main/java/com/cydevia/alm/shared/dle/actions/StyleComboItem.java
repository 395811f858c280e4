/*
 * A combo-box entry for paragraph styles that pairs a label with a numeric level and a Style kind,
 * and answers which kind it is.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;

public class StyleComboItem extends SharedItemImpl<StyleComboItem> implements SharedItem {

    public enum Style{
        CAPTION,        
        NORMAL,        
        TITLE,        
        HEADING;      
    }  
    
    /**
     * The constructor always assigns level, so this default never survives construction; callers
     * pass a negative level to mark an unknown style.
     */
    private int level = -1;  
    private Style style;

    public StyleComboItem(@NotNull String label, int level, Style style) {
        super(label);  
        this.level = level;
        this.style = style;
    }

    public int getLevel() {
        return level;
    }

    public boolean isTitle() {
        if (style == Style.TITLE)
            return true;
        return false;
    }

    public boolean isNormal() {
        if (style == Style.NORMAL)
            return true;
        return false;
    }
    
    
    public boolean isCaption() {
        if (style == Style.CAPTION)
            return true;
        return false;
    }
    
    /**
     * Depends only on level, not on style: an item built with level -1 and style TITLE reports
     * both isUnknown and isTitle as true.
     */
    public boolean isUnknown() {
        if (level<0)
            return true;
        return false;
    }

}
