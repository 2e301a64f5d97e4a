/*
 * Holds an attachment's file name. The Jackson annotation lets JSON with extra fields bind without
 * failing on the unknown properties.
 */
package com.zenvavan.px.entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 附件信息(TopicAtt.file)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileProperty {
	private String filename;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
