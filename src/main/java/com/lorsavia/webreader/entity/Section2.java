/*
 * Pairs a position index and a title with a book and a category, and passes most reads through to
 * its SectionDetail. Children, label, scale, links, count, cards, subtitle and ratio all come from
 * the detail, so setDetail must be called before any of them, or they throw NullPointerException.
 */
package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.List;

public class Section2 implements Serializable {
	
	private SectionDetail detail;
	private Asset category;
	private Book book;
	private int index;
	private String title;
	
	public Section2() {
	}
	
	public Section2(Book book, int index, String title) {
		this.book = book;
		this.index = index;
		this.title = title;
	}
	
	public Asset getCategory() {
		return category;
	}

	public List<Section2> getChildren() {
		return detail.getChildren();
	}

	public String getLabel() {
		return detail.getLabel();
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public float getScale() {
		return detail.getScale();
	}

	public Book getBook() {
		return book;
	}

	public List<PageLink> getLinks() {
		return detail.getLinks();
	}

	public SectionDetail getDetail() {
		return detail;
	}

	public int getCount() {
		return detail.getCount();
	}

	public int getIndex() {
		return index;
	}

	public List<PopupCard> getCards() {
		return detail.getCards();
	}

	/**
	 * Returns index, the same value as getIndex; equals reads the other object's index through
	 * this method.
	 */
	public int getOrder() {
		return index;
	}

	public String getSubtitle() {
		return detail.getSubtitle();
	}

	public float getRatio() {
		return detail.getRatio();
	}

	public void setCategory(Asset category) {
		this.category = category;
	}

	public void setDetail(SectionDetail detail) {
		this.detail = detail;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Equal when the details are equal and the indexes match; book, title and category are not
	 * compared. null and other classes are never equal.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof Section2))
			return false;
		// Calls equals on this object's detail, so that detail must be set.
		return this.detail.equals(((Section2)other).getDetail()) && this.index == ((Section2)other).getOrder();
	}

	/**
	 * From the same detail and index that equals compares.
	 */
	public int hashCode() {
		// Example: a detail hash of 5 and an index of 2 give 31 * 5 + 2 = 157; a null detail
		// counts as 0.
		return 31 * (detail == null ? 0 : detail.hashCode()) + index;
	}

}
