// Stand-in for ICBC JFT's PayNoActivity: no bank payment is made here, so every order answers onError (unpaid).
package com.icbc.ndf.jft;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.icbc.ndf.jft.contants.PayResultVO;
import com.icbc.ndf.jft.utils.OrderResultCallBack;

public class PayNoActivity {
    public static void payForItem(String method, Activity activity, String orderJson, OrderResultCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(() -> callBack.onError(new PayResultVO("-1", "unpaid: cancelled")));
    }
}
