// Stand-in for the host's factory of the text extractors the HTML helper uses on parsed HTML.
package com.cydevia.core.util.xml;

import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.TextExtractor;

public interface TextExtractorFactory {

    TextExtractor createTextExtractor(Segment segment);
}
