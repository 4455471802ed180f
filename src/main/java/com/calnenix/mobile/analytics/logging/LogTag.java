package com.calnenix.mobile.analytics.logging;

/**
 * The Android log tag, defaulting to "calnenix". Equality and hash code depend only on the name;
 * null is allowed.
 */
public class LogTag {

	private String name = "calnenix";

	public LogTag() {

	}

	public LogTag(String tag) {
		this.name = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		LogTag other = (LogTag) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}
}
