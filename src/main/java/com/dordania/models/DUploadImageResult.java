package com.dordania.models;

/**
 * The upload server's JSON reply; field names are the JSON keys. name is the stored image name.
 */
public class DUploadImageResult {

	public String result;
	public String fail_text;
	public String name;
}
