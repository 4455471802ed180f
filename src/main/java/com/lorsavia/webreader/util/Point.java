/*
 * A mutable pair of int coordinates that starts at (0, 0) unless both are given; it does not
 * override equals, so points compare by identity.
 */
package com.lorsavia.webreader.util;

public class Point {
    
    private int x;
    private int y;

    public Point() {
        this.x = 0;
        this.y = 0;
    }
    
    public Point(int x, int y) {
        super();
        this.x = x;
        this.y = y;
    }
    
    public int getX() {
        return x;
    }
    
    public void setX(int x) {
        this.x = x;
    }
    
    public int getY() {
        return y;
    }
    
    public void setY(int y) {
        this.y = y;
    }
        
}
