/*
 * Shared static storage paths and the device SDK level, computed once at class load; none is
 * final, so any caller can reassign them.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class MyConstants {

public static int currentapiVersion = Build.VERSION.SDK_INT;


public static String MAIN_DIRECTORY_PATH=Environment.getExternalStorageDirectory()+ "/Birthday Song Maker/";
public static String CACHE_DIR=Environment.getExternalStorageDirectory()+ "/Birthday Song Maker/.cache/";
public static String IMAGE_CACHE_DIR=Environment.getExternalStorageDirectory()+ "/Birthday Song Maker/.images/";
	
	

/**
 * Resolves to "Birthday/.images", a different folder from IMAGE_CACHE_DIR.
 */
public static File FILE_IMAGE_CACHE_DIR=new File(Environment.getExternalStorageDirectory()+ "/Birthday/" +".images");


}
