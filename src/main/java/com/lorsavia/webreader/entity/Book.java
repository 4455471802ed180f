package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A book of the catalogue.
 */
public class Book implements Serializable {
}
