/*
 * Groups toolbar controls in one row styled with ToolbarPopupButton's Button class, with optional
 * vertical splitters between them.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;

/**
 * A container for controls inside toolbar
 */
public class ToolbarControlContainer extends HTMLComposite implements IControlContainer
{
    public ToolbarControlContainer()
    {        
        // Using ToolbarPopupButton.cssToolbar here also injects that stylesheet if no popup button
        // has done so yet.
        setLayout(new RowLayout("0",ToolbarPopupButton.cssToolbar().Button(),null,false,"middle"));
    }
    
    @Override
    public void addControl(IHTMLJsWidget action)
    {
        addChild(action, null);
    }

    public void addSpliter()
    {
        HTMLContainer splitter = new HTMLContainer();
        // The same strip as ToolbarContainer's splitter but 26px high, and it is not returned to
        // the caller.
        splitter.setStyles("width:1px;overflow:hidden;height:26px;background:#cecece;");
        splitter.setHTMLContent("&nbsp;");
        this.addChild(splitter, null);        
    }
}
