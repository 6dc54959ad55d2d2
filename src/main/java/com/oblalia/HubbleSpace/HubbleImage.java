/*
 * Holds one image's fields parsed from the catalogue XML; any field whose tag is absent stays an
 * empty string.
 */
package com.oblalia.HubbleSpace;

public class HubbleImage{
	String id = "";
	String title = "";
	String link = "";
	String thumb = "";
	String small = "";
	String medium = "";
	String large = "";
	String pdf = "";
	String large_with_title = "";
	String hight_quality_tif = "";
	String hight_quality_jpg = "";
	
	HubbleImage() {		
	}

}
