/*
 * Marks a rich-text node that can also hold rich-text children.
 */
package com.cydevia.alm.shared.rt.nodes;

import com.cydevia.alm.shared.html.ModelParentNode;

 public interface  RichTextElement extends ModelParentNode<RichTextNode,RichTextElement>, RichTextNode{

}
