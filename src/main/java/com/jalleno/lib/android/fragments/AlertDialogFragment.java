/*
 * Shows a dialog with a title, a message or custom view, and up to two buttons, and reports the
 * user's choice to the hosting activity. The static show methods build an instance whose arguments
 * carry the texts, a dialog id and a caller-supplied data bundle; onCreateDialog reads them back,
 * fills the dialog_base layout and wires the buttons. Button taps and cancellation reach the
 * activity only if it implements AlertDialogListener, and each callback receives this fragment,
 * the id and the same data bundle so the activity can tell dialogs apart.
 */
package com.jalleno.lib.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;

public class AlertDialogFragment extends CommitSafeDialogFragment {

    //*-----------------------------------------------------------------------------------------------
    //| ABSTRACT OBJECTS
    //*-----------------------------------------------------------------------------------------------
    public interface AlertDialogListener {
        /**
         * Called after a positive button tap, just before the dialog dismisses itself.
         */
        void onPositiveClick(AlertDialogFragment dialog, AlertDialogId dialogId, Bundle data);

        void onNegativeClick(AlertDialogFragment dialog, AlertDialogId dialogId, Bundle data);

        /**
         * Called only on cancellation, such as the back key or a touch outside when cancelable,
         * not when a button dismisses the dialog.
         */
        void onDialogCancel(AlertDialogFragment dialog, AlertDialogId dialogId, Bundle data);
    }

    //*-----------------------------------------------------------------------------------------------
    //| CONSTANTS
    //*-----------------------------------------------------------------------------------------------
    public static final String TAG = "AlertDialogHoloFragmentTag";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    private static final String NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    private static final String DIALOG_ID = "dialogId";
    private static final String DATA = "data";
    private static final String CANCELABLE = "cancelable";

    //*-----------------------------------------------------------------------------------------------
    //| PRIVATE VARIABLES
    //*-----------------------------------------------------------------------------------------------
    private AlertDialogId dialogId;
    private Bundle data;
    /**
     * Held in a field rather than in the arguments bundle, so it exists only on the instance that
     * newInstance built.
     */
    private View messageBodyView;

