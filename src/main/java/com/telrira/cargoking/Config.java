package com.telrira.cargoking;

public class Config {
	private static Config instance;

	// the channel this build is for, and its version (the manifest's versionName)
	public String publisher = "aiyouxi";
	public String version = "1.0";

	public static Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}
}
