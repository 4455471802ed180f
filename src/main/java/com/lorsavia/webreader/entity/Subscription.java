/*
 * Links a Product with a SKU and start, end and renew dates. Equality and hashing look only at the
 * product's id, name and type, so two subscriptions that differ only in SKU or dates are equal.
 * Both objects must have a non-null product.
 */
package com.lorsavia.webreader.entity;

import java.io.Serializable;
import java.util.Date;

public class Subscription implements Serializable {
	
	private Product product;
	private String sku;
	private Date startDate;
	private Date endDate;
	private Date renewDate;
	
	public Subscription() {}
	public Subscription(Product product) {
		this.product = product;
	}
	public Subscription(Product product, String sku) {
		this.product = product;
		this.sku = sku;
	}
	
	public Product getProduct() {
		return product;
	}
	public void setProduct(Product product) {
		this.product = product;
	}
	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setRenewDate(Date renewDate) {
		this.renewDate = renewDate;
	}
	public Date getRenewDate() {
		return renewDate;
	}
	
	@Override
	public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Subscription)) {
            return false;
        }
        final Subscription other = (Subscription) obj;
        // Each of the three product fields matches when both sides return the same reference,
        // which covers both being null, or when both are non-null and equals agrees.
        return 
            (
            	 ( this.product.getId() == other.product.getId() ) || 
            	 ( this.product.getId() != null && other.product.getId() != null &&
            	   this.product.getId().equals(other.product.getId()) )
            )
            &&
            (
           		 ( this.product.getName() == other.product.getName() ) || 
           		 ( this.product.getName() != null && other.product.getName() != null &&
           		   this.product.getName().equals(other.product.getName()) )
        	)
        	&& 
        	(
           		 ( this.product.getType() == other.product.getType() ) || 
           		 ( this.product.getType() != null && other.product.getType() != null &&
           		   this.product.getType().equals(other.product.getType()) )
        	);
	}
	
	@Override
	public int hashCode() {
		int hashno = 7;
		// The result starts from 17 * 37 = 629 plus the id's hash; name and then type each
		// multiply the running value by 37 and add their own hash. With all three null the result
		// is 629 * 37 * 37 = 861101.
		hashno = 17 * 37 + (product.getId() == null ? 0 : product.getId().hashCode());
		hashno = hashno * 37 + (product.getName() == null ? 0 : product.getName().hashCode());
		hashno = hashno * 37 + (product.getType() == null ? 0 : product.getType().hashCode());
		return hashno;
	}
	
}
