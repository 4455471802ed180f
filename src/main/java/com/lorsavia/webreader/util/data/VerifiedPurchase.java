package com.lorsavia.webreader.util.data;

import java.io.Serializable;

/**
 * A purchase the server has verified, listed in a purchase reply. Nothing reads its contents.
 */
public class VerifiedPurchase implements Serializable {
}
