package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A licence item of an ItemGroup.
 */
public class License implements Serializable {
}
