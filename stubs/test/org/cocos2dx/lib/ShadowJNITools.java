// Stand-in for the cocos2d-x engine's native side: a Robolectric shadow (named in robolectric.properties)
// that receives JNITools' native calls and keeps what it is handed, with the thread it came on.
package org.cocos2dx.lib;

import com.welvavex.JNI.JNITools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNITools.class)
public class ShadowJNITools {
	public static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	@Implementation
	protected static void nativeGameUpdate() {
		calls.add(Thread.currentThread().getName() + ": nativeGameUpdate()");
	}

	@Implementation
	protected static void nativeLoginViComplete(String userName, String sid, String fcm) {
		calls.add(Thread.currentThread().getName() + ": nativeLoginViComplete(" + userName
				+ ", " + sid + ", " + fcm + ")");
	}
}
