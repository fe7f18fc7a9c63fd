/*
 * Shows the repeats about to be sent and sends them after two checks against the drugs database.
 * Pressing send calls Utils.getDrugsDB, and when that succeeds matchDrugs checks every repeat. A
 * mismatch offers a reset; a match opens a confirmation dialog. Its positive button repeats the
 * database call and the match before running SendRepeatOrderTask. The task's listener turns
 * success or failure into a result dialog, and that dialog's positive button acts on the dialog
 * id: it clears the navigation stack, opens terms and conditions, or starts over with a new
 * NewOrderFragment.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.SendRepeatOrderTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

/**
 * 
 * Fragment that shows confirmation screen for new repeat order.
 * 
 */
public class OrderConfirmationFragment extends BaseNavigatorFragment implements View.OnClickListener {

	private ListView prescriptionsListView;
	/**
	 * Starts empty, so the adapter still gets a list when the argument is missing or null.
	 */
	private ArrayList<Repeat> prescriptions = new ArrayList<Repeat>();
	private RepeatsAdapter repeatAdapter;
	private TextView txtPharmacyName;
	private Button btnSend;
	private final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.confirm_repeat, container, false);
		setScreenTitle(getString(R.string.confirm_repeat));
		// Reads the list that newInstance stored under NewOrderFragment.REPEATS.
		ArrayList<Repeat> repeats = (ArrayList<Repeat>)getArguments().getSerializable(NewOrderFragment.REPEATS);
		if (repeats != null) {
			prescriptions = repeats;
		}
		repeatAdapter = new RepeatsAdapter(getContext(), 
				prescriptions,
				R.layout.item_repeat_confirm_order,
				RepeatsAdapter.ScreenOfOrigin.CONFIRM_REPEAT,
				true);
		prescriptionsListView = (ListView) view.findViewById(R.id.prescriptions_list_view);
		prescriptionsListView.setAdapter(repeatAdapter);
		prescriptionsListView.setEmptyView(view.findViewById(R.id.txt_empty_view));

		txtPharmacyName = (TextView) view.findViewById(R.id.txt_title);
		BrandingData branding = PreferencesUtils.getBranding(getContext());
		// Without branding or a pharmacy name, the title view keeps whatever text the layout gives
		// it.
		if (branding != null && !TextUtils.isEmpty(branding.getPharmacyName())) {

			Spannable spannable = this.spannableFactory.newSpannable(branding.getPharmacyName());
			StyleSpan sBold = new StyleSpan(Typeface.BOLD);
			// The bold span covers the whole name, from 0 to its length, and only that name is
			// bolded in the combined text.
			spannable.setSpan(sBold, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtPharmacyName.setText(TextUtils.concat(getString(R.string.confirm_order_repeat), " ", spannable));
		}
		btnSend = (Button)view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("New repeat - confirmation");
	}

	private SendRepeatOrderTask prepareSendOrderTask(Context context) {
		BaseAsyncTask.AsyncTaskListener sendOrderTaskListener = new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object response) {
				showResultDialog(getString(R.string.repeat_order_succesfully_sent),
						AlertDialogFragment.AlertDialogId.ORDER_SENT);
				GoogleAnalyticsUtils.sendCustomEvent("Repeat Request", "click", "Repeat Request Sent");
			}

			@Override
			public void onFailure(Exception exception) {
				String message = getString(R.string.couldn_t_send_order);
				// A known exception shows its own message, while any other failure shows the
				// generic could-not-send text.
				if (ExceptionHandler.isKnownException(exception)) {
					message = exception.getMessage();
				}
				// A terms-and-conditions failure gets a dialog id whose positive button opens the
				// terms dialog instead of just closing.
				if (exception instanceof TermsAndConditionsException) {
					showResultDialog(message,
							AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS);
				}
				else {
					showResultDialog(message,
							AlertDialogFragment.AlertDialogId.CONFIRMATION);
				}
			}

			@Override
			public void onCancel() {

			}
		};
		// The task is given the same prescriptions list that this screen displays.
		return new SendRepeatOrderTask(getContext(), null,
				getString(R.string.sending_order_please_wait), true, false, sendOrderTaskListener, prescriptions);
	}

	private void showConfirmationDialog() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_order_confirmation, null);
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
		dialog.setView(dialogView);
		dialogView.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.getDrugsDB(((BaseFragmentActivity) getActivity()), new BaseAsyncTask.AsyncTaskListener() {

					@Override
					public void onSuccess(Object result) {
						// The match runs again here, right before sending, and not only when send
						// was first pressed.
						if (!matchDrugs()) {
							showResultDialog(getString(R.string.unable_to_proces_request),
									AlertDialogFragment.AlertDialogId.RESET_ORDER);
							return;
						}
						prepareSendOrderTask(getContext()).execute();
					}

					@Override
					public void onFailure(Exception e) {

					}

					@Override
					public void onCancel() {

					}
				});

			}
		});
		dialogView.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showResultDialog(String message, final AlertDialogFragment.AlertDialogId alertDialogId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_order_result, null);
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
		dialog.setView(dialogView);
		((TextView) dialogView.findViewById(R.id.message)).setText(message);
		dialogView.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Each action runs only on the positive button and after the dialog is dismissed;
				// ids not listed just close the dialog.
				switch (alertDialogId) {
				case ORDER_SENT:
					Intent returnIntent = new Intent();
					returnIntent.putExtra(NewOrderFragment.ORDER_SEND_FLAG, true);
					// After a successful send, the whole navigation stack is cleared.
					fragmentNavigation.clearStack();
					break;
				case OPEN_TERMS_AND_CONDITIONS:
					((BaseFragmentActivity)getActivity()).showTermsAndConditionsDialog();
					break;
				case RESET_ORDER:
					// Reset empties the list, removes this screen and pushes a new
					// NewOrderFragment with this fragment as its target.
					prescriptions.clear();
					fragmentNavigation.popFragment();
					fragmentNavigation.pushFragment(NewOrderFragment.newInstance(OrderConfirmationFragment.this));
					break;
				default:
					break;
				}
			}
		});
		dialogView.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Handles the positive answer to the terms dialog by asking the activity to run the
	 * accept-terms task.
	 */
	public void onEventMainThread(DialogEvent event) {
		if(event.isPositiveClick()) {
			switch (event.getDialogId()) {
			case TERMS_AND_CONDITIONS:
				((BaseFragmentActivity)getActivity()).executeAcceptTermsTask();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == btnSend) {
			Utils.getDrugsDB(((BaseFragmentActivity) getActivity()), new BaseAsyncTask.AsyncTaskListener() {

				@Override
				public void onSuccess(Object result) {
					if (!matchDrugs()) {
						showResultDialog(getString(R.string.unable_to_proces_request),
								AlertDialogFragment.AlertDialogId.RESET_ORDER);
						return;
					}
					showConfirmationDialog();
				}

				@Override
				public void onFailure(Exception e) {

				}

				@Override
				public void onCancel() {

				}
			});
		}
	}

	private boolean matchDrugs() {
		boolean isMatch = true;
		// Stops at the first repeat with no match: with three repeats where the second fails, the
		// third is never looked up. An empty list returns true.
		for (int i = 0; i < prescriptions.size(); i++) {
			Repeat repeat = prescriptions.get(i);
			Cursor matchingDrugsCursor = DrugsTableUtils.getMatchingDrugsCursor(getContext(), repeat.getDrugName());
			isMatch = Utils.matchDrug(repeat, matchingDrugsCursor);
			if (!isMatch) {
				break;
			}
		}
		return isMatch;
	}

	public static OrderConfirmationFragment newInstance(BaseNavigatorFragment targetFragment, ArrayList<Repeat> repeats) {
		Bundle args = new Bundle();
		args.putSerializable(NewOrderFragment.REPEATS, repeats);
		OrderConfirmationFragment confirmationFragment = new OrderConfirmationFragment();
		confirmationFragment.setArguments(args);
		// The target request code is the one NewOrderFragment.onActivityResult matches for order
		// results.
		confirmationFragment.setTargetFragment(targetFragment, NewOrderFragment.CONFIRM_REPEAT_REQUEST_CODE);
		return confirmationFragment;
	}
}
