/*
 * Indexes a list of attachments by normalized URL and by file name, building each map on first
 * lookup and reusing it afterwards. Normalizing removes the revision and icon query parameters, so
 * URLs that differ only in those give the same key. The file name map stores URL keys and resolves
 * them through the URL map, so it builds that map first. Changes made to the list after a map is
 * built do not reach that map.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.reina.web.shared.DynURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Attachments {

	/**
	 * Equality and hash use only the normalized string, so two URLs that differ only in revision
	 * or icon give equal ids.
	 */
	public static class AttachmentId {
		private final String normalizedUrl;

		public AttachmentId(String url) {
			final DynURL dynUrl = DynURL.parse(url);
			dynUrl.removeQueryData("revision");
			dynUrl.removeQueryData("icon");
			normalizedUrl = dynUrl.toString();
		}

		@Override
		public int hashCode() {
			return normalizedUrl.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AttachmentId) {
				return normalizedUrl.equals(((AttachmentId) obj).normalizedUrl);
			}
			return false;
		}

		public static AttachmentId get(JSAttachment attachment) {
			return new AttachmentId(attachment.getAttachmentUrl());
		}

	}

	private final List<JSAttachment> attachments;
	private Map<AttachmentId, JSAttachment> attachmentsByUrl;
	private Map<String, List<AttachmentId>> fileNameToUrls;

	public Attachments(List<JSAttachment> attachments) {
		this.attachments = attachments;
	}

	public JSAttachment getAttachmentByUrl(String url) {
		ensureAttachmentsMap();
		return attachmentsByUrl.get(new AttachmentId(url));
	}

	public List<JSAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * When several attachments share a file name, the first one in list order is returned; an
	 * unknown name gives null.
	 */
	public JSAttachment getAttachmentByFileName(String id) {
		ensureFileNameMap();
		final List<AttachmentId> urls = fileNameToUrls.get(id);
		if (urls != null && !urls.isEmpty()) {
			// Returns null if that attachment's URL could not be parsed when the URL map was
			// built.
			return attachmentsByUrl.get(urls.get(0));
		}
		return null;
	}

	public Set<String> getAttachmentFileNames() {
		ensureFileNameMap();
		return fileNameToUrls.keySet();
	}

	private void ensureAttachmentsMap() {
		if (attachmentsByUrl == null) {
			attachmentsByUrl = new HashMap<AttachmentId, JSAttachment>();
			for (JSAttachment attachment : attachments) {
				if (attachment != null) {
					if (attachment.getAttachmentUrl() != null) {
						try {
							// A later attachment with the same normalized URL replaces the earlier
							// one in this map.
							attachmentsByUrl.put(AttachmentId.get(attachment), attachment);
						} catch (Exception e) {
							// attachments whose URL cannot be parsed are skipped
						}
					}
				}
			}
		}

	}

	private void ensureFileNameMap() {
		if (fileNameToUrls == null) {
			ensureAttachmentsMap();
			fileNameToUrls = new HashMap<String, List<AttachmentId>>();
			for (JSAttachment attachment : attachments) {
				AttachmentId url = AttachmentId.get(attachment);
				String name = attachment.getFilename();
				List<AttachmentId> list = fileNameToUrls.get(name);
				if (list == null) {
					list = new ArrayList<AttachmentId>();
					fileNameToUrls.put(name, list);
				}
				list.add(url);
			}
		}
	}

}
