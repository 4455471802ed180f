package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * The source end of a link.
 */
public class Source implements Serializable {
}
