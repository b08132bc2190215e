package com.weltenex.tools.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PDFTools {
	/**
	 * Opens the PDF at the url in an app that shows PDFs, or, when there is none, in whatever app views the url
	 * (usually the browser).
	 */
	public static void showPDFUrl(Context context, String url) {
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			if (!(context instanceof Activity))
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(viewIntent);
		}
	}
}
