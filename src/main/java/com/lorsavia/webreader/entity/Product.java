package com.lorsavia.webreader.entity;

import java.io.Serializable;

/**
 * A product that can be subscribed to; its id, name and type.
 */
public class Product implements Serializable {

	private Integer id;

	private String name;

	private String type;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
