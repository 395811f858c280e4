/*
 * One guided-tour page, placed in sequence by its key's position in the map it shares with its
 * sibling tours. fillNextPrev finds that position and the neighbouring keys, wrapping forward to
 * the first key but giving no previous key for the first page. getIndex recomputes on every call,
 * getNext unless the map has a single entry, and getPrev only before the first computation. In the
 * requirements map, "report" has index 6, next "tour_home" and previous "tracebility".
 */
package com.cydevia.alm.portal.web.internal.server.tour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;

public class Tour {

    private String name;
    private String title;
    private LinkedHashMap<String, Tour> tours;

    public Tour(String name, String title, LinkedHashMap<String, Tour> tours) {
        this.name = name;
        this.title = title;
        this.tours = tours;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        fillNextPrev();
        return idx + 1;
    }

    private boolean initialized = false;
    private int idx;
    private String next;
    private String prev;

    private void fillNextPrev() {
        initialized = true;
        ArrayList<String> list = new ArrayList<String>(tours.keySet());
        idx = list.indexOf(name);
        ListIterator<String> i = list.listIterator(idx + 1);
        if (i.hasNext()) {
            next = i.next();
        } else {
            // loop it
            next = list.get(0);
        }
        // previous
        i = list.listIterator(idx);
        if (i.hasPrevious()) {
            prev = i.previous();
        } else {
            prev = null;
        }
    }

    public String getNext() {
        if (tours.size() == 1) {
            return null;
        }
        fillNextPrev();
        return next;
    }

    public String getPrev() {
        if (!initialized) {
            fillNextPrev();
        }
        return prev;
    }

}
