/*
 * Holds a recommended product's name, link and picture address as public fields with setters.
 */
package com.zenderel.bean;

/**
 * 推荐产品
 */
public class Recomand {
	/** 名称、链接、图片地址 */
	public String name, link, url;

	public void setName(String name) {
		this.name = name;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
