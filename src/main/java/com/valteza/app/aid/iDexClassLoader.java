/*
 * Extends DexClassLoader so that every existing file named in the dex path is marked read-only
 * before the superclass loads it; the path itself is passed through unchanged.
 */
package com.valteza.app.aid;

import com.h.y.tool.Aid_StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;

public class iDexClassLoader extends DexClassLoader{
	public iDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
		// setFile must be static because it runs inside the super call, before this object exists.
		super(setFile(dexPath),optimizedDirectory,librarySearchPath,parent);
	}
	private static String setFile(String dexPath){
		// A path such as a.dex:b.dex is handled entry by entry, and missing entries are skipped
		// silently.
		if(dexPath.contains(":")){
			String[] dx = Aid_StringUtils.split(dexPath,':');
			for(String f : dx){
				File dF=new File(f);
				if(dF.exists()){
					dF.setReadOnly();
				}
			}
		}else{
			File dF=new File(dexPath);
			if(dF.exists()){
				dF.setReadOnly();
			}
		}
		return dexPath;
	}
}
