package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A named, ranked set of License items.
 */
public class ItemGroup implements Serializable {

    private int rank;
    private String name;
    /**
     * Starts as an empty set, so getItems is non-null after the first two constructors; the
     * three-argument constructor and setItems keep the given set itself, which may be null.
     */
    private Set<License> items = new HashSet<License>(0);

    public ItemGroup() {
    }

    public ItemGroup( int rank, String name ) {
        this.rank = rank;
        this.name = name;
    }

    public ItemGroup( int rank, String name, Set<License> items) {
        this.rank = rank;
        this.name = name;
        this.items = items;
    }

    /** 
     * @return Returns the rank.
     */
    public int getRank() {
        return rank;
    }

    /** 
     * @param rank The rank to set.
     */
    public void setRank( int rank ) {
        this.rank = rank;
    }

    /** 
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /** 
     * @param name The name to set.
     */
    public void setName( String name ) {
        this.name = name;
    }

    /** 
     * @return Returns the items.
     */
    public Set<License> getItems() {
        return items;
    }

    /** 
     * @param items The items to set.
     */
    public void setItems( Set<License> items ) {
        this.items = items;
    }

}
