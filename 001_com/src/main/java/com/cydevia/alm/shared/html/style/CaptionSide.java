package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Specifies the alignment, relative to the table, for the caption element.
*/
public enum CaptionSide implements PropertyState {
    /**
     * Places the caption at the top of the table
     */
    TOP,
    /**
     * Places the caption at the bottom of the table
     */
    BOTTOM, 
    /**
     * Inherits from father table
     */
    INHERIT;
    
    public static final String STRING_NAME = "captionSide";
    public static final String STRING_DISPLAY_NAME = "caption-side";
    
    public static final StateFactory<CaptionSide> FACTORY = new StateFactory<CaptionSide>() {
        @Override
        @Nullable
        public CaptionSide parseState(@Nullable String value) {
            // A null or blank value gives null. A value that matches no constant also gives null.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            
            // Matches against toString(), ignoring case, so "Bottom" and "bottom" both give
            // BOTTOM.
            for (CaptionSide align : CaptionSide.values()) {
                if (align.toString().equalsIgnoreCase(value)) {
                    return align;
                }
            }
            
            return null;
        }
        
        @NotNull
        @Override
        public String getName() {
            return STRING_NAME;
        }
        
        @NotNull
        @Override
        public String getDisplayName() {
            return STRING_DISPLAY_NAME;
        }
        
        @NotNull
        @Override
        public Class<CaptionSide> getStateClass() {
            return CaptionSide.class;
        }
    };

    @NotNull
    @Override
    public String toString() {
        // Lowercased and with underscores turned into hyphens to give the CSS keyword. The replace
        // changes none of the current constants.
        return super.toString().toLowerCase().replace("_", "-");
    }

}
