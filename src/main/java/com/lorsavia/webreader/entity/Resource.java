package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A resource attached to a link or a popup card.
 */
public class Resource implements Serializable {
}
