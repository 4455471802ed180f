package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A publication an article belongs to.
 */
public class Publication implements Serializable {
}
