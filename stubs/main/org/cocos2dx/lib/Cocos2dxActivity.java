// Stand-in for the cocos2d-x engine's activity (no registry serves the engine's Java library):
// a plain Activity whose GL thread is one worker thread, enough for the game's code to run.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	private final ExecutorService glThread = Executors
			.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
