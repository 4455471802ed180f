/*
 * Converts a stored page link into an integer rectangle for output and resolves which page the
 * link targets. Each converting constructor rejects a null link and copies the id, link and alt
 * text. It then scales both corners through Percent with an x offset, plus a y offset in the last
 * form. Finally it resolves the destination page against the given asset. The int form rounds
 * through Percent.roundedPercent, the first float form truncates with a cast, and the second
 * floors the first corner and ceils the second.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.entity.Asset;
import com.lorsavia.webreader.entity.PageLink;
import com.lorsavia.webreader.entity.Section2;
import com.lorsavia.webreader.util.Percent;

import java.io.Serializable;
import java.util.List;

/**
 * Link rectangle in output coordinates. destPageNumber is boxed and stays null until
 * resolveDestPage finds a page; until then getDestPageNumber gives -1, a link with no target page.
 */
public class LinkData implements Serializable {

    private int linkId;

    private Integer destPageNumber;

    private String link;

    private String alt;

    private float adjW;
    
    private float adjH;
    
    private int x;

    private int y;
    
    private int x2;

    private int y2;


    /**
     * Leaves every field at its default: coordinates are 0, strings null and destPageNumber null,
     * so getDestPageNumber returns -1.
     */
    public LinkData() {
    }

    /**
     * startX is added after rounding, so the offset shifts the box horizontally without being
     * scaled; y values get no offset in this form.
     */
    public LinkData(PageLink pageLink, int scaleX, int scaleY, int startX, Asset asset) {
        if (pageLink == null) {
            throw new IllegalArgumentException("PageLink: links can not be null");
        }
        copyFrom(pageLink);
        x = Percent.roundedPercent(pageLink.getX(), scaleX) + startX;
        y = Percent.roundedPercent(pageLink.getY(), scaleY);
        x2 = Percent.roundedPercent(pageLink.getX2(), scaleX) + startX;
        y2 = Percent.roundedPercent(pageLink.getY2(), scaleY);
        resolveDestPage(pageLink, asset);
    }

    /**
     * The cast truncates toward zero after startX is added, so a computed x of 12.9 becomes 12; y
     * is truncated with no offset.
     */
    public LinkData(PageLink pageLink, float scaleX, float scaleY, float startX, Asset asset) {
        if (pageLink == null) {
            throw new IllegalArgumentException("PageLink: links can not be null");
        }
        copyFrom(pageLink);
        x = (int) (Percent.percentOf(pageLink.getX(), scaleX) + startX);
        y = (int) Percent.percentOf(pageLink.getY(), scaleY);
        x2 = (int) (Percent.percentOf(pageLink.getX2(), scaleX) + startX);
        y2 = (int) Percent.percentOf(pageLink.getY2(), scaleY);
        resolveDestPage(pageLink, asset);
    }

    /**
     * Flooring x and y and ceiling x2 and y2 makes the integer box cover the float box; for
     * example, corners at 10.4 and 20.2 become 10 and 21.
     */
    public LinkData(PageLink pageLink, float scaleX, float scaleY, float startX, float startY, Asset asset) {
        if (pageLink == null) {
            throw new IllegalArgumentException("PageLink: links can not be null");
        }
        copyFrom(pageLink);
        x = (int) Math.floor(Percent.percentOf(pageLink.getX(), scaleX) + startX);
        y = (int) Math.floor(Percent.percentOf(pageLink.getY(), scaleY) + startY);
        x2 = (int) Math.ceil(Percent.percentOf(pageLink.getX2(), scaleX) + startX);
        y2 = (int) Math.ceil(Percent.percentOf(pageLink.getY2(), scaleY) + startY);
        resolveDestPage(pageLink, asset);
    }

    private void copyFrom(PageLink pageLink) {
        linkId = pageLink.getLinkId();
        link = pageLink.getLink();
        alt = pageLink.getAlt();
    }

    // A single target section gives the page directly; otherwise pick the one belonging to the given asset.
    private void resolveDestPage(PageLink pageLink, Asset asset) {
        // A null destination leaves destPageNumber null, which getDestPageNumber reports as -1.
        if (pageLink.getDestination() != null) {
            List<Section2> list = pageLink.getDestination().getSections();
            // With exactly one section, its index is used without consulting asset, so asset may
            // be null on this path. An empty list falls through to a loop that runs zero times.
            if (list.size() == 1) {
                setDestPageNumber(list.get(0).getIndex());
            } else {
                // The first matching section wins because of the break. If none matches,
                // destPageNumber keeps its earlier value, which is null when called from a
                // constructor. asset is dereferenced here, so it must be non-null whenever there
                // are two or more sections.
                for (Section2 section2 : list) {
                    if (section2.getCategory().getId() == asset.getId()) {
                        setDestPageNumber(section2.getIndex());
                        break;
                    }
                }
            }
        }
    }


    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setAlt(String aAlt) {
        this.alt = aAlt;
    }

    public String getAlt() {
        return alt;
    }

    public String getLink() {
        return link;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
    
    public void setDestPageNumber(int destPageNumber) {
        this.destPageNumber = destPageNumber;
    }
    
    /**
     * Unboxes only after the null check, so a link with no resolved page never throws here.
     */
    public int getDestPageNumber() {
        return destPageNumber == null ? -1 : destPageNumber;
    }

    /**
     * adjW and adjH are set only through their setters; no constructor touches them, so they stay
     * 0 unless set.
     */
    public float getAdjW() {
        return adjW;
    }

    public void setAdjW(float adjW) {
        this.adjW = adjW;
    }

    public float getAdjH() {
        return adjH;
    }

    public void setAdjH(float adjH) {
        this.adjH = adjH;
    }
}
