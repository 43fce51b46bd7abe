/*
 * Screen shown while the user waits for access. Each onResume asks the invite server about the
 * user's primary email: an unknown user is created, a server error shows a dialog, and granted
 * access is saved to AppSettings and leads through a dialog to IntroActivity. Typing in the code
 * field switches the shared button between asking for an invite and submitting a code. Submitting
 * disables the field and button until the server callback calls resetEnabledStates. Asking instead
 * shares a request text through another app.
 */
package com.larvalabs.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.invite.FlowServerResponse;
import com.larvalabs.flow.invite.InviteService;
import com.larvalabs.flow.invite.InviteUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class that shows the status of the user's waiting for an invite.  Takes an invite code or lets them share a
 * request for an invite.  Once the user has been given access, it starts IntroActivity.
 */
public class WaitingInviteActivity extends Activity {
    /**
     * One button does both jobs; its label and click behaviour follow currentState.
     */
    private Button askOrSubmitButton;
    private EditText codeEntryEditText;
    private enum State { CODE_ENTERED, ASKING_INVITE }
    /**
     * Starts in ASKING_INVITE, so the button shares an invite request until some text is typed.
     */
    private State currentState = State.ASKING_INVITE;

    public static void launch(Activity launchingActivity) {
        Intent intent = new Intent(launchingActivity, WaitingInviteActivity.class);
        // CLEAR_TASK with NEW_TASK removes the launching activity's task, so this screen becomes
        // the task's root and back leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitinginvite);

        codeEntryEditText = (EditText) findViewById(R.id.txt_enterinvitecode);
        codeEntryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any text, even one character, moves to CODE_ENTERED, and clearing the field
                // moves back. The length check happens only on submit.
                if (charSequence.length() > 0) {
                    setCurrentState(State.CODE_ENTERED);
                } else {
                    setCurrentState(State.ASKING_INVITE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        askOrSubmitButton = (Button) findViewById(R.id.btn_ask_or_submit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Do this every time we resume, since we may finally have access.
        final String email = InviteUtil.getPrimaryUserEmail(WaitingInviteActivity.this);
        final InviteService service = InviteUtil.getInviteService();
        // The request is sent again on every resume, so a user granted access while away is
        // detected on return.
        service.getUserDetails(email, new Callback<FlowServerResponse>() {
            @Override
            public void success(FlowServerResponse flowServerResponse, Response response) {
                if (flowServerResponse.error) {
                    Util.log("Error getting user details: " + flowServerResponse.errorMessage);
                    // Error code 4: the user wasn't found.
                    if (flowServerResponse.errorCode == 4) {
                        Util.log("User wasn't found, creating without invite.");
                        // After creating the user nothing else changes on screen; the user keeps
                        // waiting and is checked again on the next resume.
                        service.createUser(email, new Callback<FlowServerResponse>() {
                            @Override
                            public void success(FlowServerResponse flowServerResponse, Response response) {
                                Util.log("New user created, waiting for invite or access.");
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Util.error("Error creating new user.");
                            }
                        });
                    } else {
                        showErrorDialog(flowServerResponse.errorMessage);
                    }
                } else {
                    Util.log("User has access: " + flowServerResponse.hasAccess);
                    // The stored flag follows the server's answer, so it can be set back to false.
                    // The dialog appears only when access is true.
                    AppSettings appSettings = new AppSettings(WaitingInviteActivity.this);
                    appSettings.setUserHasAccess(flowServerResponse.hasAccess);
                    if (flowServerResponse.hasAccess) {
                        showAccessGrantedDialogAndStartApp();
                    }
                }
                // Runs on both the success and error paths, so the controls are enabled again
                // whatever the server said.
                resetEnabledStates();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                showErrorDialog(getString(R.string.network_or_server_error));
                resetEnabledStates();
            }
        });
    }

    /**
     * Changes only the label; the enabled state is left to the submit flow and resetEnabledStates.
     */
    private void setCurrentState(State newState) {
        if (newState == State.CODE_ENTERED) {
            askOrSubmitButton.setText(R.string.submit);
        } else {
            askOrSubmitButton.setText(R.string.ask_for_invite);
        }
        currentState = newState;
    }

    /** Makes the edit field and button both enabled, and sets the text based on the current state. */
    private void resetEnabledStates() {
        // Undoes the disabling done before a code is sent, and puts back the label that was
        // replaced by the working text.
        codeEntryEditText.setEnabled(true);
        askOrSubmitButton.setEnabled(true);
        if (currentState == State.CODE_ENTERED) {
            askOrSubmitButton.setText(R.string.submit);
        } else {
            askOrSubmitButton.setText(R.string.ask_for_invite);
        }
    }


    /**
     * The Try Again button has an empty handler, so it only closes the dialog.
     */
    public void showErrorDialog(String errorMessage) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage("There was a problem with your invite: " + errorMessage)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setIcon(R.drawable.ic_cube);
            builder.show();
        } catch (Exception e) {
            // Probably activity is gone.
            Util.error("Error showing dialog, activity probably already terminated.", e);
        }
    }

    public void showAccessGrantedDialogAndStartApp() {
        Util.log("User has access, closing waiting activity and launching homescreen.");
        AppSettings appSettings = new AppSettings(WaitingInviteActivity.this);
        // Sets the flag again even though both callers have already stored it from the server
        // response.
        appSettings.setUserHasAccess(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.access_granted))
                .setMessage(getString(R.string.you_can_now_use_flow))
                .setPositiveButton(getString(R.string.launch_flow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IntroActivity.openFirstRun(WaitingInviteActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        IntroActivity.openFirstRun(WaitingInviteActivity.this);
                    }
                })
                .setIcon(R.drawable.ic_cube);
        builder.show();
    }

