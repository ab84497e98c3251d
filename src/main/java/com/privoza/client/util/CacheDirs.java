/*
 * Returns named subdirectories of the app cache, preferring external storage and falling back to
 * the internal cache when getExternalCacheDir returns null.
 */
package com.privoza.client.util;

import android.content.Context;

import com.privoza.client.TxpApp;

import java.io.File;

public class CacheDirs {

	public static File getImageCacheDir() {
		File baseDir;
		Context context = TxpApp.instance;
		baseDir = context.getExternalCacheDir();
		if (baseDir == null) {
			baseDir = context.getCacheDir();
		}
		File cacheDir = new File(baseDir,"images");
		return ensureDir(cacheDir);
	}

	public static File getUploaderCacheDir() {
		File baseDir;
		Context context = TxpApp.instance;
		baseDir = context.getExternalCacheDir();
		if (baseDir == null) {
			baseDir = context.getCacheDir();
		}
		File cacheDir = new File(baseDir,"uploader");
		return ensureDir(cacheDir);
	}

	public static File ensureDir( File dir){
		if(dir.exists()){
			if(dir.isDirectory()){
				return dir;
			}
			// A plain file with the directory's name would block mkdirs, so it is removed first.
			dir.delete();
		}

		dir.mkdirs();

		return dir;
	}
}
