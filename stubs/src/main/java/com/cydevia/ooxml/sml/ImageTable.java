// Stand-in for the host OOXML library's index of the images a sheet's drawings anchor to cells.
package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.dml.spreadsheetdrawing.CTDrawing;
import org.docx4j.dml.spreadsheetdrawing.CTMarker;
import org.docx4j.dml.spreadsheetdrawing.CTOneCellAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTPicture;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;

public class ImageTable {

    private static final class Entry {
        final int row;
        final int column;
        final ImageInfo image;

        Entry(int row, int column, ImageInfo image) {
            this.row = row;
            this.column = column;
            this.image = image;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    ImageTable(List<Part> drawingParts) {
        for (Part part : drawingParts) {
            if (!(part instanceof JaxbXmlPart)) {
                continue;
            }
            Object contents = ((JaxbXmlPart<?>) part).getJaxbElement();
            if (!(contents instanceof CTDrawing)) {
                continue;
            }
            for (Object anchor : ((CTDrawing) contents).getEGAnchor()) {
                CTMarker from = null;
                CTPicture pic = null;
                if (anchor instanceof CTTwoCellAnchor) {
                    from = ((CTTwoCellAnchor) anchor).getFrom();
                    pic = ((CTTwoCellAnchor) anchor).getPic();
                } else if (anchor instanceof CTOneCellAnchor) {
                    from = ((CTOneCellAnchor) anchor).getFrom();
                    pic = ((CTOneCellAnchor) anchor).getPic();
                }
                if (from == null || pic == null || pic.getBlipFill() == null || pic.getBlipFill().getBlip() == null) {
                    continue;
                }
                Part imagePart = part.getRelationshipsPart().getPart(pic.getBlipFill().getBlip().getEmbed());
                if (imagePart instanceof BinaryPart) {
                    BinaryPart binary = (BinaryPart) imagePart;
                    String partName = binary.getPartName().getName();
                    ImageInfo.Shape shape = null;
                    if (pic.getSpPr() != null && pic.getSpPr().getXfrm() != null && pic.getSpPr().getXfrm().getExt() != null) {
                        shape = new ImageInfo.Shape(pic.getSpPr().getXfrm().getExt().getCx(), pic.getSpPr().getXfrm().getExt().getCy());
                    }
                    entries.add(new Entry(from.getRow(), from.getCol(),
                            new ImageInfo(binary.getBytes(), binary.getContentType(), partName.substring(partName.lastIndexOf('/') + 1), shape)));
                }
            }
        }
    }

    /** The images whose top left corner lies in the range, in drawing order. */
    public List<ImageInfo> getImages(SmlCellRange range) {
        List<ImageInfo> images = new ArrayList<ImageInfo>();
        for (Entry entry : entries) {
            if (range.contains(entry.row, entry.column)) {
                images.add(entry.image);
            }
        }
        return images;
    }
}
