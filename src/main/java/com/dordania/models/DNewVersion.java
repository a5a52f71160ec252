/*
 * Details of an available app update from a protobuf NewVersion: name, feature text and download
 * link, plus an optional version code and file checksum.
 */
package com.dordania.models;

import com.dordania.proto.SystemProtos;

public class DNewVersion {
	
	public String versionName = "";
	public String featureText = "";
	public String downloadUrl = "";
	
	public int versionCode = 0;
	public String fileMD5 = "";
	
	public DNewVersion() {
	}

	public DNewVersion(String versionName, String featureText, String downloadUrl) {
		this.versionName = versionName;
		this.featureText = featureText;
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * The three text fields are read unconditionally, while versionCode stays 0 and fileMD5 stays
	 * "" when the proto omits them, as with the three-argument constructor.
	 */
	public DNewVersion(SystemProtos.NewVersion newVersion) {
		this.versionName = newVersion.getVersionName();
		this.featureText = newVersion.getFeatureText();
		this.downloadUrl = newVersion.getDownloadUrl();
		
		if(newVersion.hasVersionCode()) {
			this.versionCode = newVersion.getVersionCode();
		}
		 
		if(newVersion.hasCheckMd5()) {
			this.fileMD5 = newVersion.getCheckMd5();
		}
	}
}
