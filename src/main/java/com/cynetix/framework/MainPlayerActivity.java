/*
 * Extends Unity's native activity to pass its start, stop and activity-result events on to
 * registered handlers, which the billing and Play Games wrappers add through reflection.
 */
package com.cynetix.framework;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.LinkedList;
import java.util.List;

public class MainPlayerActivity extends UnityPlayerNativeActivity
{
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// Created after super.onCreate; a handler registered before onCreate would meet a null
		// list.
		mActivityMessagesHandlers = new LinkedList<ActivityMessagesHandler>();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Handlers run after the activity's own start, in registration order.
		for(ActivityMessagesHandler handler : mActivityMessagesHandlers)
			handler.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		for(ActivityMessagesHandler handler : mActivityMessagesHandlers)
			handler.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for(ActivityMessagesHandler handler : mActivityMessagesHandlers)
			handler.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Duplicates are not filtered, so a handler added twice gets each event twice.
	 */
	public void addActivityMessagesHandler(ActivityMessagesHandler handler)
	{ mActivityMessagesHandlers.add(handler); }
	
	protected List<ActivityMessagesHandler> mActivityMessagesHandlers;
}
