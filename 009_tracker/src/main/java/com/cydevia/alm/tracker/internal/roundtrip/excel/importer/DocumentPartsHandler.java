/*
 * Converts a module's home page content parts, each a pair of id and content strings, into Part
 * objects and back into one HTML text. readParts walks the pairs in order and remembers the level
 * of the last heading. Each heading is clamped to at most one below that heading, and each work
 * item part is offset to sit beneath it. Pairs whose id does not parse to a work item reference
 * keep their raw id and content. writeParts joins each part's content, rebuilding it from the
 * reference and relative level when no raw content is stored, and stores the result as the
 * module's home page content.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless module document view export/import.<p>
 * Module contents is composed from and split into "parts".
 * Each part is either one WorkItem or a Heading, ordered according to configuration in Module/Document.getHomePageContent().
 */
public class DocumentPartsHandler {

	public static class Part {
		private ModuleWorkItemReference workItemRef;
		private WorkItemId workItemId;
		int level;
		int relativeLevel;
		String id, content;
		private boolean heading;
		private String moduleProjectId;

		public Part(String id, String content) {
			this.id = id;
			this.content = content;
		}

		public Part(ModuleWorkItemReference workItemRef, int level, boolean heading, String moduleProjectId) {
			this.workItemRef = workItemRef;
			this.moduleProjectId = moduleProjectId;
			this.workItemId = workItemRef.getWorkItemId();
			this.level = level;
			this.heading = heading;
		}

		public boolean isHeading() {
			return heading;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		public void setRelativeLevel(int relativeLevel) {
			this.relativeLevel = relativeLevel;
		}

		public int getRelativeLevel() {
			return relativeLevel;
		}

		public String getShortId() {
			// Work item parts are keyed through getPartShortId, which ignores level, so setLevel
			// never changes the key used to find a part again.
			return id != null ? id : DocumentPartsHandler.getPartShortId(workItemId, moduleProjectId);
		}

		public String getId() {
			// Unlike getShortId, this id embeds the current level through changeLevel.
			return id != null ? id : workItemRef.changeLevel(level).toString(moduleProjectId);
		}

		public boolean isMissingId() {
			// a part needs either its own id or a work item id
			if(id == null && workItemId == null) {
				return true;
			}
			return false;
		}

		public WorkItemId getWorkItemId() {
			return workItemId;
		}

		public String getContent() {
			if(content != null) {
				return content;
			}
			else if(!heading) {
				// Content is rebuilt from relativeLevel, not level, so the relative level must be
				// set before writeParts is called; it is 0 unless setRelativeLevel was called.
				return ModulePageTool.createWorkItemPart(workItemRef.changeLevel(relativeLevel),
						moduleProjectId);
			}
			else {
				return ModulePageTool.createHeadingPart(workItemId, relativeLevel);
			}
		}

		@Override
		public String toString() {
			return "Part [workItemId=" + workItemId
					+ ", level=" + level
					+ ", heading=" + heading + "]";
		}
	}

	public static String getPartShortId(WorkItemId workItemId, String moduleProjectId) {
		// Both numeric arguments are 0 and the flag is false, so the result depends only on the
		// work item id and project.
		return new ModuleWorkItemReference(workItemId, 0, 0, false, null).toString(moduleProjectId);
	}

	public static List<Part> readParts(IModule document) {
		return readParts(document.getHomePageContentParts(), document.getProjectId());
	}

	public static List<Part> readParts(List<String[]> parts, String moduleProjectId) {
		List<Part> result = new ArrayList<Part>();
		// A value of -1 means no heading has been seen yet, so lastHeadingLevel + 1 is 0 and
		// top-level items are not offset.
		int lastHeadingLevel = -1;
		for(String[] part : parts) {
			Part parsedPart = parsePart(part, lastHeadingLevel, moduleProjectId);
			result.add(parsedPart);
			if(parsedPart.isHeading()) {
				lastHeadingLevel = parsedPart.getLevel();
			}
		}
		return result;
	}

	private static Part parsePart(String[] part, int lastHeadingLevel, String moduleProjectId) {
		String partId = part[0];
		String content = part[1];

		ModuleWorkItemReference workItemRef = ModuleWorkItemReference.fromString(partId, moduleProjectId);
		WorkItemId workItemId = workItemRef != null ? workItemRef.getWorkItemId() : null;
		if(workItemId != null) {
			// A negative result means the content is not a heading; this is the test on the next
			// line.
			int headingLevel = ModulePageTool.getHeadingPartLevel(content);
			boolean heading = headingLevel >= 0;
			// For a work item, with lastHeadingLevel 1 and a reference level of 2, the level
			// becomes 2 + 2 = 4.
			int level;
			// With lastHeadingLevel 1, a heading at level 4 becomes 2, while a heading at level 0
			// stays 0.
			if(heading) {
				// Always adjust level to be nested one-under-previous-heading
				// XXX same as in DocumentStructureUpdater.calculateAndFixRelativeLevels(), unify?
				level = headingLevel > (lastHeadingLevel + 1) ? (lastHeadingLevel + 1) : headingLevel;
			}
			else {
				// nest by level, offset to be nested under the previous heading
				level = workItemRef.getLevel() + (lastHeadingLevel + 1);
			}
			return new Part(workItemRef, level, heading, moduleProjectId);
		}
		// The part id does not resolve to a work item, so the raw id and content are kept and
		// written back unchanged.
		return new Part(partId, part[1]);
	}

	public static void writeParts(List<Part> parts, IModule document) {
		Text content = writeParts(parts);
		document.setHomePageContent(content);
	}

	public static Text writeParts(List<Part> parts) {
		StringBuilder builder = new StringBuilder();
		for(Part part : parts) {
			// Each part's content is followed by a newline.
			builder.append(part.getContent() + "\n");
		}

		return Text.html(builder.toString());
	}
}
