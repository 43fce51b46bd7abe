/*
 * Runs the waiting-for-invite screen against the invite server that Host provides, and also reads
 * that server directly over HTTP. Before each test a fresh Google account is added, made unique
 * with nanoTime because the server keeps its users between tests. The first test waits for the
 * screen's registration to reach the server and checks that the user is still waiting without
 * access. The second test drives the code field through a too-short code, a refused code and an
 * empty field, which shares an invite request instead.
 */
package com.larvalabs.flow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I1 and I2: the waiting screen against the invite server's stand-in, which never grants access. */
@RunWith(RobolectricTestRunner.class)
public class WaitingInviteActivityTest {

    /**
     * The account name shared by the activity under test and by checkAccess, set fresh before each
     * test.
     */
    private String email;

    @Before
    public void addAccount() {
        // The server keeps its users across tests: each test is a new user.
        email = "user" + System.nanoTime() + "@example.com";
        // Adding the account to the shadow AccountManager makes it visible through AccountManager
        // to the code under test.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    private static ActivityController<WaitingInviteActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitingInviteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityController<WaitingInviteActivity> controller = Robolectric.buildActivity(WaitingInviteActivity.class, intent).setup();
        // Settling after setup lets the screen's start-up work run before the test looks at it.
        Host.settle();
        return controller;
    }

    /** What the server answers about this user now, read directly. */
    private String checkAccess() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().url() + "/checkAccess?email=" + email).openConnection();
        InputStream in = connection.getInputStream();
        // The \\A delimiter makes next() return the whole body as one token; an empty body would
        // throw NoSuchElementException.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }

    /** Settles until a dialog other than the given one is shown; at most ~5 s. */
    private static AlertDialog awaitDialogAfter(AlertDialog previous) {
        for (int i = 0; i < 5; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only if it is new and still showing, so an earlier dialog that is
            // still the latest is never returned again.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            Host.settle();
        }
        // Returns null after five settles without a new dialog; callers assert that the result is
        // non-null.
        return null;
    }

    @Test
    public void waitingScreenRegistersTheUserAndKeepsWaiting() throws Exception {
        WaitingInviteActivity activity = start().get();
        // Polls for up to five settles while the server still answers with errorCode 4, giving the
        // screen time to register the user, and stops early once that code is gone.
        for (int i = 0; i < 5 && checkAccess().contains("\"errorCode\":4"); i++) {
            Host.settle();
        }

        assertFalse(checkAccess().contains("\"error\""));
        assertFalse(checkAccess().contains("\"hasAccess\":true"));
        assertFalse(new AppSettings(activity).isUserHasAccess());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was started and the activity is not finishing, so the screen stays up rather
        // than moving on.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        Button button = (Button) activity.findViewById(R.id.btn_ask_or_submit);
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.ask_for_invite), button.getText().toString());
    }

    @Test
    public void codeIsCheckedAndSentOrAnInviteIsAskedFor() {
        WaitingInviteActivity activity = start().get();
        EditText code = (EditText) activity.findViewById(R.id.txt_enterinvitecode);
        Button button = (Button) activity.findViewById(R.id.btn_ask_or_submit);
        assertEquals(activity.getString(R.string.ask_for_invite), button.getText().toString());

        // Five characters is turned down locally while six (below) is sent; any non-empty text
        // already switches the button to the submit label.
        code.setText("abc12");
        assertEquals(activity.getString(R.string.submit), button.getText().toString());
        button.performClick();
        AlertDialog tooShort = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid code", shadowOf(tooShort).getTitle().toString());
        // No call: the controls never went into the working state.
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.submit), button.getText().toString());
        tooShort.dismiss();

        code.setText("abc123");
        button.performClick();
        // Right after the click the button is disabled, the working state that a sent code enters.
        assertFalse(button.isEnabled());
        // The previous dialog is passed in so that the too-short dialog, still the latest, is not
        // taken for the server's reply.
        AlertDialog refused = awaitDialogAfter(tooShort);
        assertNotNull(refused);
        assertEquals(activity.getString(R.string.error), shadowOf(refused).getTitle().toString());
        assertTrue(shadowOf(refused).getMessage().toString().contains("expired or was already used"));
        assertFalse(new AppSettings(activity).isUserHasAccess());
        // After the refusal the controls come back: the button is enabled again and shows the
        // submit text.
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.submit), button.getText().toString());
        refused.dismiss();

        code.setText("");
        assertEquals(activity.getString(R.string.ask_for_invite), button.getText().toString());
        button.performClick();
        // With an empty code, the click starts a chooser wrapping a send intent with the
        // ask-invite subject and body instead of calling the server.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.ask_invite_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.ask_invite_body), share.getStringExtra(Intent.EXTRA_TEXT));
        // The latest dialog is still the refused one, so asking for an invite showed no new
        // dialog.
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
    }
}