    //*-----------------------------------------------------------------------------------------------
    //| STATIC METHODS
    //*-----------------------------------------------------------------------------------------------
    private static AlertDialogFragment newInstance(String title, CharSequence message, String positiveButtonTitle, String negativeButtonTitle,
                                                   AlertDialogId dialogId, Bundle data, boolean cancelable, View body) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setMessageBodyView(body);
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putCharSequence(MESSAGE, message);
        args.putString(POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        args.putString(NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        // Stored as the enum ordinal and read back by index, so AlertDialogId constants must keep
        // their order for saved arguments to map back to the same id.
        args.putInt(DIALOG_ID, dialogId.ordinal());
        args.putBundle(DATA, data);
        args.putBoolean(CANCELABLE, cancelable);
        // A data bundle can force cancellation on: with cancelable false from showAlertDialog but
        // data holding dialogIsCancelable=true, the stored flag becomes true; this check can never
        // turn true into false.
        if (data != null && data.getBoolean("dialogIsCancelable")) {
            args.putBoolean(CANCELABLE, true);
        }


        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment showAlertDialog(BaseFragmentActivity baseFragmentActivity, String title, CharSequence message, String positiveButtonTitle,
                                                      String negativeButtonTitle, AlertDialogId dialogId, Bundle data) {
        // Uses the shared TAG without looking for an existing dialog, so repeated calls can show
        // several dialogs at once.
        AlertDialogFragment dialog = newInstance(title, message, positiveButtonTitle, negativeButtonTitle, dialogId, data, false, null);
        dialog.show(baseFragmentActivity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    public static void showExclusiveAlertDialog(BaseFragmentActivity baseFragmentActivity, String title, CharSequence message, String positiveButtonTitle,
                                                String negativeButtonTitle, AlertDialogId dialogId, Bundle data, String key) {
        // The fragment found under key is cast to AlertDialogFragment, so the key must be used
        // only for these dialogs; when one already exists the call does nothing and the new texts
        // are dropped.
        AlertDialogFragment dialogFromManager = (AlertDialogFragment) baseFragmentActivity.getSupportFragmentManager().findFragmentByTag(key);
        if (dialogFromManager == null) {
            showDialog(baseFragmentActivity, newInstance(title, message, positiveButtonTitle, negativeButtonTitle, dialogId, data, false, null), key);
        }
    }

    public static AlertDialogFragment showAlertDialogWithCustomView(BaseFragmentActivity baseFragmentActivity, String title,
            CharSequence message, String positiveButtonTitle, String negativeButtonTitle, AlertDialogId dialogId, Bundle data, View body) {
        AlertDialogFragment dialog = newInstance(title, message, positiveButtonTitle, negativeButtonTitle, dialogId, data, false, body);
        dialog.show(baseFragmentActivity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Same as the overload above but lets the caller choose cancelability, still subject to the
     * dialogIsCancelable override in the data bundle.
     */
    public static AlertDialogFragment showAlertDialogWithCustomView(BaseFragmentActivity baseFragmentActivity, String title,
                                                                    CharSequence message, String positiveButtonTitle, String negativeButtonTitle, AlertDialogId dialogId, Bundle data, View body, boolean isCancelable) {
        AlertDialogFragment dialog = newInstance(title, message, positiveButtonTitle, negativeButtonTitle, dialogId, data, isCancelable, body);
        dialog.show(baseFragmentActivity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    private static void showDialog(BaseFragmentActivity baseFragmentActivity, CommitSafeDialogFragment dialog, String tag) {
        // A null activity means nothing is shown; an IllegalStateException from show is printed
        // and swallowed so the caller is not interrupted.
        if (baseFragmentActivity == null) {
            return;
        }
        try {
            dialog.show(baseFragmentActivity.getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    //*---------------------------------------------------------------------------------------------
    //| Fragment LIFE CYCLE METHODS
    //*---------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE);
        CharSequence message = getArguments().getCharSequence(MESSAGE);
        String positiveButton = getArguments().getString(POSITIVE_BUTTON_TITLE);
        String negativeButton = getArguments().getString(NEGATIVE_BUTTON_TITLE);
        // Kept in fields because the button listeners and onCancel read dialogId and data after
        // this method returns, so onCancel depends on this having run.
        dialogId = AlertDialogId.values()[getArguments().getInt(DIALOG_ID)];
        data = getArguments().getBundle(DATA);
        boolean cancelable = getArguments().getBoolean(CANCELABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title, body and buttons all live in this inflated layout, set as the builder's view
        // instead of through the builder's own title and button setters.
        View dialog = inflater.inflate(R.layout.dialog_base, null);

        builder.setView(dialog);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.view_dialog_content);

        // A custom body wins over the text message; with neither, the content area is left empty.
        if (getMessageBodyView() != null) {
            layout.addView(getMessageBodyView());
        } else if (message != null) {
            View msgView = inflater.inflate(R.layout.dialog_base_message, null);
            TextView txtMessage = (TextView) msgView.findViewById(R.id.txt_dialog_message);
            txtMessage.setText(message);
            // Lets long messages scroll inside the text view.
            txtMessage.setMovementMethod(new ScrollingMovementMethod());
            layout.addView(msgView);
        }

        // A null title leaves whatever the layout already shows in txt_dialog_title.
        if (title != null) {
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_dialog_title);
            txtTitle.setText(title);
        }

        TextView btnPositive = (TextView) dialog.findViewById(R.id.btn_positive_option);
        // A button is made visible only when its title is given and the layout has that view;
        // otherwise it keeps its layout visibility and gets no listener.
        if (positiveButton != null && btnPositive != null) {
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(positiveButton);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An activity that does not implement AlertDialogListener gets no callback,
                    // but the dialog is still dismissed.
                    if ((getActivity() != null) && (getActivity() instanceof AlertDialogListener)) {
                        ((AlertDialogListener) getActivity()).onPositiveClick(AlertDialogFragment.this, dialogId, data);
                    }
                    dismiss();
                }
            });
        }
        TextView btnNegative = (TextView) dialog.findViewById(R.id.btn_negative_option);
        if (negativeButton != null && btnNegative != null) {
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(negativeButton);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((getActivity() != null) && (getActivity() instanceof AlertDialogListener)) {
                        ((AlertDialogListener) getActivity()).onNegativeClick(AlertDialogFragment.this, dialogId, data);
                    }
                    dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        // The fragment and the touch-outside setting follow the same flag, so a non-cancelable
        // dialog can't be closed by the back key or by touching outside it.
        setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelable);
        if (!cancelable) {
            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for the back key marks it handled for both key-down and
                    // key-up, so it never reaches the dialog's default back handling; other keys
                    // pass through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        return alertDialog;
    }

    //*---------------------------------------------------------------------------------------------
    //| LISTENER METHODS
    //*---------------------------------------------------------------------------------------------
    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwarded after the base handling, with the id and data saved in onCreateDialog.
        super.onCancel(dialog);
        if ((getActivity() != null) && (getActivity() instanceof AlertDialogListener)) {
            ((AlertDialogListener) getActivity()).onDialogCancel(AlertDialogFragment.this, dialogId, data);
        }
    }

    //*---------------------------------------------------------------------------------------------
    //| GETTERS & SETTERS
    //*---------------------------------------------------------------------------------------------
    public View getMessageBodyView() {
        return messageBodyView;
    }

    public void setMessageBodyView(View messageBodyView) {
        this.messageBodyView = messageBodyView;
    }

    //*-----------------------------------------------------------------------------------------------
    //| ENUMS
    //*-----------------------------------------------------------------------------------------------
    public enum AlertDialogId {
        /**
         * Each constant is only a label handed back to the listener; the dialog itself behaves the
         * same for all of them.
         */
        ON_SUCCESS,
        ON_FAILURE,
        ERROR,
        ERROR_BACK,
        CONFIRMATION,
        CONFIRMATION_BACK,
        FIX_PLAY_SERVICES,
        DATA_WIPE,
        FORGOT_PIN,
        SEND_ORDER,
        ORDER_SENT,
        REMOVE_DRUG,
        REMOVE_REPEAT,
        REMOVE_ORDER,
        RESEND_ORDER,
        CANCEL_ORDER,
        REPEAT_SENT,
        DETAILS_SUBMITTED,
        ENABLE_LOCATION_SERVICES,
        OPEN_WEBSITE,
        OPEN_TELEPHONE,
        REGISTER_TO_GCM,
        UPDATE_PUSH_ID,
        LOCAL_DISTANCE_CHANGED,
        RESET_SWITCH,
        SAVE_CHANGES,
        FINISH,
        ON_EXISTING_USER,
        INVALID_PIN_SEND_USER,
        RESET_PIN,
        USER_DISABLED,
        RESET_PIN_REQUEST,
        RETRY_DB_DOWNLOAD,
        DOWNLOAD_PHARMACY_INFO,
        SELECT_DRUG_ON_REORDER,
        RESET_ORDER,
        GPS_PERMISSION_REQUIRED,
        OPEN_TERMS_AND_CONDITIONS,
        TERMS_AND_CONDITIONS,
	    NOTIFICATION
    }
}
