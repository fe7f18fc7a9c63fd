/*
 * Shows the repeats passed in the "repeats" intent extra, with the pharmacy name in bold when
 * branding has one, and sends them as an order. Pressing send fetches the drugs list and checks
 * every repeat against it before asking the user to confirm. Confirming runs the fetch and the
 * check again, and only then starts SendRepeatOrderTask. Every outcome goes through
 * showResultDialog, whose AlertDialogId decides what its positive button does. The prescriptions
 * list is shared by the adapter, matchDrugs and the send task.
 */
package com.jalleno.lib.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.adapters.RepeatsAdapter.ScreenOfOrigin;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.BaseAsyncTask.AsyncTaskListener;
import com.jalleno.lib.android.tasks.SendRepeatOrderTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class ConfirmRepeat extends BaseFragmentActivity implements OnClickListener {

	private final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	private ArrayList<Repeat> prescriptions;
	private ListView prescriptionsListView;
	private RepeatsAdapter repeatAdapter;

	private Button btnSend;

	private TextView txtPharmacyName;

	public ConfirmRepeat() {
		super();

		// Starts as an empty list so the adapter and matchDrugs have a list to work on when the
		// intent carries no extra.
		prescriptions = new ArrayList<>();
	}

	/* ****************************** override method ****************************/

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_repeat);

		setScreenTitle(getString(R.string.confirm_repeat));

		// Unchecked cast: the extra must be an ArrayList of Repeat under the key "repeats". When
		// it is absent, the empty list from the constructor is kept.
		final ArrayList<Repeat> serializableExtra = (ArrayList<Repeat>) getIntent().getSerializableExtra("repeats");

		if(serializableExtra != null) {
			prescriptions = serializableExtra;
		}

		repeatAdapter = new RepeatsAdapter(this, prescriptions, R.layout.item_repeat_confirm_order, ScreenOfOrigin.CONFIRM_REPEAT, true);
		prescriptionsListView = (ListView) findViewById(R.id.prescriptions_list_view);
		prescriptionsListView.setAdapter(repeatAdapter);
		// With no repeats the list view hides itself and shows txt_empty_view instead.
		prescriptionsListView.setEmptyView(findViewById(R.id.txt_empty_view));

		txtPharmacyName = (TextView) findViewById(R.id.txt_title);
		BrandingData branding = PreferencesUtils.getBranding(this);
		// The header is changed only when branding exists and has a non-empty name. Otherwise the
		// text from the layout stays.
		if (branding != null && !TextUtils.isEmpty(branding.getPharmacyName())) {

			final Spannable pharmacyName = spannableFactory.newSpannable(branding.getPharmacyName());
			// The span runs from 0 to the name's length, so the whole name is bold and nothing
			// else is.
			pharmacyName.setSpan(new StyleSpan(Typeface.BOLD), 0, pharmacyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// TextUtils.concat keeps the span, so the result is the plain prompt, a space, then
			// the bold name.
			txtPharmacyName.setText(TextUtils.concat(getString(R.string.confirm_order_repeat), " ", pharmacyName));
		}
		
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// *** Analytics start
		GoogleAnalyticsUtils.sendScreenView("New repeat - confirmation");
		// *** Analytics end
	}

	/* ****************************** private method *****************************/

	private SendRepeatOrderTask prepareSendOrderTask(final Context context) {
		final AsyncTaskListener listener = new AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				showResultDialog(getString(R.string.repeat_order_succesfully_sent), AlertDialogId.ORDER_SENT);

				// *** Analytics start
				GoogleAnalyticsUtils.sendCustomEvent("Repeat Request", "click", "Repeat Request Sent");
				// *** Analytics end
			}

			@Override
            public void onFailure(Exception ex) {
				String message = getString(R.string.couldn_t_send_order);
				// Known exceptions show their own message. Anything else shows the generic
				// could-not-send text.
				if(ExceptionHandler.isKnownException(ex)) {
					message = ex.getMessage();
				}
				
				// A terms failure gets OPEN_TERMS_AND_CONDITIONS, whose positive button opens the
				// terms dialog. Every other failure only offers a dismiss.
				if(ex instanceof TermsAndConditionsException) {
					showResultDialog(message, AlertDialogId.OPEN_TERMS_AND_CONDITIONS);
				} else {
					showResultDialog(message, AlertDialogId.CONFIRMATION);
				}
			}

			@Override
            public void onCancel() {
			}
		};

		// Builds a fresh task each time. It sends the current prescriptions list and shows the
		// sending message while it runs.
		return new SendRepeatOrderTask(context, null, getString(R.string.sending_order_please_wait), true, false, listener, prescriptions);
	}

	private void showConfirmationDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View subView = li.inflate(R.layout.dialog_order_confirmation, null);
		// The dialog is created empty and given the inflated view, so its buttons are wired by
		// hand below rather than through the builder.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(subView);

		View btnPositive = subView.findViewById(R.id.btnPositive);
		btnPositive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The drugs list is fetched and matched a second time after the user confirms. The
				// order is sent only if every repeat still matches at that moment. A failed fetch
				// says so; a cancelled one does nothing.
				Utils.getDrugsDB(ConfirmRepeat.this, new AsyncTaskListener() {

					@Override
					public void onSuccess(Object result) {
						//check if drugs are still available 
						if(!matchDrugs()) {
							showResultDialog(getString(R.string.unable_to_proces_request), AlertDialogId.RESET_ORDER);
						} else {
							prepareSendOrderTask(ConfirmRepeat.this).execute();
						}
					}

					@Override
					public void onFailure(Exception ex) {
						showResultDialog(getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), AlertDialogId.CONFIRMATION);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});

		View btnNegative = subView.findViewById(R.id.btnNegative);
		btnNegative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows message in the order-result layout. The negative button only dismisses; the positive
	 * button dismisses and then acts on alertDialogId.
	 */
	private void showResultDialog(final String message, final AlertDialogId alertDialogId) {
		LayoutInflater li = LayoutInflater.from(this);
		View subView = li.inflate(R.layout.dialog_order_result, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(subView);

		TextView tvMessage = (TextView) subView.findViewById(R.id.message);
		tvMessage.setText(message);

		View btnPositive = subView.findViewById(R.id.btnPositive);
		btnPositive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// CONFIRMATION reaches the default branch, so for it the positive button only
				// closes the dialog.
				switch(alertDialogId) {
				case ORDER_SENT:
					Intent data = new Intent();
					data.putExtra("orderSendFlag", true);
					// Tells the activity that started this one that the order went out, through
					// the "orderSendFlag" extra, before closing.
					ConfirmRepeat.this.setResult(RESULT_OK, data);
					ConfirmRepeat.this.finish();
					break;
				case OPEN_TERMS_AND_CONDITIONS:
					showTermsAndConditionsDialog();
					break;
				case RESET_ORDER:
					// The order is cleared before leaving. FLAG_ACTIVITY_CLEAR_TOP brings an
					// existing NewRepeatSummary back to the front and removes the activities above
					// it.
					prescriptions.clear();
					Intent intent = new Intent(ConfirmRepeat.this, NewRepeatSummary.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					break;
				default:
					break;
				}
			}
		});

		View btnNegative = subView.findViewById(R.id.btnNegative);
		btnNegative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onPositiveClick(AlertDialogFragment alertDialog, AlertDialogId alertDialogId, Bundle extraInfo) {
		// Only the terms dialog is handled here: accepting it runs the accept-terms task. Other
		// ids go to the base activity.
		switch(alertDialogId) {
		case TERMS_AND_CONDITIONS:
			executeAcceptTermsTask();
			break;
		default:
			super.onPositiveClick(alertDialog, alertDialogId, extraInfo);
			break;
		}
	}

	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			// This is the first availability check, made before the confirmation dialog. Its
			// failure messages are the same as those of the second check after confirming.
			Utils.getDrugsDB(ConfirmRepeat.this, new AsyncTaskListener() {

				@Override
				public void onSuccess(Object result) {
					//check if drugs are still available 
					if(matchDrugs()) {
						showConfirmationDialog();
					} else {
						showResultDialog(getString(R.string.unable_to_proces_request), AlertDialogId.RESET_ORDER);
					}
				}

				@Override
				public void onFailure(Exception e) {
					showResultDialog(getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), AlertDialogId.CONFIRMATION);
				}

				@Override
				public void onCancel() {}
			});

		}
	}

	/**
	 * Queries the drugs table by each repeat's name and lets Utils.matchDrug judge the cursor. It
	 * stops at the first miss: with three repeats and the second unmatched, it returns false after
	 * two queries. An empty list returns true.
	 */
	private boolean matchDrugs() {
		for ( int i = 0; i <  prescriptions.size(); i++) {
			Repeat drug = prescriptions.get(i);
			final Cursor drugFromHelper = DrugsTableUtils.getMatchingDrugsCursor(ConfirmRepeat.this, drug.getDrugName());
			boolean foundMatching = Utils.matchDrug(drug, drugFromHelper);
			if(!foundMatching) {
				return false;
			}
		}
		return true;
	}
}
