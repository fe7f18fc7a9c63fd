/*
 * Drives account verification after sign-up, choosing the layout from the user's stored
 * verification method. SMS users type a code that ConfirmPhoneNumberTask checks, or ask for a new
 * one. Mail users get a resend-email button, and while the screen is resumed a Handler reruns a
 * GetUserDetailsTask, first at once and then every ten seconds, until stored preferences say the
 * user is confirmed or approved. Every path that verifies the account shows an ON_SUCCESS dialog
 * whose positive button opens Home and finishes this screen. Terms-and-conditions errors from any
 * task show a dialog that leads into the terms flow.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.exceptions.VerificationCodeAlreadySentException;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.BaseAsyncTask.AsyncTaskListener;
import com.jalleno.lib.android.tasks.ConfirmPhoneNumberTask;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.tasks.ResendAuthorisationCodes;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class EnterVerificationCode extends BaseFragmentActivity implements OnClickListener, TextWatcher {
    private TextView txtVerificationDescription;

    private EditText txtAuthorisationCode;

    private Button btnVerify;

    private Button btnRequestAnotherCode;

    private Button btnResendAnotherConfirmationEmail;

    /**
     * Wait between user-details polls: 10000 ms, that is ten seconds, used after each unconfirmed
     * result and after each failure.
     */
    private static final long DELAY = 10000;

    /**
     * Used on resume so the first poll runs as soon as the main loop picks it up.
     */
    private static final long NO_DELAY = 0;

    /**
     * Created with the activity on the main thread, so the posted runnable and the task it starts
     * are launched on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the most recently started poll so onPause can cancel it while it is still running.
     */
    private GetUserDetailsTask getUserDetailsTask;

    /** Set up of task for getting user details. */
    private final Runnable runnableGetUserDetails = new Runnable() {

        @Override
        public void run() {
            AsyncTaskListenerImpl taskListener = new AsyncTaskListenerImpl() {

                @Override
                public void onSuccess(Object result) {
                    // The result object is ignored; the decision is read from the status stored in
                    // preferences.
                    if (isUserConfirmedOrApproved()) {
                        cancelGetUserDetailsTimer();
                        AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name),
                                getString(R.string.account_verified_succesfully), getString(R.string.ok), null,
                                AlertDialogId.ON_SUCCESS, null);
                    } else {
                        // Not yet confirmed, so it schedules another poll. This loop only stops on
                        // confirmation or in onPause.
                        runGetUserDetailsTimerAfter(DELAY);
                    }
                };

                @Override
                public void onFailure(Exception e) {
                    // Try again.
                    runGetUserDetailsTimerAfter(DELAY);
                };
            };

            // Each run builds a fresh task with the stored credentials.
            getUserDetailsTask = GetUserDetailsTask.getUserDetails(EnterVerificationCode.this, true,
                    PreferencesUtils.getCredentials(EnterVerificationCode.this), taskListener);
            getUserDetailsTask.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_verification_code);

        setScreenTitle(getString(R.string.verification_title));

        initializeViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Waiting for confirmation email/sms");
    }

    /**
     * Resuming refreshes the views and, for mail users, restarts polling. onPause cancels it and
     * the check on its way, so polling only runs while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fillViewsWithData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the pending runnable and a running task are stopped. Otherwise a poll could keep
        // rescheduling itself after the screen leaves the foreground.
        cancelGetUserDetailsTimer();
        if (getUserDetailsTask != null) {
            getUserDetailsTask.cancel(true);
        }
    }

    private void initializeViews() {
        txtVerificationDescription = (TextView) findViewById(R.id.txt_verification_description);
        txtAuthorisationCode = (EditText) findViewById(R.id.txt_authorisation_code);
        txtAuthorisationCode.addTextChangedListener(this);

        btnVerify = (Button) findViewById(R.id.btn_verify);
        btnVerify.setOnClickListener(this);

        btnRequestAnotherCode = (Button) findViewById(R.id.btn_request_another_code);
        btnRequestAnotherCode.setOnClickListener(this);

        btnResendAnotherConfirmationEmail = (Button) findViewById(R.id.btn_resend_confirmation_email);
        btnResendAnotherConfirmationEmail.setOnClickListener(this);
    }

    private void fillViewsWithData() {
        // The value is compared ignoring case. A null or any other value matches neither branch,
        // so the layout stays as inflated and no polling starts.
        String verifyBy = PreferencesUtils.getUserDetails(this).getVerifyBy();

        if ("sms".equalsIgnoreCase(verifyBy)) {
            setViewsForUsersRegisteredBySms();
        } else if ("mail".equalsIgnoreCase(verifyBy)) {
            setViewsForUsersRegisteredByMail();
            // Runs on every resume. runGetUserDetailsTimerAfter removes any pending run first, so
            // resuming twice does not queue two polls.
            runGetUserDetailsTimerAfter(NO_DELAY);
        }
    }

    private void setViewsForUsersRegisteredBySms() {
        txtVerificationDescription.setText(R.string.verification_sms_info);

        txtAuthorisationCode.setVisibility(View.VISIBLE);
        btnVerify.setVisibility(View.VISIBLE);
        btnRequestAnotherCode.setVisibility(View.VISIBLE);
        btnResendAnotherConfirmationEmail.setVisibility(View.GONE);
    }

    private void setViewsForUsersRegisteredByMail() {
        txtVerificationDescription.setText(getString(R.string.verification_mail_info));

        txtAuthorisationCode.setVisibility(View.GONE);
        btnVerify.setVisibility(View.GONE);
        btnRequestAnotherCode.setVisibility(View.GONE);
        btnResendAnotherConfirmationEmail.setVisibility(View.VISIBLE);
    }

    private void goToHomeScreenAndFinish() {
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void onClick(final View v) {
        // Buttons are told apart by identity against the stored fields, not by view ID.
        if (v == btnVerify) {
            verifyCode();
        } else if (v == btnRequestAnotherCode) {
            requestAnotherCode();
        } else if (v == btnResendAnotherConfirmationEmail) {
            requestAnotherConfirmationEmail();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        txtAuthorisationCode.setError(null);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    private void verifyCode() {
        final String authorisationCode = txtAuthorisationCode.getText().toString();

        // Only zero-length input is rejected; text made of spaces is sent as typed.
        if (TextUtils.isEmpty(authorisationCode)) {
            Utils.setErrorMessage(txtAuthorisationCode, getString(R.string.error_required));

            return;
        }

        new ConfirmPhoneNumberTask(EnterVerificationCode.this, null, getString(R.string.verifying_authorisation_code_please_wait_),
                new AsyncTaskListener() {

                    @Override
                    public void onSuccess(final Object response) {
                        // A null response produces neither a status change nor a dialog. A
                        // non-null one stores the CONFIRMED status locally before the success
                        // dialog.
                        if (response != null) {
                            PreferencesUtils.saveUserStatus(EnterVerificationCode.this, "CONFIRMED");

                            AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name),
                                    getString(R.string.account_verified_succesfully), getString(R.string.ok), null,
                                    AlertDialogId.ON_SUCCESS, null);
                        }
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        String errorMessage = getString(R.string.couldn_t_verify_with_code_);

                        // Known exceptions show their own message; anything else keeps the generic
                        // "couldn't verify" text.
                        if (ExceptionHandler.isKnownException(e)) {
                            errorMessage = e.getMessage();
                        }

                        // The terms case uses a dialog with no title and the
                        // OPEN_TERMS_AND_CONDITIONS ID, so its positive button starts the terms
                        // flow in onPositiveClick.
                        if (e instanceof TermsAndConditionsException) {
                            AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, null, errorMessage,
                                    getString(R.string.ok), null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
                        } else {
                            AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name),
                                    errorMessage, getString(R.string.ok), null, AlertDialogId.ON_FAILURE, null);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }, authorisationCode).execute();
    }

    private void requestAnotherCode() {
        new ResendAuthorisationCodes(EnterVerificationCode.this, new AsyncTaskListener() {

            @Override
            public void onSuccess(final Object response) {
                AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name), getString(R.string.code_resent),
                        getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
            }

            @Override
            public void onFailure(final Exception e) {
                String errorMessage = getString(R.string.couldn_t_resend_code);

                // The already-sent case is tested before the known-exception case, so its own
                // string wins even if that exception also counts as known.
                if (e instanceof VerificationCodeAlreadySentException) {
                    errorMessage = getString(R.string.verification_code_already_sent);
                } else if (ExceptionHandler.isKnownException(e)) {
                    errorMessage = e.getMessage();
                }

                if (e instanceof TermsAndConditionsException) {
                    AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, null, errorMessage,
                            getString(R.string.ok), null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
                } else {
                    AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name), errorMessage,
                            getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
                }
            }

            @Override
            public void onCancel() {
            }
        }).execute();
    }

    /**
     * Uses the same ResendAuthorisationCodes task as requestAnotherCode; only the dialog texts
     * differ.
     */
    private void requestAnotherConfirmationEmail() {
        new ResendAuthorisationCodes(EnterVerificationCode.this, new AsyncTaskListener() {

            @Override
            public void onSuccess(final Object response) {
                AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name),
                        getString(R.string.confirmation_email_resent), getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
            }

            @Override
            public void onFailure(final Exception e) {
                String errorMessage = getString(R.string.couldn_t_resend_email);

                if (e instanceof VerificationCodeAlreadySentException) {
                    errorMessage = getString(R.string.verification_email_already_sent);
                } else if (ExceptionHandler.isKnownException(e)) {
                    errorMessage = e.getMessage();
                }

                if (e instanceof TermsAndConditionsException) {
                    AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, null, errorMessage,
                            getString(R.string.ok), null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
                } else {
                    AlertDialogFragment.showAlertDialog(EnterVerificationCode.this, getString(R.string.app_name), errorMessage,
                            getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
                }
            }

            @Override
            public void onCancel() {
            }
        }).execute();
    }

    @Override
    public void onPositiveClick(AlertDialogFragment dialog, AlertDialogId id, Bundle data) {
        // ON_SUCCESS leaves for Home. The two terms IDs chain from the error dialog to the terms
        // dialog and then to the accept task, both inherited methods. Every other ID goes to the
        // base class.
        switch (id) {
            case ON_SUCCESS:
                goToHomeScreenAndFinish();
                break;
            case OPEN_TERMS_AND_CONDITIONS:
                showTermsAndConditionsDialog();
                break;
            case TERMS_AND_CONDITIONS:
                executeAcceptTermsTask();
                break;
            default:
                super.onPositiveClick(dialog, id, data);
        }
    }

    private void runGetUserDetailsTimerAfter(final long millis) {
        // Cancels first so that at most one poll is ever pending on the handler.
        cancelGetUserDetailsTimer();
        handler.postDelayed(runnableGetUserDetails, millis);
    }

    private void cancelGetUserDetailsTimer() {
        handler.removeCallbacks(runnableGetUserDetails);
    }

    private boolean isUserConfirmedOrApproved() {
        // Either stored status counts as verified.
        return PreferencesUtils.isUserApproved(this) || PreferencesUtils.isUserConfirmed(this);
    }
}
