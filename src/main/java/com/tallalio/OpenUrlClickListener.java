/*
 * Positive-button handler for ShowDialogTask. When a non-empty URL was given, it opens that URL
 * with an ACTION_VIEW intent started from the settings activity, and otherwise the click only
 * closes the dialog.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener {
	final ShowDialogTask owner;
	private final String url;

	OpenUrlClickListener(ShowDialogTask aOwner, String aUrl)
	{	
		owner = aOwner;
		url = aUrl;
	}


	public final void onClick(DialogInterface dialog, int which) {
		if (url != null && url.length() > 0) {
			Uri uri = Uri.parse(url);
			AppUtils.settingsActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