    public void buttonClickAskForInvite(View view) {
        if (currentState == State.CODE_ENTERED) {
            // Codes shorter than 6 characters are rejected locally with a dialog and never sent to
            // the server.
            if (codeEntryEditText.getText().length() < 6) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Invalid code")
                        .setMessage("The invite code is too short. Please check your code.")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setIcon(R.drawable.ic_cube);
                builder.show();
            } else {
                // Both controls stay disabled until one of the callbacks below calls
                // resetEnabledStates.
                codeEntryEditText.setEnabled(false);
                askOrSubmitButton.setEnabled(false);
                askOrSubmitButton.setText(R.string.working);

                // Actually do the work.
                final String email = InviteUtil.getPrimaryUserEmail(this);
                final InviteService service = InviteUtil.getInviteService();
                service.useInviteCode(email, codeEntryEditText.getText().toString(), new Callback<FlowServerResponse>() {
                    @Override
                    public void success(FlowServerResponse flowServerResponse, Response response) {
                        if (flowServerResponse.error) {
                            Util.log("Error getting user details: " + flowServerResponse.errorMessage);
                            // A rejected code only shows the server's message. Access is not
                            // changed, and the field is enabled again for a retry.
                            showErrorDialog(flowServerResponse.errorMessage);
                        } else {
                            Util.log("User has access: " + flowServerResponse.hasAccess);
                            AppSettings appSettings =new AppSettings(WaitingInviteActivity.this);
                            appSettings.setUserHasAccess(flowServerResponse.hasAccess);
                            if (flowServerResponse.hasAccess) {
                                showAccessGrantedDialogAndStartApp();
                            }
                        }
                        resetEnabledStates();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        showErrorDialog(getString(R.string.network_or_server_error));
                        resetEnabledStates();
                    }
                });
            }
        } else {
            // With no code typed, the button shares the invite-request subject and body through
            // the system share flow instead of calling the server.
            AndroidUtils.shareTextViaIntent(this, getResources().getString(R.string.ask_invite_subject), getResources().getString(R.string.ask_invite_body));
        }
    }

    public void followLinkClicked(View view) {
        AndroidUtils.openUrl(this, "http://twitter.com/flowhomeapp");
    }

}
