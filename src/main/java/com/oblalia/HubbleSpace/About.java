/*
 * Builds and shows an information dialog about the app for the given Context, with a fixed title,
 * a fixed multi-line message and one button.
 */
package com.oblalia.HubbleSpace;

import android.app.AlertDialog;
import android.content.Context;

public class About {

	public static void showAbout(Context context) {
		AlertDialog.Builder adb=new AlertDialog.Builder(context);
		adb.setTitle("About");
		String m = "Hubble Space" +
				"\nA huge collection of Hubble images: planets, stars, nebulae, galaxies and more." +
				"\nHubble is one of the largest and most versatile, and is well-known as both a vital research tool and a public relations boon for astronomy.\n" +
				"Click on image to view high resolution version\n" +
				"Go to menu to set image as wallpaper\n\n" +
				"Version 1.0.8b: Small bug fix \n\n" +
				"Contact me via author@mail.example";
			
		adb.setMessage(m);
		// With a null listener, tapping Ok only dismisses the dialog.
		adb.setPositiveButton("Ok", null);
		adb.show();		
	}
}
