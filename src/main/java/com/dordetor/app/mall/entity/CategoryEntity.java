/*
 * A plain Serializable holder for a category's id, parent id and name, filled through setters,
 * with serialVersionUID pinned at 1.
 */
package com.dordetor.app.mall.entity;

import java.io.Serializable;

public class CategoryEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int parentId;
	private String cateName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}
}
