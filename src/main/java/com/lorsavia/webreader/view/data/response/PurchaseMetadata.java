/*
 * Adds a start date, an end date and a list of verified purchases to SubscriberMetadata, storing
 * each exactly as given.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.util.data.VerifiedPurchase;

import java.util.ArrayList;

public class PurchaseMetadata extends SubscriberMetadata {
  
    /**
     * Dates are kept as strings; this class applies no parsing, ordering check or format rule.
     */
    private String startDate;
    
    private String endDate;

    /**
     * Package-private and typed as ArrayList, so both the setter and same-package code must supply
     * that concrete class.
     */
    ArrayList<VerifiedPurchase> verifiedPurchases;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public ArrayList<VerifiedPurchase> getVerifiedPurchases() {
        return verifiedPurchases;
    }

    public void setVerifiedPurchases(ArrayList<VerifiedPurchase> verifiedPurchases) {
        this.verifiedPurchases = verifiedPurchases;
    }
    
}
