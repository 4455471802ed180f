package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A published asset (book or category) with its id and the base url its pages are served under.
 */
public class Asset implements Serializable {

	private int id;

	private String baseUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
