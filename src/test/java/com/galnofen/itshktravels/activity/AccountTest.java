package com.galnofen.itshktravels.activity;

import static com.galnofen.itshktravels.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.database.AppPreferences;
import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorServer;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept so that a test can stop it and make the startup version check fail.
     */
    private OperatorServer server;
    private Store store;

    @Before
    public void setUp() {
        // TestSupport.server() stops any previous server, starts one with port 0 and points the
        // app at its URL, so each test begins with that server's store.
        server = TestSupport.server();
        store = server.store();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Waits until the activity has started something, then takes that intent off the shadow's
     * queue (peek leaves it there, get removes it) and checks that it targets the given class; a
     * second call therefore waits for the next start.
     */
    private static Intent awaitStarted(Activity activity, Class<?> target) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String awaitAlertMessage() {
        // ProgressDialog is a subclass of AlertDialog, so without the instanceof check the
        // request's own progress dialog could be taken as the alert and its message read instead.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Each call builds a new LoginActivity and returns it only after the dialog shown for the
     * startup check has closed, so typing and clicking begin on a quiet screen.
     */
    private static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // its own version check runs at start
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return login;
    }

    /**
     * Unlike TestSupport.newUser, this leaves verified unset, which the verification tests need;
     * every such user gets password pass123 and gender Female.
     */
    private Store.User unverifiedUser(String name, String email, String mobile) {
        return store.addUser(name, email, mobile, "pass123", "Female");
    }

    /**
     * Passes the same REG_* extras that RegistrationActivity sends in
     * goodInputRegistersAndOpensVerification, built from the stored user, so the screen can be
     * opened without registering first.
     */
    private static VerificationActivity startVerification(Store.User user) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("REG_NAME", user.name).putExtra("REG_PHONE", user.mobile)
                .putExtra("REG_EMAIL", user.email).putExtra("REG_GENDER", user.gender)
                .putExtra("REG_PASSWORD", user.password);
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), VerificationActivity.class);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    // ---- 1. Login ----

    @Test
    public void registeredUserLogsInAndLandsOnHome() {
        LoginActivity login = startLogin();
        type(login, ViewIds.emailField, "asha@example.com");
        type(login, ViewIds.passwordField, "secret1");
        click(login, ViewIds.loginButton);

        Intent home = awaitStarted(login, NavigationDrawerActivity.class);
        // The home intent must clear the task, so back from home cannot return to login.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppPreferences prefs = new AppPreferences(login);
        assertTrue(prefs.isLoggedIn());
        assertEquals("Asha Patil", prefs.getRegName());
        assertEquals("9876543210", prefs.getRegPhone());
        assertEquals("asha@example.com", prefs.getRegEmail());
        // Id 1 and wallet W1001 are not set by this test; they must come from the login reply for
        // this user, which the app saves into AppPreferences.
        assertEquals(1, prefs.getUserId());
        assertEquals("W1001", prefs.getPassWalletId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() {
        LoginActivity login = startLogin();
        type(login, ViewIds.emailField, "ravi@example.com");
        type(login, ViewIds.passwordField, "wrong1");
        click(login, ViewIds.loginButton);

        // The service's message is shown unchanged, and the login flag stays unset while the
        // screen stays open.
        assertEquals("Incorrect password. Please try again.", awaitAlertMessage());
        assertFalse(new AppPreferences(login).isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void badEmailOrEmptyPasswordIsRefusedBeforeSending() {
        LoginActivity login = startLogin();
        // Counting shown dialogs before the clicks lets the last assertion prove that no progress
        // dialog opened, so neither attempt reached the server.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // asha@example lacks the part after a dot and is refused; the second attempt has a valid
        // address but a password of two spaces, which counts as empty.
        type(login, ViewIds.emailField, "asha@example");
        type(login, ViewIds.passwordField, "secret1");
        click(login, ViewIds.loginButton);
        assertEquals(login.getString(StringIds.invalidEmail), ShadowToast.getTextOfLatestToast());

        type(login, ViewIds.emailField, "asha@example.com");
        type(login, ViewIds.passwordField, "  ");
        click(login, ViewIds.loginButton);
        assertEquals(login.getString(StringIds.emptyPassword), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void homeImageAndBackReturnHome() {
        LoginActivity login = startLogin();
        // Both the home image and back lead to NavigationDrawerActivity and close login; a second
        // LoginActivity is used because the first is already finishing.
        click(login, ViewIds.homeImage);
        awaitStarted(login, NavigationDrawerActivity.class);
        assertTrue(login.isFinishing());

        LoginActivity second = startLogin();
        second.onBackPressed();
        awaitStarted(second, NavigationDrawerActivity.class);
        assertTrue(second.isFinishing());
    }

    @Test
    public void versionCheckSavesItsValues() {
        // Turning entry 19 off in the served flags should make the saved codes end in 1,0, with
        // entry 18 still on and entry 19 now off.
        String flags = store.activityFlags;
        store.activityFlags = flags.replace("19:1", "19:0");
        try {
            AppPreferences prefs = new AppPreferences(startLogin());
            assertEquals(store.whatsNew, prefs.getWhatsNew());
            assertTrue(prefs.getActivityCodes().endsWith(",1,0"));
        } finally {
            // Restored in finally so the store's flags are put back even when an assertion fails.
            store.activityFlags = flags;
        }
    }

    @Test
    public void failedVersionCheckKeepsTheSavedValues() {
        // controller.get() returns the activity before setup runs, so values can be saved before
        // the startup check; stopping the server then makes that check fail.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        // The second and fifth arguments are what getWhatsNew and getSurcharge return below, which
        // shows the failed check overwrote neither.
        new AppPreferences(controller.get()).saveUploadStatus(1, "kept news", 0, "", "1");
        server.stop();
        LoginActivity login = controller.setup().get();
        await(() -> login.getString(StringIds.versionCheckFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("kept news", new AppPreferences(login).getWhatsNew());
        assertEquals("1", new AppPreferences(login).getSurcharge());
    }

    @Test
    public void loginReplyArrivesAfterTheScreenComesBack() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(login, ViewIds.emailField, "asha@example.com");
        type(login, ViewIds.passwordField, "secret1");
        // Holding the store's lock across the click and the stop keeps any code that synchronizes
        // on the store waiting until the screen is stopped, so the reply is dealt with around the
        // stop and restart.
        synchronized (store) {
            click(login, ViewIds.loginButton);
            controller.pause().stop();
        }
        controller.restart().start().resume();
        awaitStarted(login, NavigationDrawerActivity.class);
        // Once the reply has been handled, the progress dialog shown for the login must be gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shortActivityListKeepsTheCodesItHas() {
        // Only three entries are served: codes 1, 2 and 3 come out as 1,1,0, and the other sixteen
        // of the nineteen stay 1.
        store.activityFlags = "1:1,2:1,3:0";
        AppPreferences prefs = new AppPreferences(startLogin());
        assertEquals("1,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", prefs.getActivityCodes());
    }

    // ---- 2. Registration ----

    private static String registrationToast(RegistrationActivity reg, String name, String phone, String email,
            boolean gender, String password, String confirm) {
        // Each call overwrites every field, so one screen serves many cases; the returned toast
        // only matters when validation refuses the input.
        type(reg, ViewIds.nameField, name);
        type(reg, ViewIds.phoneField, phone);
        type(reg, ViewIds.emailField, email);
        RadioGroup group = reg.findViewById(ViewIds.genderGroup);
        // clearCheck comes first so that a choice left by an earlier call cannot leak into a case
        // with gender false; the second radio button is the one sent as Female.
        group.clearCheck();
        if (gender) {
            ((RadioButton) group.getChildAt(1)).setChecked(true);
        }
        type(reg, ViewIds.passwordField, password);
        type(reg, ViewIds.confirmPasswordField, confirm);
        click(reg, ViewIds.registerButton);
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationValidatesEachField() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Each case breaks one field: empty name, nine-digit phone, address without @, no gender,
        // four-character password, and a confirmation that differs only in letter case.
        assertEquals(reg.getString(StringIds.fillAllFields),
                registrationToast(reg, "", "9000000021", "neha@example.com", true, "secret9", "secret9"));
        assertEquals(reg.getString(StringIds.invalidPhone),
                registrationToast(reg, "Neha", "900000002", "neha@example.com", true, "secret9", "secret9"));
        assertEquals(reg.getString(StringIds.invalidEmail),
                registrationToast(reg, "Neha", "9000000021", "neha.example.com", true, "secret9", "secret9"));
        assertEquals("Select Gender",
                registrationToast(reg, "Neha", "9000000021", "neha@example.com", false, "secret9", "secret9"));
        assertEquals(reg.getString(StringIds.passwordTooShort),
                registrationToast(reg, "Neha", "9000000021", "neha@example.com", true, "sec9", "sec9"));
        assertEquals(reg.getString(StringIds.passwordMismatch),
                registrationToast(reg, "Neha", "9000000021", "neha@example.com", true, "Secret9", "secret9"));
        // No dialog at all means no request went out for any of the six cases.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void goodInputRegistersAndOpensVerification() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Password and confirmation carry a trailing space, yet the extra and the stored password
        // are both secret9, so the value is trimmed before it is sent.
        registrationToast(reg, "Neha Joshi", "9000000022", "neha22@example.com", true, "secret9 ", "secret9 ");

        Intent verify = awaitStarted(reg, VerificationActivity.class);
        assertEquals("Neha Joshi", verify.getStringExtra("REG_NAME"));
        assertEquals("9000000022", verify.getStringExtra("REG_PHONE"));
        assertEquals("neha22@example.com", verify.getStringExtra("REG_EMAIL"));
        assertEquals("Female", verify.getStringExtra("REG_GENDER"));
        assertEquals("secret9", verify.getStringExtra("REG_PASSWORD"));
        // The new user is found by mobile and stays unverified until the code is entered.
        Store.User user = store.userByLogin("9000000022");
        assertNotNull(user);
        assertFalse(user.verified);
        assertEquals("registered with the password verification logs in with", "secret9", user.password);
    }

    @Test
    public void alreadyRegisteredMobileIsRefusedWithTheServiceMessage() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // 9876543210 is the mobile the login test expects for Asha, so the service refuses it and
        // no screen is started.
        registrationToast(reg, "Asha", "9876543210", "asha.new@example.com", true, "secret9", "secret9");
        assertEquals("This mobile number is already registered.", awaitAlertMessage());
        assertEquals(null, shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void registrationReplyArrivesAfterTheScreenComesBack() {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity reg = controller.get();
        synchronized (store) {
            registrationToast(reg, "Neha Joshi", "9000000023", "neha23@example.com", true, "secret9", "secret9");
            controller.pause().stop();
        }
        controller.restart().start().resume();
        awaitStarted(reg, VerificationActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- 3. Verification ----

    @Test
    public void rightCodeVerifiesAndLogsTheNewUserIn() {
        Store.User user = unverifiedUser("Meera Rao", "meera@example.com", "9000000031");
        VerificationActivity verif = startVerification(user);
        // The mobile 9000000031 is shown with a +91 prefix and split into two groups of five
        // digits.
        assertEquals("+91 90000 00031", ((TextView) verif.findViewById(ViewIds.x3)).getText().toString());
        type(verif, ViewIds.x0, user.verificationCode);
        click(verif, ViewIds.E);

        assertEquals("Your mobile number has been verified.", awaitAlertMessage());
        // Only after the positive button of the success alert is pressed does the screen go home;
        // the user is then verified and logged in with the id, name and wallet the store holds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(verif, NavigationDrawerActivity.class);
        AppPreferences prefs = new AppPreferences(verif);
        assertTrue(user.verified);
        assertTrue(prefs.isLoggedIn());
        assertEquals(user.id, prefs.getUserId());
        assertEquals("Meera Rao", prefs.getRegName());
        assertEquals(user.walletId, prefs.getPassWalletId());
    }

    @Test
    public void wrongCodeShowsTheServiceMessage() {
        Store.User user = unverifiedUser("Kiran Shah", "kiran@example.com", "9000000032");
        VerificationActivity verif = startVerification(user);
        type(verif, ViewIds.x0, "000000");
        click(verif, ViewIds.E);

        assertEquals("The verification code is not correct.", awaitAlertMessage());
        // Dismissing the alert and idling the looper must leave the user unverified and the device
        // not logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(user.verified);
        assertFalse(new AppPreferences(verif).isLoggedIn());
    }

    @Test
    public void resendAsksForTheCaptchaAndSendsTheCodeAgain() {
        Store.User user = unverifiedUser("Omkar Pawar", "omkar@example.com", "9000000033");
        VerificationActivity verif = startVerification(user);
        View captcha = verif.findViewById(ViewIds.d3);
        // Before the resend click both d3 and C0 are hidden; clicking f3 shows d3 and hides f3
        // itself.
        assertEquals(View.GONE, captcha.getVisibility());
        assertEquals(View.GONE, verif.findViewById(ViewIds.C0).getVisibility());
        click(verif, ViewIds.f3);
        assertEquals(View.VISIBLE, captcha.getVisibility());
        assertEquals(View.GONE, verif.findViewById(ViewIds.f3).getVisibility());

        // A typed value that does not match d3's text gives toast Q and keeps d3 visible; copying
        // d3's own text into y0 is what lets the resend go out.
        type(verif, ViewIds.y0, "00000");
        click(verif, ViewIds.C);
        assertEquals(verif.getString(StringIds.Q), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, captcha.getVisibility());

        type(verif, ViewIds.y0, ((TextView) captcha).getText().toString());
        click(verif, ViewIds.C);
        // After the reply d3 is hidden again and f3 is shown, so a further resend starts the same
        // way.
        await(() -> "OTP resend successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, captcha.getVisibility());
        assertEquals(View.VISIBLE, verif.findViewById(ViewIds.f3).getVisibility());
    }

    @Test
    public void verificationReplyArrivesAfterTheScreenComesBack() {
        Store.User user = unverifiedUser("Leela Das", "leela@example.com", "9000000035");
        // Built directly rather than through startVerification because the controller is needed to
        // stop and restart the screen.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VerificationActivity.class)
                .putExtra("REG_NAME", user.name).putExtra("REG_PHONE", user.mobile).putExtra("REG_EMAIL", user.email)
                .putExtra("REG_GENDER", user.gender).putExtra("REG_PASSWORD", user.password);
        ActivityController<VerificationActivity> controller = Robolectric.buildActivity(VerificationActivity.class, intent).setup();
        type(controller.get(), ViewIds.x0, user.verificationCode);
        // The same lock-and-stop pattern as the login case: the stop happens while the store is
        // locked, and the success alert must still appear after the restart.
        synchronized (store) {
            click(controller.get(), ViewIds.E);
            controller.pause().stop();
        }
        controller.restart().start().resume();
        assertEquals("Your mobile number has been verified.", awaitAlertMessage());
    }

    @Test
    public void backAsksBeforeLeaving() {
        VerificationActivity verif = startVerification(unverifiedUser("Sara Khan", "sara@example.com", "9000000034"));
        // Back opens a dialog instead of closing: m dismisses it and keeps the screen open, while
        // Q0 shows a dialog again and n in it finishes the screen.
        verif.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(ViewIds.m).performClick();
        assertFalse(ask.isShowing());
        assertFalse(verif.isFinishing());

        click(verif, ViewIds.Q0);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.n).performClick();
        assertTrue(verif.isFinishing());
    }

    // ---- 4. Forgot password ----

    @Test
    public void knownEmailAndMobileGetTheSuccessDialog() {
        Activity_ForgotPassword forgot = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        // ravi's e-mail with the mobile 9822012345 matches an account; the next test sends the
        // same e-mail with Asha's mobile, which does not.
        type(forgot, ViewIds.edt_email, "ravi@example.com");
        type(forgot, ViewIds.edt_mobile, "9822012345");
        click(forgot, ViewIds.btn_submit);

        assertEquals("Your password has been sent to ravi@example.com.", awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen closes only after the success alert's positive button is pressed and the
        // looper has idled.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void unknownAccountGetsTheServiceMessageAndStays() {
        Activity_ForgotPassword forgot = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        type(forgot, ViewIds.edt_email, "ravi@example.com");
        type(forgot, ViewIds.edt_mobile, "9876543210");
        click(forgot, ViewIds.btn_submit);

        assertEquals("No account matches this e-mail address and mobile number.", awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the alert is dismissed but the screen stays open for another try.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordReplyArrivesAfterTheScreenComesBack() {
        ActivityController<Activity_ForgotPassword> controller = Robolectric.buildActivity(Activity_ForgotPassword.class).setup();
        type(controller.get(), ViewIds.edt_email, "ravi@example.com");
        type(controller.get(), ViewIds.edt_mobile, "9822012345");
        synchronized (store) {
            click(controller.get(), ViewIds.btn_submit);
            controller.pause().stop();
        }
        controller.restart().start().resume();
        assertEquals("Your password has been sent to ravi@example.com.", awaitAlertMessage());
    }

    @Test
    public void forgotPasswordRefusesBadInput() {
        Activity_ForgotPassword forgot = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        // The checks run in order: empty e-mail, then one without a dot after the @, then a
        // nine-digit mobile; each ends at its own toast, and no dialog opens.
        click(forgot, ViewIds.btn_submit);
        assertEquals(forgot.getString(StringIds.enter_email), ShadowToast.getTextOfLatestToast());
        type(forgot, ViewIds.edt_email, "ravi@example");
        click(forgot, ViewIds.btn_submit);
        assertEquals(forgot.getString(StringIds.invalid_email), ShadowToast.getTextOfLatestToast());
        type(forgot, ViewIds.edt_email, "ravi@example.com");
        type(forgot, ViewIds.edt_mobile, "982201234");
        click(forgot, ViewIds.btn_submit);
        assertEquals(forgot.getString(StringIds.invalid_mobile), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
