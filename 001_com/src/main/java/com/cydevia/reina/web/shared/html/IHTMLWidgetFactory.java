/*
 * Factory contract that creates panel widgets as IHTMLPanel instances.
 */
package com.cydevia.reina.web.shared.html;

public interface IHTMLWidgetFactory {
    IHTMLPanel createPanel();
}
