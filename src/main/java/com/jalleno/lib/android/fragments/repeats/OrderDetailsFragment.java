/*
 * Shows one repeat order and lets the user reorder it or cancel it, depending on its status.
 * newInstance stores the Repeat in the arguments and sets the caller as target fragment;
 * onCreateView reads it into selectedRepeat, fills the views and shows or hides the buttons.
 * Button taps in onClick open confirmation dialogs, and the confirmed answers come back through
 * onEventMainThread, keyed by dialog id. There they send the repeat, set its status to "cancelled"
 * or open AddDrugFragment. Each successful path reports RESULT_OK to the target fragment with the
 * request code set in newInstance, then pops this fragment.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.SetOrderStatusTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class OrderDetailsFragment extends BaseNavigatorFragment implements View.OnClickListener {

    private TextView txtDrugName;
    /**
     * Editable reason text, copied into selectedRepeat just before sending or before opening
     * AddDrugFragment, so edits made after the view was built are kept.
     */
    private EditText txtReason;
    private TextView txtReasonForOderingLabel;
    private TextView txtQuantity;
    private TextView btnReorder;
    private TextView txtDate;
    private TextView txtStatus;
    private ImageView ivDetails;
    /**
     * Set once in onCreateView from the arguments; onStart, onClick and the dialog handler all
     * read it, and the reorder paths change its reason in place.
     */
    private Repeat selectedRepeat;
    private TextView txtNote;
    private TextView txtNoteLabel;
    private TextView tvLastUpdate;
    private TextView btnCancelOrder;
    private ImageView ivExpand;

    /**
     * Android recreates fragments through a public no-argument constructor, so state has to travel
     * in the arguments bundle set by newInstance rather than in constructor parameters.
     */
    public OrderDetailsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Order details");
        // Dim the reorder button when the repeat has no drug code
        if(!hasDrugCode(selectedRepeat)) {
            // DST_IN keeps the button background and scales its alpha by the filter colour's alpha
            // of 0x80, so it draws at about half opacity; this only changes the look, and taps
            // still reach onClick.
            btnReorder.getBackground().setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.DST_IN);
        }
    }

    /**
     * The match ignores case; a null status matches nothing, so it returns false.
     */
    private boolean isOrderCancellable(String status) {
        return "submitted".equalsIgnoreCase(status) ||
                "acknowledged".equalsIgnoreCase(status);
    }

    /**
     * The statuses in this set never overlap the cancellable ones, so a given status can show the
     * reorder button or make the cancel button visible, but never both.
     */
    private boolean canOrderBeReodered(String status) {
        return "delivered".equalsIgnoreCase(status) ||
                "collected".equalsIgnoreCase(status) ||
                "cancelled".equalsIgnoreCase(status) ||
                "archive".equalsIgnoreCase(status);
    }

    /**
     * Only positive clicks are handled, dispatched by the id passed when each dialog was shown;
     * ids with no case here, such as CONFIRMATION, just close the dialog.
     */
    public void onEventMainThread(DialogEvent dialogEvent) {
        if (dialogEvent.isPositiveClick()) {
            switch (dialogEvent.getDialogId()) {
                case RESEND_ORDER:
                    // Loads the drugs database again and repeats the drug match before sending, so
                    // the checks from onClick are run once more at confirmation time.
                    Utils.getDrugsDB((BaseFragmentActivity) getActivity(), new BaseAsyncTask.AsyncTaskListener() {

                        @Override
                        public void onSuccess(Object result) {
                            BaseFragmentActivity context = (BaseFragmentActivity) getActivity();
                            Cursor c = DrugsTableUtils.getMatchingDrugsCursor(getContext(), selectedRepeat.getDrugName());
                            // If no match is found, the user gets the same one-button dialog as in
                            // onClick, whose positive answer opens AddDrugFragment through the
                            // SELECT_DRUG_ON_REORDER case below.
                            if (!Utils.matchDrug(selectedRepeat, c)) {
                                AlertDialogFragment.showAlertDialog(
                                        context,
                                        getString(R.string.app_name),
                                        getString(R.string.prescription_details_missing),
                                        getString(R.string.ok),
                                        null,
                                        AlertDialogFragment.AlertDialogId.SELECT_DRUG_ON_REORDER,
                                        null);
                            } else {
                                selectedRepeat.setReason(txtReason.getText().toString());
                                // The send task takes a list, so the single repeat is wrapped in a
                                // one-element list.
                                ArrayList<Repeat> repeats = new ArrayList<>();
                                repeats.add(selectedRepeat);
                                Utils.prepareSendRepeatTask(context, repeats).execute();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // The CONFIRMATION id has no case in the switch, so tapping OK only
                            // dismisses this error.
                            AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    break;
                case CANCEL_ORDER:
                    // Requests that the server-side status of selectedRepeat's id be set to
                    // "cancelled"; the listener reacts to the outcome.
                    new SetOrderStatusTask(getContext(), null, getString(R.string.cancelling_order), false, true, new BaseAsyncTask.AsyncTaskListener() {

                        @Override
                        public void onSuccess(Object object) {
                            Utils.createToastMessage(getContext(), getString(R.string.order_declined));
                            // The target can be null when newInstance was given no fragment, so it
                            // is checked before the caller is told the list changed.
                            if (getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                            fragmentNavigation.popFragment();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            String message = getString(R.string.couldn_t_cancel_order);
                            BaseFragmentActivity context = (BaseFragmentActivity) getActivity();
                            // Known exceptions carry a message fit for the user; any other failure
                            // keeps the generic text.
                            if (ExceptionHandler.isKnownException(e)) {
                                message = e.getMessage();
                            }

                            // Terms failures use a dialog id whose positive answer runs the
                            // OPEN_TERMS_AND_CONDITIONS case, which shows the terms dialog.
                            if (e instanceof TermsAndConditionsException) {
                                AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), message, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
                            } else {
                                AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), message, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, selectedRepeat.getId(), "cancelled").execute();
                    break;
                case REPEAT_SENT:
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                    fragmentNavigation.popFragment();
                    break;
                case SELECT_DRUG_ON_REORDER:
                    selectedRepeat.setReason(txtReason.getText().toString());
                    // This fragment becomes AddDrugFragment's target, so its RESULT_OK comes back
                    // to onActivityResult under EDIT_DRUG_FROM_REORDER_REQUEST_CODE.
                    AddDrugFragment addDrugFragment = AddDrugFragment.newInstance(this, AddDrugFragment.EDIT_DRUG_FROM_REORDER_REQUEST_CODE);
                    Bundle bundle = new Bundle();
                    // The key here is "selectedRepeat", which differs from "selected_repeat" used
                    // by newInstance in this class.
                    bundle.putSerializable("selectedRepeat", selectedRepeat);
                    bundle.putInt("selectedRequestCode", AddDrugFragment.EDIT_DRUG_FROM_REORDER_REQUEST_CODE);
                    addDrugFragment.setArguments(bundle);
                    fragmentNavigation.pushFragment(addDrugFragment);
                    break;
                case OPEN_TERMS_AND_CONDITIONS:
                    ((BaseFragmentActivity) getActivity()).showTermsAndConditionsDialog();
                    break;
                // Confirming the terms dialog runs the accept task on the activity, completing the
                // chain started by a TermsAndConditionsException.
                case TERMS_AND_CONDITIONS:
                    ((BaseFragmentActivity) getActivity()).executeAcceptTermsTask();
                    break;
            }
        }
    }

    /**
     * && binds tighter than ||, so either the repeat's own code or its drug's code is enough; for
     * example, an empty code with a null drug gives false, and so does a null repeat.
     */
    private boolean hasDrugCode(Repeat selectedRepeat) {
        return selectedRepeat != null &&
                (!TextUtils.isEmpty(selectedRepeat.getCode()) ||
                        selectedRepeat.getDrug() != null && !TextUtils.isEmpty(selectedRepeat.getDrug().getCode()));
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity; ivExpand also uses this listener but matches no
        // branch.
        if (view == btnReorder) {
            // The drugs database must be available before the repeat can be matched against it;
            // the checks run only in onSuccess.
            Utils.getDrugsDB((BaseFragmentActivity) getActivity(), new BaseAsyncTask.AsyncTaskListener() {

                @Override
                public void onSuccess(Object result) {
                    if (validateForm()) {
                        Cursor c = DrugsTableUtils.getMatchingDrugsCursor(getContext(), selectedRepeat.getDrugName());
                        BaseFragmentActivity context = (BaseFragmentActivity) getActivity();
                        // A failed match offers a single OK that leads to AddDrugFragment; a match
                        // asks yes/no, and "yes" arrives as RESEND_ORDER.
                        if (!Utils.matchDrug(selectedRepeat, c)) {
                            AlertDialogFragment.showAlertDialog(
                                    context,
                                    getString(R.string.app_name),
                                    getString(R.string.prescription_details_missing),
                                    getString(R.string.ok),
                                    null,
                                    AlertDialogFragment.AlertDialogId.SELECT_DRUG_ON_REORDER,
                                    null);
                        } else {
                            AlertDialogFragment.showAlertDialog(
                                    context,
                                    getString(R.string.app_name),
                                    getString(R.string.do_you_want_reorder_this_repeat_),
                                    getString(R.string.yes),
                                    getString(R.string.no),
                                    AlertDialogFragment.AlertDialogId.RESEND_ORDER,
                                    null);
                        }

                    }
                }

                @Override
                public void onFailure(Exception e) {
                    AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
                }

                @Override
                public void onCancel() {

                }
            });


        } else if (view == btnCancelOrder) {
            // A "yes" here arrives in onEventMainThread as CANCEL_ORDER.
            AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.do_you_want_cancel_this_order_), getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.CANCEL_ORDER, null);
        } else if (view == ivDetails) {
            // The view is inflated without a parent because the dialog attaches it; the root's
            // layout parameters are therefore not applied.
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_status, null);
            // The dialog is final so the close button's anonymous listener can capture it.
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setView(convertView);
            convertView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    private boolean validateForm() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit from AddDrugFragment is handled: success is passed on to this
        // fragment's own target, and this screen is popped.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AddDrugFragment.EDIT_DRUG_FROM_REORDER_REQUEST_CODE) {
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                fragmentNavigation.popFragment();
            }
        }
    }

    /**
     * The argument key must match the one read in onCreateView; the target request code set here
     * is the one later returned by getTargetRequestCode.
     */
    public static OrderDetailsFragment newInstance(BaseNavigatorFragment fragment, Repeat repeat) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_repeat", repeat);
        OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
        orderDetailsFragment.setTargetFragment(fragment, OrderRepeatsFragment.REORDER_REPEAT_REQUEST_CODE);
        orderDetailsFragment.setArguments(bundle);
        return orderDetailsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_details, container, false);
        setScreenTitle(getString(R.string.order_details));
        // This relies on the arguments bundle from newInstance; the cast expects the Repeat stored
        // under "selected_repeat".
        selectedRepeat = (Repeat) getArguments().getSerializable("selected_repeat");
        ivDetails = (ImageView) view.findViewById(R.id.ivDetails);
        ivDetails.setOnClickListener(this);
        ivExpand = (ImageView) view.findViewById(R.id.ivExpand);
        ivExpand.setOnClickListener(this);
        txtDate = (TextView) view.findViewById(R.id.date_text);
        txtDrugName = (TextView) view.findViewById(R.id.item_text);
        txtStatus = (TextView) view.findViewById(R.id.status_text);
        txtQuantity = (TextView) view.findViewById(R.id.qty_text);
        tvLastUpdate = (TextView) view.findViewById(R.id.tvLastUpdate);
        txtReasonForOderingLabel = (TextView) view.findViewById(R.id.txt_reason_for_ordering_label);
        txtReason = (EditText) view.findViewById(R.id.txt_reason);
        txtReason.setText(selectedRepeat.getReason());
        txtNote = (TextView) view.findViewById(R.id.txt_note);
        txtNoteLabel = (TextView) view.findViewById(R.id.txt_note_label);
        // An empty or null note hides both the note and its label.
        if (!TextUtils.isEmpty(selectedRepeat.getNote())) {
            txtNote.setText(selectedRepeat.getNote());
        } else {
            txtNote.setVisibility(View.GONE);
            txtNoteLabel.setVisibility(View.GONE);
        }

        btnReorder = (TextView) view.findViewById(R.id.btn_reorder);
        btnReorder.setOnClickListener(this);
        btnReorder.setTextColor(BrandingUtils.getInstance(getContext()).getPrimaryColor());
        btnCancelOrder = (TextView) view.findViewById(R.id.btn_cancel_order);
        btnCancelOrder.setOnClickListener(this);
        btnCancelOrder.setTextColor(BrandingUtils.getInstance(getContext()).getPrimaryColor());
        String status = selectedRepeat.getStatus();
        // The cancel button is only ever made visible here; for other statuses it keeps whatever
        // visibility the layout gives it.
        if (isOrderCancellable(status)) {
            btnCancelOrder.setVisibility(View.VISIBLE);
        }
        if (canOrderBeReodered(status)) {
            btnReorder.setVisibility(View.VISIBLE);
        } else {
            // For statuses that cannot be reordered, an existing reason is kept as read-only text,
            // and an empty reason is hidden with its label; for example, "submitted" with reason
            // "x" shows cancel, hides reorder and locks "x".
            btnReorder.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(txtReason.getText().toString())) {
                txtReason.setEnabled(false);
                txtReason.setInputType(InputType.TYPE_NULL);
                txtReasonForOderingLabel.setVisibility(View.VISIBLE);
            } else {
                txtReason.setVisibility(View.GONE);
                txtReasonForOderingLabel.setVisibility(View.GONE);
            }
        }
        if (selectedRepeat != null) {
            // A created time of 0 is treated as unset, so the date view keeps its layout text.
            if (selectedRepeat.getCreated() != 0) {
                txtDate.setText(Utils.getFormattedDate("EEEE, dd MMMM yyyy", new Date(selectedRepeat.getCreated())));
            }
            CharSequence updated = "";
            if(selectedRepeat.getUpdated() != 0) {
                // Times under a minute ago round to minutes, times older than a year show as an
                // absolute date, and the time of day is included.
                updated = DateUtils.getRelativeDateTimeString(getContext(), selectedRepeat.getUpdated(), DateUtils.MINUTE_IN_MILLIS, DateUtils.YEAR_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME);
            }
            Spannable sequence = Spannable.Factory.getInstance().newSpannable(selectedRepeat.getStatusTranslated(getContext()));
            // The span covers the whole translated status, colouring it entirely with the status
            // colour.
            sequence.setSpan(new ForegroundColorSpan(selectedRepeat.getStatusColor(getContext())), 0, sequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtStatus.setText(sequence);
            tvLastUpdate.setText(updated);
            txtDrugName.setText(selectedRepeat.getDrugName());
            // The int is turned into a string first because setText(int) would treat it as a
            // string resource id.
            txtQuantity.setText(Integer.toString(selectedRepeat.getQuantity()));
        }
        return view;
    }
}
