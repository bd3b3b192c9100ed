/*
 * True only when external storage is mounted with read and write access.
 */
package com.torbetix.albumlengkap.nissasabyan;

import android.os.Environment;

public class StorageUtils
{
	public static boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
