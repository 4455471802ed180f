package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A position on a page, held as float x and y; the no-argument form leaves page null and both
 * coordinates 0.
 */
public class PagePoint implements Serializable {

    private Page page;
    private float x;
    private float y;

    public PagePoint() {
    }

    public PagePoint( Page page, float x, float y ) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    /** 
     * @return Returns the page.
     */
    public Page getPage() {
        return page;
    }

    /** 
     * @param page The page to set.
     */
    public void setPage( Page page ) {
        this.page = page;
    }

    /** 
     * @return Returns the x.
     */
    public float getX() {
        return x;
    }

    /** 
     * @param x The x to set.
     */
    public void setX( float x ) {
        this.x = x;
    }

    /** 
     * @return Returns the y.
     */
    public float getY() {
        return y;
    }

    /** 
     * @param y The y to set.
     */
    public void setY( float y ) {
        this.y = y;
    }
}
