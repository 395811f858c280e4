/*
 * A query-panel widget whose state is carried in a URL hash string and which appends query parts
 * to a list.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.List;

public interface IQPComponent extends IHTMLJsWidget {
    
    public String getURLHashParam();
    
    public void setURLHashParam(String urlHashParam);
    
    public void addQueryParts(List<String> queryParts);
}
