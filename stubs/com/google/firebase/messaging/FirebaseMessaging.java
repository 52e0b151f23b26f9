/*
 * Stand-in for the push service's client (Firebase Cloud Messaging), which is not rebuilt here.
 * getToken() hands out a token made on the device, as a completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
	private static FirebaseMessaging instance;

	private final String token = "device-" + UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseMessaging getInstance()
	{
		if (instance == null) instance = new FirebaseMessaging();
		return instance;
	}

	public Task<String> getToken()
	{
		return Tasks.forResult(token);
	}
}
