/*
 * A toolbar separator drawn as a fixed image icon and centered vertically in the row.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.cydevia.reina.web.js.widgets.JIcon;

public class ToolbarSplitter extends JIcon
{
    
    public ToolbarSplitter()
    {
        super("/cydevia/ria/images/toolbar_splitter_gray.gif",true);
        setStyle("vertical-align:middle;");
    }

}
