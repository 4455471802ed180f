package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A page of a book.
 */
public class Page implements Serializable {
}
