/*
 * Reports whether the app currently holds the external storage write permission, checked at
 * runtime.
 */
package com.bralevo.installer.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

	public static boolean arePermissionsGranted(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
