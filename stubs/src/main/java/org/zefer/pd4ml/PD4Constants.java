// Stand-in for the PDF renderer's (pd4ml, not served) constants: page formats in points (1/72 inch), portrait.
package org.zefer.pd4ml;

import java.awt.Dimension;

public interface PD4Constants {

    Dimension A3 = new Dimension(842, 1191);

    Dimension A4 = new Dimension(595, 842);

    Dimension LETTER = new Dimension(612, 792);

    Dimension LEGAL = new Dimension(612, 1008);

    Dimension TABLOID = new Dimension(792, 1224);
}
