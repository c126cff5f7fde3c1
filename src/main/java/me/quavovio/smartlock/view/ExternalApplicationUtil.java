/*
 * Opens the URI stored in a string resource with ACTION_VIEW, and a system chooser with no title
 * lets the user pick which app handles it.
 */
package me.quavovio.smartlock.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ExternalApplicationUtil {
  public static void actionView(Context context, int uriResourceId) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(context.getString(uriResourceId)));

    Intent chooser = Intent.createChooser(intent, null);
    context.startActivity(chooser);
  }
}
