// Stand-in for the cocos2d-x engine's text bitmap helper: only the Paint it makes for a font and size.
package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Cocos2dxBitmap {
	public static Paint newPaint(String fontName, int fontSize, int horizontalAlignment) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		return paint;
	}
}
