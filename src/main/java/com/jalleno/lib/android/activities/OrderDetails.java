/*
 * Shows one repeat order passed in through the launching Intent and lets the user cancel or
 * reorder it, depending on its status. onCreate fills the views from the Repeat and decides which
 * buttons show and whether the reason field is editable, read-only or hidden. Button clicks open
 * confirmation dialogs, and the user's positive answer comes back through onPositiveClick, keyed
 * by AlertDialogId. Reordering first loads the drugs database and matches the order's drug. On a
 * match it sends the repeat; otherwise it routes the user to AddDrug. A successful cancel, send or
 * drug edit sets RESULT_OK and finishes, which tells the caller the order changed.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.BaseAsyncTask.AsyncTaskListener;
import com.jalleno.lib.android.tasks.SetOrderStatusTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class OrderDetails extends BaseFragmentActivity implements OnClickListener {
	
	private TextView txtDate;
	private TextView txtDrugName;
	private TextView txtStatus;
	private TextView txtQuantity;
	private EditText txtReason;

	private TextView txtNote;
	private TextView txtNoteLabel;
	
	private Button btnReorder;
	private Button btnCancelOrder;

	/**
	 * The order on screen, read once in onCreate; its reason is overwritten from the text field
	 * before it is sent or handed to AddDrug.
	 */
	private Repeat selectedRepeat;
	
	private TextView tvLastUpdate;
	private ImageView ivDetails;
	private ImageView ivExpand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details);

		setScreenTitle(getString(R.string.order_details));
		
		// Later lines call methods on this value directly, so the launching Intent must supply a
		// Repeat under this key.
		selectedRepeat = (Repeat) getIntent().getSerializableExtra("selected_repeat");
		
		ivDetails = (ImageView) findViewById(R.id.ivDetails);
		ivDetails.setOnClickListener(this);
		
		ivExpand = (ImageView) findViewById(R.id.ivExpand);
		ivExpand.setOnClickListener(this);

		txtDate = (TextView) findViewById(R.id.date_text);
		txtDrugName = (TextView) findViewById(R.id.item_text);		
		txtStatus = (TextView) findViewById(R.id.status_text);
		txtQuantity = (TextView) findViewById(R.id.qty_text);
		tvLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);
		
		txtReason = (EditText) findViewById(R.id.txt_reason);
		// The stored reason is prefilled here because the status branch below reads the field's
		// text to decide whether to lock or hide it.
		txtReason.setText(selectedRepeat.getReason());
		
		txtNote = (TextView) findViewById(R.id.txt_note);
		txtNoteLabel = (TextView) findViewById(R.id.txt_note_label);
		
		// The note and its label are hidden together when the note is null or empty, so no orphan
		// label remains.
		if (!TextUtils.isEmpty(selectedRepeat.getNote()))
			txtNote.setText(selectedRepeat.getNote());
		else {
			txtNote.setVisibility(View.GONE);
			txtNoteLabel.setVisibility(View.GONE);
		}

		btnReorder = (Button) findViewById(R.id.btn_reorder);
		btnReorder.setOnClickListener(this);
		btnCancelOrder = (Button) findViewById(R.id.btn_cancel_order);
		btnCancelOrder.setOnClickListener(this);
		String status = selectedRepeat.getStatus();
		
		// set cancel button visible or not based on the status of the order
		if (isOrderCancellable(status)) btnCancelOrder.setVisibility(View.VISIBLE);
		
		// set reoder button visible or not
		if (canOrderBeReodered(status)) {
			btnReorder.setVisibility(View.VISIBLE);
		} else {
			btnReorder.setVisibility(View.GONE);			
			if (!TextUtils.isEmpty(txtReason.getText().toString())) {
				txtReason.setEnabled(false);
				txtReason.setInputType(InputType.TYPE_NULL);
			} else {
				txtReason.setVisibility(View.GONE);				
			}
		}

		if (selectedRepeat != null) {
			// A created value of 0 means no timestamp, so the date view keeps its layout text.
			if (selectedRepeat.getCreated() != 0)
				txtDate.setText(Utils.getFormattedDate("EEEE, dd MMMM yyyy", new Date(selectedRepeat.getCreated())));
			
			CharSequence updatedText = "";
			// The text is relative, with minute resolution. Times older than 52 weeks fall back to
			// an absolute date with the time shown. With no update time, the view is set to an
			// empty string.
			if (selectedRepeat.getUpdated() != 0)
				updatedText = DateUtils.getRelativeDateTimeString(this, selectedRepeat.getUpdated(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 52, DateUtils.FORMAT_SHOW_TIME);
			
            // The translated status text is coloured along its whole length, from 0 to length,
            // with the status-specific colour.
            Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(selectedRepeat.getStatusTranslated(this));
            wordToSpan.setSpan(new ForegroundColorSpan(selectedRepeat.getStatusColor(this)), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);         
			
			txtStatus.setText(wordToSpan);
			tvLastUpdate.setText(updatedText);
			txtDrugName.setText(selectedRepeat.getDrugName());
			txtQuantity.setText(Integer.toString(selectedRepeat.getQuantity()));
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		GoogleAnalyticsUtils.sendScreenView("Order details");
		
		// When neither the repeat nor its nested drug has a non-empty code, the reorder background
		// gets a DST_IN colour filter, which scales the drawable's alpha by the filter colour's
		// alpha.
		if (!hasDrugCode(selectedRepeat)) {
			btnReorder.getBackground().setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.DST_IN);
		}		
	}
	
	/**
	 * Returns true if the order, by it's status, can be cancelled. Otherwise returns false.
	 * @param status The status of the order
	 * @return True if the order can be cancelled, otherwise false.
	 */
	private boolean isOrderCancellable(final String status) {
			// Calling equalsIgnoreCase on the literal means a null status simply yields false.
			if ("submitted".equalsIgnoreCase(status)) {
				return true;
			}
			else if ("acknowledged".equalsIgnoreCase(status)) {
				return true;
			}
		return false;
	}
	
	/**
	 * Checks if the order, by it's status, can be re-odered. Otherwise returns false.
	 * @param status The status of the order
	 * @return True if the order can be re-odered, otherwise false.
	 */
	private boolean canOrderBeReodered(final String status) {
		// Four terminal statuses allow a reorder; any other value, null included, yields false.
		if ("delivered".equalsIgnoreCase(status)){
			return true;
		}
		else if ("collected".equalsIgnoreCase(status)){
			return true;
		}
		else if ("cancelled".equalsIgnoreCase(status)){
			return true;
		}
		else if ("archive".equalsIgnoreCase(status)){
			return true;
		}
		return false;
	}

	/**
	 * Handles the OK/Yes answer of every dialog this screen opens; ids not listed fall through to
	 * the base activity.
	 */
	@Override
	public void onPositiveClick(AlertDialogFragment dialogFragment, final AlertDialogId selectedId, final Bundle bundle) {
		switch (selectedId) {
			case RESEND_ORDER: {
				// The drugs database is loaded and the drug match is checked again before sending;
				// without a match the user is sent to pick a drug instead.
				Utils.getDrugsDB(this, new AsyncTaskListener() {
					
					@Override
					public void onSuccess(Object result) {
						Cursor matchedDrugs = DrugsTableUtils.getMatchingDrugsCursor(OrderDetails.this, selectedRepeat.getDrugName()); 		
			    		if (!Utils.matchDrug(selectedRepeat, matchedDrugs)){  
				    			AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.prescription_details_missing), 
				    					getString(R.string.ok), null, AlertDialogId.SELECT_DRUG_ON_REORDER, null);
				    	} else {
				    		// The reason is copied from the field at send time so that edits made
				    		// after opening the screen are included; the send task takes a list,
				    		// so the single order is wrapped.
				    		selectedRepeat.setReason(txtReason.getText().toString());
				    		ArrayList<Repeat> selectedRepeats = new ArrayList<Repeat>();
				    		selectedRepeats.add(selectedRepeat);
				    		Utils.prepareSendRepeatTask(OrderDetails.this, selectedRepeats).execute();
				    	}						
					}
					
					@Override
					public void onFailure(Exception e) {
						AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_),
								getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				
				break;
			} 
			case CANCEL_ORDER: {
				// Asks SetOrderStatusTask to set this order's id to "cancelled". On success it
				// shows a toast and returns RESULT_OK so the caller can refresh.
				new SetOrderStatusTask(this, null, getString(R.string.cancelling_order), false, true, new AsyncTaskListener() {
					@Override
					public void onSuccess(Object results) {
						Utils.createToastMessage(OrderDetails.this, getString(R.string.order_declined));
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailure(Exception ex) {
						String message = getString(R.string.couldn_t_cancel_order);
						// A known exception shows its own message, and anything else shows the
						// generic text. A terms exception uses OPEN_TERMS_AND_CONDITIONS, so
						// pressing OK chains into the terms dialog and then the acceptance task
						// below.
						if (ExceptionHandler.isKnownException(ex)) message = ex.getMessage(); 
						
						if (ex instanceof TermsAndConditionsException) {
							AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), message, getString(R.string.ok), 
									null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
						} else {
							AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), message, getString(R.string.ok), 
									null, AlertDialogId.CONFIRMATION, null);
						}
					}

					@Override
					public void onCancel() {						
					}
				}, selectedRepeat.getId(), "cancelled").execute();
				
				
				break;
			}
			// Closing here with RESULT_OK tells the caller that a repeat was sent.
			case REPEAT_SENT:
				setResult(RESULT_OK);
				finish();
				break;
			case SELECT_DRUG_ON_REORDER: {
				// AddDrug receives the repeat, with the current reason, plus the request code; its
				// result is handled in onActivityResult.
				Intent intent = new Intent(this, AddDrug.class);				
				selectedRepeat.setReason(txtReason.getText().toString());
				intent.putExtra("selectedRepeat", selectedRepeat);
				intent.putExtra("selectedRequestCode", AddDrug.EDIT_DRUG_FROM_REORDER_REQUEST_CODE);
				startActivityForResult(intent, AddDrug.EDIT_DRUG_FROM_REORDER_REQUEST_CODE);
				break;
			}
			case OPEN_TERMS_AND_CONDITIONS: {
				showTermsAndConditionsDialog();
				break;
			}
			case TERMS_AND_CONDITIONS: {
				executeAcceptTermsTask();
				break;
			}
			default: {
				super.onPositiveClick(dialogFragment, selectedId, bundle);
			}
		}
	}
	
	/**
	 * True only for a non-null repeat whose own code, or whose nested drug's code, is non-empty; a
	 * null drug is skipped rather than dereferenced.
	 */
	private boolean hasDrugCode(Repeat selectedRepeat) {
		return (selectedRepeat != null && (!TextUtils.isEmpty(selectedRepeat.getCode()) || (selectedRepeat.getDrug() != null && 
				!TextUtils.isEmpty(selectedRepeat.getDrug().getCode()))));
	}

	@Override
	public void onClick(View view) {
		if (view == btnReorder){
			Utils.getDrugsDB(this, new AsyncTaskListener() {
				
				@Override
				public void onSuccess(Object result) {
					// After the database loads, the drug name is matched against the drugs table.
					// No match offers an OK-only dialog leading to drug selection, and a match
					// asks a yes/no RESEND_ORDER question.
					if (validateForm()) {						
			    		Cursor matchedDrugs = DrugsTableUtils.getMatchingDrugsCursor(OrderDetails.this, selectedRepeat.getDrugName()); 		
			    		if (!Utils.matchDrug(selectedRepeat, matchedDrugs)){ 
			    			AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.prescription_details_missing), 
			    					getString(R.string.ok), null, AlertDialogId.SELECT_DRUG_ON_REORDER, null);
			    		} else {
			    			AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.do_you_want_reorder_this_repeat_), getString(R.string.yes),
									getString(R.string.no), AlertDialogId.RESEND_ORDER, null);
			    		}
			    	}					
				}
				
				@Override
				public void onFailure(Exception e) {
					AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_),
							getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		} else if (view == btnCancelOrder){
			// Only confirmation is asked here; the cancellation itself runs in onPositiveClick.
			AlertDialogFragment.showAlertDialog(OrderDetails.this, getString(R.string.app_name), getString(R.string.do_you_want_cancel_this_order_), getString(R.string.yes),
					getString(R.string.no), AlertDialogId.CANCEL_ORDER, null);
		} else if (view == ivDetails) {
			// Builds an ad-hoc info dialog from dialog_order_status. The dialog is final so that
			// the close button's listener can dismiss it.
			View customazedView = LayoutInflater.from(this).inflate(R.layout.dialog_order_status, null);
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(customazedView);

			customazedView.findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);	
    	// Only an OK result for the reorder-edit request closes this screen and passes RESULT_OK
    	// on; a cancelled AddDrug leaves the order open.
    	if (resultCode == RESULT_OK){
        	if (requestCode == AddDrug.EDIT_DRUG_FROM_REORDER_REQUEST_CODE){              
        		setResult(RESULT_OK);
        		finish();
            }
        }
    }
    
	private boolean validateForm() {
		return true;
	}
}
