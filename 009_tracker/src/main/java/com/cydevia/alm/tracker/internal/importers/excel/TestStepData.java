/*
 * Collects the values and images of one test step by column id. Values keep the order in which
 * columns were first set, and images are grouped in per-column lists created on first use.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestStepData {

    private Map<String/* column id */, Text> valuesMap = new LinkedHashMap<String, Text>();
    private Map<String/* column id */, List<ImageInfo>> imagesMap = new HashMap<String, List<ImageInfo>>();

    /**
     * Returns a copy built from value keys only, so columns holding only images are not listed.
     */
    public List<String> getColumnIds() {
        return new ArrayList<String>(valuesMap.keySet());
    }
    
    public Text getValue(String columnId) {
        return valuesMap.get(columnId);
    }
    
    public void setValue(String columnId, Text value) {
        valuesMap.put(columnId, value);
    }

    public void addImage(String columnId, ImageInfo image) {
        List<ImageInfo> images = imagesMap.get(columnId);
        if (images == null) {
            images = new ArrayList<ImageInfo>();
            imagesMap.put(columnId, images);
        }
        images.add(image);
    }
    
    /**
     * Returns the stored list itself when present, otherwise an immutable empty list.
     */
    public List<ImageInfo> getImages(String columnId) {
        List<ImageInfo> images = imagesMap.get(columnId);
        if (images != null) {
            return images;
        }
        return Collections.emptyList();
    }

}
