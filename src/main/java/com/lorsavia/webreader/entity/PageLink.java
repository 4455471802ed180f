package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A link on a book page: its id, url and alt text, its box as percentages of the page, and the
 * target it jumps to.
 */
public class PageLink implements Serializable {

	private int linkId;

	private String link;

	private String alt;

	private float x;

	private float y;

	private float x2;

	private float y2;

	private Target destination;

	public int getLinkId() {
		return linkId;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public Target getDestination() {
		return destination;
	}

	public void setDestination(Target destination) {
		this.destination = destination;
	}
}
