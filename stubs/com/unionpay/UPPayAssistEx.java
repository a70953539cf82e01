// Stand-in for UnionPay's UPPayAssistEx: opens the stand-in pay screen, which always answers "cancel".
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(context, PayActivity.class).putExtra("tn", orderInfo).putExtra("mode", mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 10);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return 0;
    }
}
