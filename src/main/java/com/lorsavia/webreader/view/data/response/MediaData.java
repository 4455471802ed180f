package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * A media or popup hotspot on a page or in an article: its url and type, the point it sits at and
 * the size of its area, with the corner of that area the close button takes.
 */
public class MediaData implements Serializable {

    private String url;

    private String title;

    private String popupType;

    private String closeButtonPosition;

    private float x;

    private float y;

    private int w;

    private int h;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPopupType() {
        return popupType;
    }

    public void setPopupType(String popupType) {
        this.popupType = popupType;
    }

    public String getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public void setCloseButtonPosition(String closeButtonPosition) {
        this.closeButtonPosition = closeButtonPosition;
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

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }
}
