/*
 * Menu entry whose id, caption and icon are fixed by the constructor and exposed through getters.
 */
package com.zenvavan.px.entity;

/**
 * 弹出菜单项：icon 为图标资源id(0 无)；PopupWinDialog 中 icon>0 表示突出显示的按钮
 */
public class MenuItem<T> {
	private int id;
	private String caption;
	private int icon;
	private boolean parent;

	public MenuItem(int id, String caption, int icon) {
		this.id = id;
		this.caption = caption;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public int getIcon() {
		return icon;
	}

	/** 有下级菜单：选中后菜单不关闭 */
	public boolean isParent() {
		return parent;
	}

}
