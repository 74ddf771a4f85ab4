/*
 * Decides whether the app counts as a comfy install by looking among installed packages for one
 * exact package name and accepting it only when it is signed with the same certificate as this
 * app.
 */
package com.ua.landador.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class Vendor
{
	public static boolean isInstallFromComfy(Context context)
	{
		final String proPackage = "com.price.comfy";
		boolean hasSign = false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);

		for(PackageInfo p : packages)
		{
			if(p.packageName.equals(proPackage))
			{
				// A package with the right name but another signature does not count, so the loop
				// keeps going and the result stays false.
				if(pm.checkSignatures(context.getPackageName(), p.packageName) == PackageManager.SIGNATURE_MATCH)
				{
					hasSign = true;
					break;
				}
			}
		}

		return hasSign;
	}
}
