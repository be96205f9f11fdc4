/*
 * Callbacks a host activity relays to helpers: start, stop and activity results.
 */
package com.cynetix.framework;

import android.content.Intent;

public interface ActivityMessagesHandler
{
	public void onStart();
	public void onStop();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
