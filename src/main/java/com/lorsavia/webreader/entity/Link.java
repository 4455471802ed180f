package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * Ties a Source to a Target within an Asset book, with a Resource attachment; any of the four may
 * be null, since the no-argument constructor leaves them all unset.
 */
public class Link implements Serializable {

    private Source source;
    private Asset book;
    private Target target;
    private Resource attachment;

    public Link() {
    }

    /**
     * Arguments are stored as given, without checks.
     */
    public Link( Source source, Asset book, Target target, Resource attachment ) {
        this.source = source;
        this.book = book;
        this.target = target;
        this.attachment = attachment;
    }

    /** 
     * @return Returns the source.
     */
    public Source getSource() {
        return source;
    }

    /** 
     * @param source The source to set.
     */
    public void setSource( Source source ) {
        this.source = source;
    }

    /** 
     * @return Returns the book.
     */
    public Asset getBook() {
        return book;
    }

    /** 
     * @param book The book to set.
     */
    public void setBook( Asset book ) {
        this.book = book;
    }

    /** 
     * @return Returns the target.
     */
    public Target getTarget() {
        return target;
    }

    /** 
     * @param target The target to set.
     */
    public void setTarget( Target target ) {
        this.target = target;
    }

    /** 
     * @return Returns the attachment.
     */
    public Resource getAttachment() {
        return attachment;
    }

    /** 
     * @param attachment The attachment to set.
     */
    public void setAttachment( Resource attachment ) {
        this.attachment = attachment;
    }

}
