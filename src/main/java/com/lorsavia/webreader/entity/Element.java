package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * An element placed on a popup card.
 */
public class Element implements Serializable {
}
