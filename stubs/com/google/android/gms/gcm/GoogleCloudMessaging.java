// Stand-in for Google's GCM client and its server (play-services-gcm is not served): register
// answers an id made from the app's package name and the sender id, and refuses an empty sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// Makes a new object on each call, where the library keeps one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String senders = String.join(",", senderIds);
		if (senders.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String key = context.getPackageName() + ":" + senders;
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
