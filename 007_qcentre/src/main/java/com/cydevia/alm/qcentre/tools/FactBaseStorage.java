/*
 * Loads and saves fact bases as XML documents in the builder's reports repository. Loading checks
 * that the file exists, parses it as UTF-8 and deserializes it with FactBaseSerializationTool.
 * Storing serializes once into a byte buffer, writes it to the location and, when a snapshot is
 * asked for, writes the same bytes to a sibling file.
 */
package com.cydevia.alm.qcentre.tools;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.serialization.FactBaseSerializationTool;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

class FactBaseStorage {

	private static IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
	private static IReportsRepository reportsRepository = builderService.getReportsRepository();
	
	
	public static IFactBase loadFactBase(ILocation location) {
		// A missing file yields null rather than an exception.
		if (!reportsRepository.exists(location)) {
			return null;
		}
		
		Document doc;

		try {
			InputStream inputStream = reportsRepository.readFile(location);
			doc = DOMHelper.parseDocument(inputStream, "UTF-8");
		} catch (Exception e) {
			// Read and parse failures are rethrown unchecked, so callers only see
			// RuntimeException.
			throw new RuntimeException(e);
		}
			
		return FactBaseSerializationTool.getInstance().load(doc);
	}

	
	public static void storeFactBase(IFactBase factBase, ILocation location, boolean snapshot) {
		// The document is buffered in memory so the same bytes can be written a second time for
		// the snapshot.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		Document doc = FactBaseSerializationTool.getInstance().serialize(factBase);
		
		try {
			DOMHelper.writeDocument(doc, outputStream);
			builderService.getReportsRepository().writeFile(location, new ByteArrayInputStream(outputStream.toByteArray()));
			if(snapshot){
				String name= location.getLastComponent();
				// For "data_7.xml" the text before the last "_" is "data" and the text after the
				// last "." is "xml", giving "data_SNAPSHOT.xml". A name without "_" makes
				// substring throw, after the main file has already been written.
				int index = name.lastIndexOf("_");
				int index2 = name.lastIndexOf(".") + 1;
				String newname = name.substring(0, index) + "_SNAPSHOT."+name.substring(index2);
				builderService.getReportsRepository().writeFile(location.getParentLocation().append(newname), new ByteArrayInputStream(outputStream.toByteArray()));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
			
		
	}	
}
