package com.cydevia.alm.shared.reqif.metadata;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/** Represents result that consists of Cydevia metadata and ReqIf metadata. */
public class MetadataResult implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	private Metadata cydeviaMetadata;
	private Metadata reqIfMetadata;

	/**
	 * Serialization constructor; both metadata fields stay null until filled in.
	 */
	@SuppressWarnings("unused")
	private MetadataResult() {
	}

	/**
	 * Pairs both sides of the mapping: Cydevia metadata on one side, ReqIF on the other.
	 */
	public MetadataResult(@NotNull Metadata cydeviaMetadata, @NotNull Metadata reqIfMetadata) {
		this.cydeviaMetadata = cydeviaMetadata;
		this.reqIfMetadata = reqIfMetadata;
	}

	public Metadata getCydeviaMetadata() {
		return cydeviaMetadata;
	}

	public Metadata getReqIfMetadata() {
		return reqIfMetadata;
	}
}
