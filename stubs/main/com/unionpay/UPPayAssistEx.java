// Stand-in for UnionPay's payment SDK (a billing service, not served): opens the given pay screen with the order.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static void startPayByJAR(Activity activity, Class<?> payActivity,
			String spId, String sysProvider, String orderInfo, String mode) {
		activity.startActivity(new Intent(activity, payActivity)
				.putExtra("tn", orderInfo).putExtra("mode", mode));
	}
}
