/*
 * Keeps build artifact recognizers in two lists, ordinary and default, chosen by each recognizer's
 * isDefaultRecognizer flag, and hands out a combined read-only snapshot. Every read and write
 * locks on the ordinary list object, so that one monitor guards both lists.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizerRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BuildArtifactRecognizerRepository implements IBuildArtifactRecognizerRepository {
    
    public List getRecognizers() {
        synchronized ( recognizers ) {
            // Copies the ordinary recognizers first and the defaults after them, so callers always
            // see defaults last; the returned snapshot does not change when recognizers are
            // registered later.
            List ret = new ArrayList( recognizers.size() + defaultRecognizers.size() );
            ret.addAll( recognizers );
            ret.addAll( defaultRecognizers );
            return Collections.unmodifiableList( ret );
        }
    }

    private List recognizers = new ArrayList();
    private List defaultRecognizers = new ArrayList();

    public void registerRecognizer( IBuildArtifactRecognizer recognizer ) {
        if ( recognizer == null ) throw new IllegalArgumentException( "recognizer is null" );
        
        synchronized ( recognizers ) {
            List list = recognizer.isDefaultRecognizer() ? defaultRecognizers : recognizers;
            // A recognizer already present by equals is ignored, so registering the same
            // recognizer twice leaves one entry.
            if ( !list.contains( recognizer ) ) {
                list.add( recognizer );
            }
        }
    }

    public void unregisterRecognizer( IBuildArtifactRecognizer recognizer ) {
        if ( recognizer == null ) throw new IllegalArgumentException( "recognizer is null" );
        
        synchronized ( recognizers ) {
            List list = recognizer.isDefaultRecognizer() ? defaultRecognizers : recognizers;
            list.remove( recognizer );
        }
    }
    
    public void setBuildArtifactRecognizers( List recognizers ) {
        if ( recognizers == null ) throw new IllegalArgumentException( "recognizers is null" );
        
        // Adds to what is already registered rather than replacing it; a null element throws
        // partway through, and the elements before it stay registered.
        for ( Iterator iter = recognizers.iterator(); iter.hasNext(); ) {
            IBuildArtifactRecognizer recognizer = (IBuildArtifactRecognizer) iter.next();
            registerRecognizer( recognizer );
        }
    }

}
