/*
 * Plain serializable holder that is filled through setters and read back through getters, with
 * nothing checked or derived on the way, so each list stays null and each number stays zero until
 * its setter is called.
 */
package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.List;

/**
 * What a section shows: label, subtitle, child sections, scale and ratio, links, count and popup
 * cards.
 */
public class SectionDetail implements Serializable {

	private String label;

	private String subtitle;

	/**
	 * Child sections share the Section2 type that a Target's sections use.
	 */
	private List<Section2> children;

	private float scale;

	private float ratio;

	private List<PageLink> links;

	private int count;

	private List<PopupCard> cards;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Hands back the stored list itself, so a caller that changes it changes this detail too; the
	 * same holds for getLinks and getCards.
	 */
	public List<Section2> getChildren() {
		return children;
	}

	public void setChildren(List<Section2> children) {
		this.children = children;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public List<PageLink> getLinks() {
		return links;
	}

	public void setLinks(List<PageLink> links) {
		this.links = links;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<PopupCard> getCards() {
		return cards;
	}

	public void setCards(List<PopupCard> cards) {
		this.cards = cards;
	}
}
