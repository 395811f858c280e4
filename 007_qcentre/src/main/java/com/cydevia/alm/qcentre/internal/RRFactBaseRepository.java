package com.cydevia.alm.qcentre.internal;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.qcentre.tools.BuildArtifactAccessor;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.serialization.FactBaseSerializationTool;
import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Keeps fact bases as XML files in the builder's reports repository.
 */
public class RRFactBaseRepository implements IFactBaseRepository {
	
	private IBuilderService builderService;
	 
	private IReportsRepository reportsRepository;
		
	public RRFactBaseRepository() {
		builderService = (IBuilderService)PlatformContext.getPlatform().lookupService(IBuilderService.class);
		reportsRepository = builderService.getReportsRepository();
	}
	
	private IBuildArtifact getBuildArtifact(String buildArtifactURIOrProject) {
		return BuildArtifactAccessor.getBuildArtifact(buildArtifactURIOrProject);
	}

	private ILocation getLocation(String factBaseId, String buildArtifactURI, String tag) {
		
		// A blank tag counts as no tag, so it yields the same file as null.
		if (tag!=null && tag.trim().length()==0) tag=null;

		IBuildArtifact ba = getBuildArtifact(buildArtifactURI);
		// The file name is factBaseId plus an optional "_tag", e.g. "metrics" with tag "v1" gives
		// "xml/metrics_v1.xml".
		return getReportLocationForLocation(ba, "xml/"+
			factBaseId+(tag!=null?"_"+tag:"")+ 
			".xml"
		);
	}
	
	private ILocation getReportLocationForLocation(IBuildArtifact location, String reportLocation) {
		// A build artifact that cannot be resolved falls back to the global "/.reports/" folder.
		if (location==null) {
			return Location.getLocation("/.reports/" + reportLocation);
		}
		IReportsRepository rr = builderService.getReportsRepository();
		ILocation artifactReportsLocation = rr.getArtifactReportsLocation(location);
		ILocation reportsLocation = rr.getFolderReportsLocation(artifactReportsLocation);
		
		return reportsLocation.append(reportLocation);
	}
	
	// for now we ignore snapshot
	public boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot)  {
		// ignore snapshot 
		if (snapshot) {
			// Snapshot requests are logged with a stack trace and served from the normal file
			// instead.
			new RuntimeException("SNAPSHOT USED").printStackTrace();
			snapshot = false;
		}
		ILocation location = getLocation(factBaseId, buildArtifact, tag, snapshot);	
		return reportsRepository.exists(location);
	}
	
	// for now we ignore snapshot
	public long getLastModificationTime(String factBaseId, String buildArtifact, String tag,boolean snapshot) {
		// ignore snapshot 
		if (snapshot) {
			new RuntimeException("SNAPSHOT USED").printStackTrace();
			snapshot = false;
		}
		ILocation location = getLocation(factBaseId, buildArtifact, tag, snapshot);
		if (reportsRepository.exists(location)) {
			return reportsRepository.getLastModificationTime(location);
		}
		// Zero means the file does not exist.
		return 0l;
	}

	// for now we ignore tag AND snapshot
	public IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag,boolean snapshot) throws IOException {
		// ignore snapshot 
		if (snapshot) {
			new RuntimeException("SNAPSHOT USED").printStackTrace();
			snapshot = false;
		}
		// ignore tag
		if (tag!=null) {
			// Tags are dropped on load, so this always reads the untagged file even when exists()
			// was asked about a tagged one.
			new RuntimeException("TAG USED").printStackTrace();
			tag = null;
		}

		ILocation location = getLocation(factBaseId, buildArtifact, tag, snapshot);
		if (reportsRepository.exists(location)) {
			Document doc;
			try {
				InputStream is = reportsRepository.readFile(location);
					// Failures while reading or parsing are rethrown unchecked, with the file path
					// in the message.
					doc = DOMHelper.parseDocument(is,"UTF-8");			
			}catch (Exception ex) {
				throw new RuntimeException("Failed to read RR file: "+location.getLocationPath(),ex);
			}
			IFactBase factbase = FactBaseSerializationTool.getInstance().load(doc);
			// The stored file's time replaces whatever time was serialized in the document.
			factbase.setLastModificationTime(new Date(reportsRepository.getLastModificationTime(location)));
			return factbase;
		}
		// Returns null when no file exists, not an empty fact base.
		return null;
	}
	
	private ILocation getLocation(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
		// A snapshot is kept as a file tagged "SNAPSHOT" next to the normal one.
		if (snapshot) {
			return getLocation(factBaseId, buildArtifact, "SNAPSHOT");			
		} else {
			return getLocation(factBaseId, buildArtifact, tag);
		}
	}

	// for now we ignore tag AND snapshot
	public void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException {
		// ignore makeSnapshot
		if (makeSnapshot) {
			new RuntimeException("MAKESNAPSHOT USED").printStackTrace();
			makeSnapshot = false;
		}
		// ignore tag
		if (appendTag) {
			new RuntimeException("APPENDTAG USED").printStackTrace();
			// With both flags forced false, every store overwrites the untagged file and the
			// snapshot branch below never runs.
			appendTag = false;
		}

		ILocation location = getLocation(factBase.getId(),factBase.getArtifactId(), appendTag?factBase.getTag():null);

		
		// The document is buffered in full so the same bytes can be written to more than one
		// location.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document doc = FactBaseSerializationTool.getInstance().serialize(factBase);
		try {
			DOMHelper.writeDocument(doc, baos);
			builderService.getReportsRepository().writeFile(location, new ByteArrayInputStream(baos.toByteArray()));
			if (makeSnapshot) {
				location = getLocation(factBase.getId(),factBase.getArtifactId(), "SNAPSHOT");
				builderService.getReportsRepository().writeFile(location, new ByteArrayInputStream(baos.toByteArray()));
			}
		} catch (Exception ex) {
			// Any write failure is rethrown unchecked, although the method declares IOException.
			throw new RuntimeException(ex);
		}
	
	}

	
	/**
	 * Always returns null, never an empty array.
	 */
	public String[] getStoredTags(String factBaseId, String buildArtifact) {
		// not implemented
		return null;
	}
}
