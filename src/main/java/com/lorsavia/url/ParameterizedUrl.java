/*
 * Builds a URL query from a template and a value list. The template is split on the ##PARAM##
 * marker into key prefixes, and each key is joined to the value at the same index. setTemplate and
 * setValues both rebuild the query, so they can be called in either order, and getFullUrl appends
 * the last built query to the base URL after a question mark.
 */
package com.lorsavia.url;

public class ParameterizedUrl {

    private String baseUrl;
    private String[] values;
    private String[] keys;
    
    private String userId;
    
    private int width;
    private int height;
    private int quality;
    
    boolean enabled = true;
    
    private String template;
    private String query = "";

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
    
    public String getQuery() {
        return query;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
        if (template != null) {
            keys = template.split("##PARAM##");
            buildQuery();
        }
    }

    public void setValues(String[] values) {
        this.values = values;
        buildQuery();
    }

    
    /**
     * Pairs items up to the length of the shorter array. Example: template
     * "&a=##PARAM##&u1=##PARAM##" splits into "&a=" and "&u1=", because the trailing empty piece
     * is dropped, so values {"x", "42"} give "&a=x&u1=42" and set userId to 42. If either array is
     * null, the previous query is kept.
     */
    private void buildQuery() {
        StringBuilder builder = new StringBuilder();
        if (keys != null && values != null) {
            int size = keys.length;
            
            if (values.length < size) {
                size = values.length;
            }
            
            for(int i=0; i<size; i++) {
                if (keys[i].equals("&u1=")) {
                    userId = values[i];
                }
                builder.append(keys[i] + values[i]);
            }
            query = builder.toString();
        }
    }

    public String getFullUrl() {
        return (baseUrl == null) ? null : baseUrl + "?" + getQuery();
    }
}
