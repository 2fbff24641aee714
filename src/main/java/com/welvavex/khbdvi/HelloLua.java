/*
 * Engine activity that, on each onCreate, stores itself in a static field that HttpApi reads for
 * resources.
 */
package com.welvavex.khbdvi;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HelloLua extends Cocos2dxActivity {
	public static HelloLua activity; // 供JNITools使用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}
}
