/*
 * Holds one card's data: its place on a page as left, top, right and bottom floats, its order and
 * level, descriptive text, display flags, and lists of section details, elements and attachments.
 * Constructors and setters only store values. The one getter with logic is getUrl, which builds a
 * Module.action address from the owning Asset's base URL when the card is of module kind and has
 * no URL of its own. Every other getter returns its field as stored, so fields never set stay null
 * or at their defaults.
 */
package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PopupCard implements Serializable {

	/**
	 * Null until setPages is called; neither constructor fills it, unlike elements.
	 */
	private List<SectionDetail> pages;
	/**
	 * Starts as an empty list, so getElements returns null only if setElements was given null; the
	 * list itself is returned, so callers that add to it change this card.
	 */
	private List<Element> elements = new ArrayList<Element>();
	/**
	 * Null until setAttachments is called, so callers should check before iterating.
	 */
	private List<Resource> attachments;
    /**
     * Null until set, so getVisible can return null as well as true or false.
     */
    private Boolean visible;
    
	private String label;

	/**
	 * Defaults to true, so a new card counts as active until setActive says otherwise.
	 */
	private Boolean active = true;
	
    /**
     * A primitive, so it reads as false rather than null until setSelected is called.
     */
    private boolean selected = false;

    /**
     * Boxed, so a card made by the no-argument constructor reports null; both other constructors
     * and the setter take an int.
     */
    private Integer popupcardId;
    private Asset book;
    private String url;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private String title;
    private int order;
    private String type;
    private int level;
    /**
     * getUrl compares this with the exact, case-sensitive text "module" to decide whether to build
     * a URL.
     */
    private String module;
    /**
     * These three page fields are boxed and may be null; the short constructor leaves all three
     * null.
     */
    private Integer pageNumber;
    private Integer endPage;
    private Integer startPage;
    private String subtitle;
    private String author;
    private String description;
    private String keywords;
    private String category;
    /**
     * These Boolean flags can each be null as well as true or false; only the full constructor
     * sets them.
     */
    private Boolean published;
    private Boolean locked;
    private String color;
    private String icon;
    private Boolean enabled;

	public PopupCard() {
    } 

    /**
     * Sets every scalar field but not pages, attachments, visible, label or summary; elements
     * stays an empty list, active stays true and selected stays false.
     */
    public PopupCard(int popupcardId, Asset book, 
            String url, float left, float top, float right, 
            float bottom, String title, int order, String type, 
            int level, String module, Integer pageNumber, Integer endPage, 
            Integer startPage, String subtitle, String author, String description, 
            String keywords, String category, 
            Boolean published, Boolean locked, String color, String icon, Boolean enabled) {
       this.popupcardId = popupcardId;
       this.book = book;
       this.url = url;
       this.left = left;
       this.top = top;
       this.right = right;
       this.bottom = bottom;
       this.title = title;
       this.order = order;
       this.type = type;
       this.level = level;
       this.module = module;
       this.pageNumber = pageNumber;
       this.endPage = endPage;
       this.startPage = startPage;
       this.subtitle = subtitle;
       this.author = author;
       this.description = description;
       this.keywords = keywords;
       this.category = category;
       this.published = published;
       this.locked = locked;
       this.color = color;
       this.icon = icon;
       this.enabled = enabled;
    }

    /**
     * Leaves book and module null, so getUrl on such a card returns url unchanged, even when url
     * is empty.
     */
    public PopupCard(int popupcardId, String url, float left, float top, float right, 
            float bottom, int order, String type, int level) {
        this.popupcardId = popupcardId;
        this.url = url;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.order = order;
        this.type = type;
        this.level = level;
    }
    
  
    public Integer getPopupcardId() {
		return popupcardId;
	}

	public void setPopupcardId(int popupcardId) {
		this.popupcardId = popupcardId;
	}

	public Asset getBook() {
		return book;
	}

	public void setBook(Asset book) {
		this.book = book;
	}

	public List<SectionDetail> getPages() {
		return pages;
	}

	public void setPages(List<SectionDetail> pages) {
		this.pages = pages;
	}

	public String getUrl() {
		// A URL is built only when url is null or all whitespace and module equals "module", and
		// then book must be set. Example: url "  ", module "module", base URL B and id 12 give
		// "B/Module.action?popupcardId=12". A null id is written as the text null. In every other
		// case url is returned as stored, null included.
		return ((this.url == null || this.url.trim().equals("")) && "module".equals(this.module)) ? this.book.getBaseUrl() + "/Module.action?popupcardId=" + popupcardId : this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public float getRight() {
		return right;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public float getBottom() {
		return bottom;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getEndPage() {
		return endPage;
	}

	public void setEndPage(Integer endPage) {
		this.endPage = endPage;
	}

	public Integer getStartPage() {
		return startPage;
	}

	public void setStartPage(Integer startPage) {
		this.startPage = startPage;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Boolean getPublished() {
		return published;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	public List<Resource> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Resource> attachments) {
		this.attachments = attachments;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getVisible() {
	    return this.visible;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
	public Boolean getActive() {
		return this.active;
	}

	/**
	 * The parameter is a Boolean but the field is a primitive, so passing null throws a
	 * NullPointerException on unboxing.
	 */
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	public boolean isSelected() {
		return this.selected;
	}
	
	/**
	 * Set only through setSummary; no constructor touches it.
	 */
	private String summary;
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getSummary() {
		return this.summary;
	}
}
