/*
 * Drives BindPhoneDialog against the test server: binding as a guest and as an account, the order
 * of the form checks made on the device, and server error codes shown as toasts. Results are read
 * from toasts, dialog visibility and the parameters the server last received for /phone/bind.
 */
package com.dalverex.test.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.Button;

import com.dalverex.dfcs.R;
import com.dalvarex.gp.ui.BindPhoneDialog;
import com.dalvarex.gp.utils.AESEncode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class BindPhoneTest extends AppTestBase {

    /** Opens the dialog, gets a code for the phone and fills the form. */
    private Dialog fillForm(String username, String password, String phone) throws Exception {
        new BindPhoneDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_username, username);
        type(dialog, R.id.edt_psw, password);
        type(dialog, R.id.edt_phone_num, phone);
        Button getCode = (Button) dialog.findViewById(R.id.btn_get_code);
        getCode.performClick();
        // "60秒" on the button means the code request succeeded and the countdown started, so
        // server.code(phone) can be read.
        await(() -> "60秒".equals(getCode.getText().toString()));
        type(dialog, R.id.edt_import_code, server.code(phone));
        return dialog;
    }

    @Test
    public void guestAndAccountBindPhone() throws Exception {
        // A fixed ANDROID_ID lets the guest bind be checked for sending it as Uuid.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        Dialog guest = fillForm("", "", "13800138001");
        click(guest, R.id.btn_bind);
        await(() -> !guest.isShowing());
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.lastParams("/phone/bind");
        assertEquals("device-42", sent.get("Uuid"));
        // A guest bind, with empty username and password, sends the device id and an empty
        // Password.
        assertEquals("", sent.get("Password"));

        Dialog account = fillForm("player1", "secret12", "13800138002");
        click(account, R.id.btn_bind);
        await(() -> !account.isShowing());
        sent = server.lastParams("/phone/bind");
        assertEquals("player1", sent.get("Username"));
        // An account bind sends the AES form of the password, checked by encrypting again because
        // the result is repeatable, and sends no Uuid.
        assertNotEquals("secret12", sent.get("Password"));
        assertEquals(new AESEncode().encrypt("secret12"), sent.get("Password"));
        assertFalse(sent.containsKey("Uuid"));
    }

    @Test
    public void bindChecksTheFormInOrderAndSendsNothing() throws Exception {
        new BindPhoneDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Snapshot of the last recorded bind; assertSame at the end proves that no case reached
        // the server.
        Map<String, String> lastSent = server.lastParams("/phone/bind");
        // Rows follow the dialog's check order (phone present, phone format, code, then username
        // and password presence and lengths), and each row breaks one rule: "abc" is 3 characters,
        // "12345" is 5.
        String[][] cases = {
                // username, password, phone, code, toast
                {"player1", "secret12", "", "1", "请输入手机号码"},
                {"player1", "secret12", "12800138000", "1", "手机号码格式不对"},
                {"player1", "secret12", "13800138000", "", "请输入手机验证码"},
                {"player1", "", "13800138000", "1", "用户名和密码不能为空"},
                {"abc", "secret12", "13800138000", "1", "用户名须为4到20位"},
                {"abcdefghijklmnopqrstu", "secret12", "13800138000", "1", "用户名须为4到20位"},
                {"player1", "12345", "13800138000", "1", "密码须为6到12位"},
                {"player1", "1234567890123", "13800138000", "1", "密码须为6到12位"},
        };
        for (String[] c : cases) {
            type(dialog, R.id.edt_username, c[0]);
            type(dialog, R.id.edt_psw, c[1]);
            type(dialog, R.id.edt_phone_num, c[2]);
            type(dialog, R.id.edt_import_code, c[3]);
            click(dialog, R.id.btn_bind);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[4], ShadowToast.getTextOfLatestToast());
        }
        // Gives any request that slipped through time to arrive before the snapshot is compared.
        settle();
        assertSame(lastSent, server.lastParams("/phone/bind"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void serverCodesShowTheirToasts() throws Exception {
        // The first bind takes this phone, so the second bind with it is refused.
        Dialog first = fillForm("", "", "13800138003");
        click(first, R.id.btn_bind);
        await(() -> !first.isShowing());

        Dialog again = fillForm("player2", "secret12", "13800138003");
        click(again, R.id.btn_bind);
        await(() -> "已绑定手机，请更换？".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isShowing());

        Dialog wrong = fillForm("player2", "secret12", "13800138004");
        // Replacing the real code produces the server's wrong-code reply.
        type(wrong, R.id.edt_import_code, "wrong");
        click(wrong, R.id.btn_bind);
        await(() -> "您输入的验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wrong.isShowing());
    }
}
