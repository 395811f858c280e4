// Stand-in for the host OOXML library's visitor that collects the plain text of what it walks.
package com.cydevia.ooxml.wml;

import org.docx4j.wml.Text;

public class TextExtractingVisitor extends AbstractWmlVisitor {

    private final StringBuilder text = new StringBuilder();

    @Override
    public void visitText(WmlNode<Text> node) {
        if (node.getNode().getValue() != null) {
            text.append(node.getNode().getValue());
        }
    }

    @Override
    public void visitBreak(WmlNode<?> breakNode) {
        text.append(breakNode.getNode() instanceof org.docx4j.wml.R.Tab ? '\t' : ' ');
    }

    public String getText() {
        return text.toString();
    }
}
