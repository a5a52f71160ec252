package com.dordania.models;

/**
 * One entry of a popup menu; menuCode tells the click handler which entry was chosen.
 */
public class DMenuInfo {

	public String menuName = "";
	public int menuCode = 0;
}
