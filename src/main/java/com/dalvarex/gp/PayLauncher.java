/*
 * Places a payment order with the server and, if it is accepted, opens MorePay with the order's
 * pay URL, order id and payment method. The constructor does all the work: it stores the listener,
 * posts the order form, and then, on the main-thread callback, either starts MorePay or reports
 * failure. notifyPayResult is the single way out, used here for every order failure and by anyone
 * who later learns the outcome; it gives the stored listener one result and clears it.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.content.Intent;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 向服务器下单，再用 MorePay 打开订单的支付页面；MorePay 关闭后查单，结果经 notifyPayResult 交给 PayListener
 */
public class PayLauncher {
    /**
     * Static so that the static notifyPayResult can reach it; each new PayLauncher replaces it, so
     * only the latest launch receives a result.
     */
    private static PayListener payListener;

    public PayLauncher(final Activity context, String sku, String serverId, String cp_orderId, String cText, PayListener listener) {
        payListener = listener;
        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", UgameUtil.getInstance().GAME_ID);
        params.put("Ugamekey", UgameUtil.getInstance().CLIENT_SECRET);
        params.put("sku", sku);
        params.put("serverId", serverId);
        params.put("cpOrderId", cp_orderId);
        params.put("cText", cText);
        UhttpUtil.post(UgameUtil.getInstance().PAY_ORDER, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("下单失败：" + e);
                notifyPayResult(2);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing Status, payUrl, orderId or payment field makes getString throw
                    // JSONException, which the catch below also reports as failure 2.
                    if (!"1".equals(object.getString("Status"))) {
                        notifyPayResult(2);
                        return;
                    }
                    Intent intent = new Intent(context, MorePay.class);
                    intent.putExtra("payUrl", object.getString("payUrl"));
                    intent.putExtra("orderId", object.getString("orderId"));
                    intent.putExtra("payMent", object.getString("payment"));
                    context.startActivity(intent);
                } catch (JSONException e) {
                    LogUtil.e("下单应答无效：" + response);
                    notifyPayResult(2);
                }
            }
        });
    }

    /**
     * @param result 1 支付成功，2 支付失败
     */
    public static void notifyPayResult(int result) {
        // Reading and clearing the field before calling back means each launch reports at most
        // once; a later duplicate report finds null and returns.
        PayListener listener = payListener;
        payListener = null;
        if (listener == null) {
            return;
        }
        if (result == 1) {
            listener.success("支付成功");
        } else {
            listener.error("支付失败");
        }
    }
}
