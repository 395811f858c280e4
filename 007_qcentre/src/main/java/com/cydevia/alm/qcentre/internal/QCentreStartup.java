package com.cydevia.alm.qcentre.internal;

import com.cydevia.alm.qcentre.factbase.serializers.PObjectSerializer;
import com.cydevia.alm.qcentre.internal.reports.ProcessScoreFactsRenderer;
import com.cydevia.alm.qcentre.trackeranalysis.WorkitemsFactsRenderer;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;

import java.util.LinkedHashMap;
import java.util.Map;

public class QCentreStartup {
		
	/**
	 * At most this many fact bases stay cached.
	 */
	private static final int MAX_ENTRIES = 10;
	
	public QCentreStartup() {
		FactBaseRepository.init(new CachedFactBaseRepository(new RRFactBaseRepository()) {
			@SuppressWarnings("all")
			protected Map initializeMap() {
				// Access order is true, so the cache evicts the least recently used entry rather
				// than the oldest inserted one.
				return new LinkedHashMap(MAX_ENTRIES, 0.75f, true) {
					private static final long serialVersionUID = 1L;

					@Override
					protected boolean removeEldestEntry(Map.Entry eldest) {
		            	   // Evicts once the eleventh entry is added, keeping the size at
		            	   // MAX_ENTRIES.
		            	   if(size() > MAX_ENTRIES) {
		            		   return true;
		            	   }

		            	   return false;
		               }     
				};
			}
		});
		// Registration runs after the repository is set up.
		WorkitemsFactsRenderer.register();
	
		PObjectSerializer.register();
		
		ProcessScoreFactsRenderer.register();
	}
}
