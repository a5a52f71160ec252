/*
 * Plain holder for an album's name and entry count, plus one image's path and pixel dimensions.
 */
package com.dordania.models;

public class DAlbumInfo {
	
	public String albumName;
	public int albumSize;
	public String imagePath;
	public int imageWidth;
	public int imageHeight;
}
