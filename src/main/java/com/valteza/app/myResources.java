/*
 * Looks up resources by name and type, either from the running app's context or from a separate
 * APK file on disk. The APK constructor builds a new AssetManager pointed at that file and pairs
 * it with the host's display metrics and configuration. It then takes the package name from the
 * archive, so name lookups resolve inside that APK.
 */
package com.valteza.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;

import java.lang.reflect.Method;

public class myResources 
{
	
	private Resources res = null;
	private AssetManager assetManager = null;
	private String packageName = null;
	private Context context;
	// 构造
	public myResources(Context mContext)
	{
		this.context = mContext; 
		this.assetManager = mContext.getAssets();
		this.res = mContext.getResources();
		this.packageName = mContext.getPackageName();
	}
	
	public myResources(Context mContext,String currApkPath)
	{
        this.context = mContext; 
        try
        {
        	// addAssetPath is reached through reflection because the new AssetManager starts empty
        	// and must be pointed at the APK before Resources can read from it.
        	this.assetManager = AssetManager.class.newInstance();
        	Method addAssetPath = AssetManager.class.getMethod("addAssetPath",String.class);
        	addAssetPath.invoke(assetManager,currApkPath);
        }catch(Exception e){}
        
        // Reusing the host's metrics and configuration makes density and locale qualifiers resolve
        // as they do for the running app.
        this.res = new Resources(assetManager,
      		  mContext.getResources().getDisplayMetrics(),
      		  mContext.getResources().getConfiguration());
        PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(currApkPath,
      		  PackageManager.GET_ACTIVITIES);
        // If the archive cannot be parsed, packageName stays null.
        if(packageInfo != null)
        {
      	  this.packageName = packageInfo.packageName;
        }
	}

	public AssetManager getAssetManager()
	{
		return this.assetManager;
	}
	
	public Resources getResources()
	{
		return this.res;
	}
	
	public int getId(String sourceId,String typeName)
	{
		return this.res.getIdentifier(sourceId,typeName,this.packageName);
	}
	
	public Object getResources(String sourceName,String typeName)
	{
		// "stringarray" is not an Android type name, so it is looked up as "array" but kept
		// unchanged for the branch below. For example, ("colors","stringarray") finds array/colors
		// and returns a String[].
		int showid = this.res.getIdentifier(sourceName,typeName.equals("stringarray") ? "array" : typeName,this.packageName);
		if(typeName.equals("drawable"))
		{
			return this.res.getDrawable(showid);
		}
		else if(typeName.equals("string"))
		{
			return this.res.getString(showid);
		}
		else if(typeName.equals("color"))
		{
			return this.res.getColor(showid);
		}
		else if(typeName.equals("stringarray"))
		{
			return this.res.getStringArray(showid);
		}
		else if(typeName.equals("layout"))
		{
		    // Inflating with a null parent leaves the returned view without parent layout params.
		    return LayoutInflater.from(context).inflate(this.res.getLayout(showid),null);
		}
		// Any other type name yields null after the identifier lookup.
		return null;
	}
	
}
