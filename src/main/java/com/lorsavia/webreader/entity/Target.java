package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The destination of a link: the sections it may open.
 */
public class Target implements Serializable {

	private List<Section2> sections;

	public List<Section2> getSections() {
		return sections;
	}

	public void setSections(List<Section2> sections) {
		this.sections = sections;
	}
}
