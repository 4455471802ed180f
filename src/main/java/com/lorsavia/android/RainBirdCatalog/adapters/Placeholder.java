/*
 * Empty class with no fields or methods.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

public class Placeholder {
}
