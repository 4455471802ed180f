/*
 * Describes one page for a response. It holds the folio, page number, image addresses at several
 * sizes and the image size. It also holds media, popups and links, each in a default and a
 * landscape variant, plus article ids, spread and a share address. Every member is a stored value
 * with a get/set pair. The hasLinks flag is set on its own and not computed from the link lists,
 * so the two can disagree when callers set them separately.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.util.Point;

import java.io.Serializable;
import java.util.List;

public class PageMetadata extends WSBase implements Serializable {
    
    /**
     * A string, so the page label can differ from the numeric pageNumber.
     */
    private String folio;

    private int pageNumber;

    private String image;

    /**
     * image, imageLow, tnImage and tnImage2 are independent strings; none is derived from another
     * in this class.
     */
    private String imageLow;
    
    private String tnImage;

    private String tnImage2;

    private Point imageSize;

    /**
     * These six lists are package-private, so same-package code may assign them without the
     * setters. Each default-orientation list has a landscape counterpart.
     */
    List<MediaData> media;

    List<MediaData> landscapeMedia;

    List<MediaData> popups;

    List<MediaData> landscapePopups;

    List<LinkData> links;

    List<LinkData> landscapeLinks;

    /**
     * Both arrays are stored and returned by reference with no copy, and the Integer elements of
     * spread may be null.
     */
    private String[] articleIds;

    private Integer[] spread;

    /**
     * Defaults to false and is not updated by setLinks or setLandscapeLinks.
     */
    private boolean hasLinks;

    private String shareUrl;

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> mediaList) {
        this.media = mediaList;
    }
    
    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }   

    public String getImageLow() {
        return imageLow;
    }

    public void setImageLow(String imageLow) {
        this.imageLow = imageLow;
    }

    public String getTnImage() {
        return tnImage;
    }
    
    public void setTnImage(String tnImage) {
        this.tnImage = tnImage;
    }

    public String getTnImage2() {
        return tnImage2;
    }
    
    public void setTnImage2(String tnImage2) {
        this.tnImage2 = tnImage2;
    }

    public void setArticleIds(String[] articleIds) {
        this.articleIds = articleIds;
    }
    
    public String[] getArticleIds() {
        return articleIds;
    }
    
    public void setSpread(Integer[] spread) {
        this.spread = spread;
    }
    
    public Integer[] getSpread() {
        return spread;
    }
    
    public void setImageSize(Point imageSize) {
        this.imageSize = imageSize;
    }
    
    public Point getImageSize() {
        return imageSize;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    public void setLinks(List<LinkData> links) {
        this.links = links;
    }

    public List<LinkData> getLandscapeLinks() {
        return landscapeLinks;
    }

    public void setLandscapeLinks(List<LinkData> landscapeLinks) {
        this.landscapeLinks = landscapeLinks;
    }

    public List<MediaData> getLandscapeMedia() {
        return landscapeMedia;
    }

    public void setLandscapeMedia(List<MediaData> landscapeMediaList) {
        this.landscapeMedia = landscapeMediaList;
    }

    public void setPopups(List<MediaData> popups) {
        this.popups = popups;
    }

    public List<MediaData> getPopups() {
        return popups;
    }

    public void setLandscapePopups(List<MediaData> landscapePopups) {
        this.landscapePopups = landscapePopups;
    }

    public List<MediaData> getLandscapePopups() {
        return landscapePopups;
    }

    public boolean getHasLinks() {
        return hasLinks;
    }

    public void setHasLinks(boolean hasLinks) {
        this.hasLinks = hasLinks;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

}
