/*
 * Takes the smart-home account through its screens against the msg server reached through
 * Hosts.MSG. Alice's and Bob's accounts, passwords and plugs come from that server, and resetUsers
 * restores them before each test. Most steps go through two helpers: tap, which clicks a view by
 * id and idles the main looper, and toastOf, which clears the toasts, runs a tap and waits for the
 * toast it causes. Logging in always goes through logIn, which picks region 1, submits, and waits
 * for the login screen to finish with the success toast. Verification codes are read back from the
 * server with lastVerifyCode.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.R;
import com.velrelin.cloud.hosts.Hosts;
import com.velrelin.cloud.hosts.MediaStoreStandIn;
import com.velrelin.cloud.shservice.manager.SHLoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.velrelin.cloud.AppRun.back;
import static com.velrelin.cloud.AppRun.click;
import static com.velrelin.cloud.AppRun.idleUntil;
import static com.velrelin.cloud.AppRun.next;
import static com.velrelin.cloud.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart-home account against the msg-server stand-in: log in from the smart-home tab, the auto-login of a
 * new start, register (by e-mail, then binding a gateway; by phone), reset the password, the personal center with
 * log out, editing the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeAccountTest {

    /**
     * Alice logs in with a phone number and Bob with an e-mail address; their passwords are
     * "123456" and "abc123".
     */
    private static final String ALICE = "13800000001";
    private static final String BOB = "bob@example.com";

    @Before
    public void setUp() {
        // Registrations, password changes and profile edits from one test would otherwise carry
        // over to the next.
        Hosts.MSG.resetUsers();
    }

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void logInFromTheSmartHomeTab() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        LoginActivity login = next(main, LoginActivity.class);
        Spinner region = login.findViewById(R.id.sn_login_region);

        // refused before anything is sent (no "Logging in…")
        region.setSelection(0);
        type(login, ALICE, "123456");
        assertEquals(login.getString(R.string.error_region_required), toastOf(() -> tap(login, R.id.btn_login)));
        region.setSelection(1);
        type(login, ALICE, "");
        assertEquals(login.getString(R.string.error_pwd_required), toastOf(() -> tap(login, R.id.btn_login)));
        type(login, "", "123456");
        assertEquals(login.getString(R.string.error_name_required), toastOf(() -> tap(login, R.id.btn_login)));
        // No dialog was ever shown, so none of these refusals reached the server.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, ALICE, "654321");
        // A wrong password gets a toast and the login screen stays open.
        assertEquals(login.getString(R.string.login_error_auth_failed), toastOf(() -> tap(login, R.id.btn_login)));
        assertFalse(login.isFinishing());

        logIn(login, ALICE, "123456");
        assertEquals(main, back(login));
        // Alice's sockets, one row per MAC; Bob's are not hers
        idleUntil(() -> texts(main).contains("AA:BB:CC:00:00:01") && texts(main).contains("AA:BB:CC:00:00:02"), 10000);
        // MAC :03 is Bob's plug, as the next test shows, so the list holds only the logged-in
        // user's plugs.
        assertFalse(texts(main).contains("AA:BB:CC:00:00:03"));
        tap(main, R.id.v_more);
        OtherMoreActivity more = next(main, OtherMoreActivity.class);
        assertTrue(texts(more), texts(more).contains(ALICE));
    }

    @Test
    public void aNewStartLogsTheSavedUserInAgain() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        logIn(next(main, LoginActivity.class), BOB, "abc123");

        // the app ends and is started again (storage already allowed): on the splash screen it logs in on its own
        AppStartActivity splash = AppRun.launch();
        // The splash screen logs in again with the saved user before moving on to the home screen.
        idleUntil(() -> SHLoginManager.instance().getLoginInfo() != null, 10000);
        MyMainActivity again = next(splash, MyMainActivity.class);
        idleUntil(() -> texts(again).contains("AA:BB:CC:00:00:03"), 10000);
        assertFalse(texts(again).contains(again.getString(R.string.personal_login)));
    }

    @Test
    public void registerWithTheIssuedCode() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        LoginActivity login = next(main, LoginActivity.class);
        tap(login, R.id.tv_to_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        EditText email = reg.findViewById(R.id.edt_register_email);
        TextView getCode = reg.findViewById(R.id.tv_get_verification_code);

        email.setText(BOB);
        // Bob's e-mail is already registered, so no code is sent.
        assertEquals(reg.getString(R.string.personal_account_has_register),
                toastOf(() -> tap(reg, R.id.tv_get_verification_code)));
        email.setText("carol@example.com");
        assertEquals(reg.getString(R.string.personal_request_verify_code_success),
                toastOf(() -> tap(reg, R.id.tv_get_verification_code)));
        // A code was issued and the button now counts down: "90S" or "80S" to "89S", depending on
        // how much time has passed.
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("(90|8\\d)S"));
        String code = Hosts.MSG.lastVerifyCode();

        ((EditText) reg.findViewById(R.id.edt_register_psd_1)).setText("pw789");
        ((EditText) reg.findViewById(R.id.edt_register_psd_2)).setText("pw789");
        ((EditText) reg.findViewById(R.id.edt_verification_code)).setText(code + "0");
        // One digit too many makes the code wrong, which only fails; after the server expires the
        // codes, the right code is refused as expired.
        assertEquals(reg.getString(R.string.register_error_failed), toastOf(() -> tap(reg, R.id.btn_register)));
        Hosts.MSG.expireVerifyCodes();
        ((EditText) reg.findViewById(R.id.edt_verification_code)).setText(code);
        assertEquals(reg.getString(R.string.register_error_verify_code_expired),
                toastOf(() -> tap(reg, R.id.btn_register)));

        // after the countdown a new code can be asked for
        String label = reg.getString(R.string.personal_get_verification_code);
        // Moves the clock a second at a time, at most 95 times, which is enough for a countdown
        // from 90, until the button shows its label again.
        for (int s = 0; s < 95 && !label.equals(getCode.getText().toString()); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(label, getCode.getText().toString());
        // Asks for a fresh code, which the server issues as the new lastVerifyCode.
        toastOf(() -> tap(reg, R.id.tv_get_verification_code));
        ((EditText) reg.findViewById(R.id.edt_verification_code)).setText(Hosts.MSG.lastVerifyCode());
        assertEquals(reg.getString(R.string.personal_register_success), toastOf(() -> tap(reg, R.id.btn_register)));
        idleUntil(reg::isFinishing, 5000);

        assertEquals(login, back(reg));
        logIn(login, "carol@example.com", "pw789");

        // the new account owns nothing, then binds the device's gateway through "+": its plug comes to the list
        assertEquals(main, back(login));
        idleUntil(() -> texts(main).contains("No devices yet"), 5000);
        // Frees gateway 7004 on the server so the new account can bind it.
        Hosts.MSG.unbindGateway(7004);
        // The device reports a bridge to HomeWifi, which the home screen must have read before
        // binding through "+".
        Hosts.DEVICE.wdsSsid = "HomeWifi";
        AppRun.pickDevice(main);
        idleUntil(() -> "HomeWifi".equals(MyMainActivity.getGlobalConfig().bridgingSSID), 5000);
        click(main, "Smart home");
        click(main, "+");
        DeviceAddActivity add = next(main, DeviceAddActivity.class);
        click(add, "Next");
        idleUntil(add::isFinishing, 5000);
        assertEquals("Device bound", ShadowToast.getTextOfLatestToast());
        // Hosts.DEVICE is shared with other test classes, and this class does not reset it, so the
        // bridge is cleared here.
        Hosts.DEVICE.wdsSsid = null;
        assertEquals(main, back(add));
        idleUntil(() -> texts(main).contains("Smart plug(AA:BB:CC:00:00:04)"), 5000);
        click(main, "Smart plug(AA:BB:CC:00:00:04)");
        DeviceSwitchListActivity plug = next(main, DeviceSwitchListActivity.class);
        // The bound plug opens a list with two switches.
        assertEquals(2, ((RecyclerView) plug.findViewById(R.id.rv_device_switch)).getAdapter().getItemCount());
    }

    @Test
    public void registerByPhoneThenLogInWithIt() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        LoginActivity login = next(main, LoginActivity.class);
        tap(login, R.id.tv_to_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // Switches the form to registration by phone, which then uses edt_register_phone.
        tap(reg, R.id.tv_register_by_phone);
        ((EditText) reg.findViewById(R.id.edt_register_phone)).setText("13900000002");
        assertEquals(reg.getString(R.string.personal_request_verify_code_success),
                toastOf(() -> tap(reg, R.id.tv_get_verification_code)));
        ((EditText) reg.findViewById(R.id.edt_register_psd_1)).setText("pw789");
        ((EditText) reg.findViewById(R.id.edt_register_psd_2)).setText("pw789");
        ((EditText) reg.findViewById(R.id.edt_verification_code)).setText(Hosts.MSG.lastVerifyCode());
        assertEquals(reg.getString(R.string.personal_register_success), toastOf(() -> tap(reg, R.id.btn_register)));
        idleUntil(reg::isFinishing, 5000);

        assertEquals(login, back(reg));
        // The login screen also switches to phone, so the number goes into edt_login_phone.
        click(login, "Phone");
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText("13900000002");
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText("pw789");
        tap(login, R.id.btn_login);
        idleUntil(login::isFinishing, 10000);
        assertEquals(login.getString(R.string.ui_login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetThePassword() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        LoginActivity login = next(main, LoginActivity.class);
        tap(login, R.id.tv_forget_psd);
        PsdManageActivity psd = next(login, PsdManageActivity.class);
        EditText email = psd.findViewById(R.id.edt_register_email);

        email.setText("nobody@example.com");
        // An address with no account gets no code.
        assertEquals(psd.getString(R.string.personal_request_verify_code_fail),
                toastOf(() -> tap(psd, R.id.tv_get_verification_code)));
        email.setText(BOB);
        assertEquals(psd.getString(R.string.personal_request_verify_code_success),
                toastOf(() -> tap(psd, R.id.tv_get_verification_code)));
        ((EditText) psd.findViewById(R.id.edt_register_psd_1)).setText("xyz789");
        ((EditText) psd.findViewById(R.id.edt_register_psd_2)).setText("xyz789");
        ((EditText) psd.findViewById(R.id.edt_verification_code)).setText(Hosts.MSG.lastVerifyCode() + "0");
        // A wrong code leaves the password unchanged.
        assertEquals(psd.getString(R.string.modify_fail), toastOf(() -> tap(psd, R.id.btn_register)));
        ((EditText) psd.findViewById(R.id.edt_verification_code)).setText(Hosts.MSG.lastVerifyCode());
        assertEquals(psd.getString(R.string.modify_success), toastOf(() -> tap(psd, R.id.btn_register)));

        assertEquals(login, back(psd));
        type(login, BOB, "abc123");
        // The old password is refused after the reset, and the new one logs in.
        assertEquals(login.getString(R.string.login_error_auth_failed), toastOf(() -> tap(login, R.id.btn_login)));
        logIn(login, BOB, "xyz789");
    }

    @Test
    public void personalCenterAndLogOut() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        logIn(next(main, LoginActivity.class), ALICE, "123456");
        PersonalCenterActivity center = personalCenter(main);
        String shown = texts(center);
        // The center shows the name, the account and the gender the server holds for Alice.
        assertTrue(shown, shown.contains("Alice") && shown.contains(ALICE)
                && shown.contains(center.getString(R.string.ui_setting_user_gender_male)));

        click(center, "Log out");
        assertTrue(texts(center).contains(center.getString(R.string.logout_confirm)));
        click(center, center.getString(R.string.confirm));
        // Confirming the log-out closes the center at once.
        assertTrue(center.isFinishing());
        Activity more = back(center);
        assertTrue(texts(more), texts(more).contains(more.getString(R.string.personal_no_login)));
        assertEquals(main, back(more));
        idleUntil(() -> texts(main).contains(main.getString(R.string.personal_login)), 5000);
        // Logged out, the home screen offers the login again and Alice's plugs are gone.
        assertFalse(texts(main).contains("AA:BB:CC:00:00:01"));
    }

    @Test
    public void editTheProfileWithAPickedAvatar() throws Exception {
        MyMainActivity main = AppRun.home();
        click(main, main.getString(R.string.personal_login));
        logIn(next(main, LoginActivity.class), ALICE, "123456");
        PersonalCenterActivity center = personalCenter(main);
        tap(center, R.id.btn_right);
        UserEditActivity edit = next(center, UserEditActivity.class);

        ((EditText) edit.findViewById(R.id.edt_nick_name)).setText("Ally");
        click(edit, edit.getString(R.string.ui_setting_user_gender_female));
        // the avatar: the camera permission, then "album" and a picture of the gallery
        tap(edit, R.id.iv_head);
        // The head tap first asks for the camera permission, and the choice dialog appears only
        // once it is granted.
        AppRun.allow(edit);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog choose = ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog is the album, which asks the gallery for a picture from the
        // external images collection.
        shadowOf((ListView) choose.findViewById(R.id.listview)).performItemClick(1);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "me.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40×40 JPEG is written so the upload has a decodable picture.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the gallery answers with the picture's media-store row, and no type
        Uri row = MediaStoreStandIn.install().scan(picture);
        // The result carries only the row's Uri with no MIME type, and the screen must find the
        // picture from that alone.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));

        assertEquals(edit.getString(R.string.modify_success), toastOf(() -> tap(edit, R.id.btn_modify)));
        assertEquals("Ally", Hosts.MSG.nickName(ALICE));
        // The female choice is stored as gender 1.
        assertEquals(1, Hosts.MSG.gender(ALICE));
        String avatar = Hosts.MSG.avatar(ALICE);
        // The avatar URL's path, from "/backimages/" on, must be a file that reached the web host,
        // showing that the picture was uploaded.
        assertTrue(avatar, Hosts.WEB.files.containsKey(avatar.substring(avatar.indexOf("/backimages/"))));

        assertEquals(center, back(edit));
        String shown = texts(center);
        assertTrue(shown, shown.contains("Ally")
                && shown.contains(center.getString(R.string.ui_setting_user_gender_female)));
        ImageView head = center.findViewById(R.id.iv_head);
        // the uploaded picture, fetched back from the image host
        idleUntil(() -> head.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) head.getDrawable()).getDrawable(1) instanceof GlideDrawable, 10000);
    }

    /** USA as region, the account and password typed, "Log in": the login screen closes. */
    private static void logIn(LoginActivity login, String account, String pwd) throws Exception {
        ((Spinner) login.findViewById(R.id.sn_login_region)).setSelection(1);
        // Region 1 is selected in the line above before the fields are typed.
        type(login, account, pwd);
        tap(login, R.id.btn_login);
        idleUntil(login::isFinishing, 10000);
        assertEquals(login.getString(R.string.ui_login_success), ShadowToast.getTextOfLatestToast());
    }

    /** Home → More → the head row. */
    private static PersonalCenterActivity personalCenter(MyMainActivity main) throws Exception {
        // Clicks the home screen's v_more view, then the rl_head row on the More screen.
        tap(main, R.id.v_more);
        OtherMoreActivity more = next(main, OtherMoreActivity.class);
        tap(more, R.id.rl_head);
        return next(more, PersonalCenterActivity.class);
    }

    private static void type(LoginActivity login, String account, String pwd) {
        ((EditText) login.findViewById(R.id.edt_login_email)).setText(account);
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText(pwd);
    }

    private static void tap(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // listener fails here.
        assertTrue(activity.findViewById(id).performClick());
        // Runs the work the click posted to the main looper before the caller asserts on its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the toast the tap leads to. */
    private static String toastOf(Runnable tap) throws InterruptedException {
        // Clearing first means an older toast cannot satisfy the wait.
        ShadowToast.reset();
        tap.run();
        // Waits up to 10 s for any toast, since many taps answer only after a server reply.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }
}
