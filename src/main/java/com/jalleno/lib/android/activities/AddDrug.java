/*
 * Screen for adding, editing or re-ordering one drug item. The request code in the launching
 * intent chooses the title, the button label and whether the reason field is shown. A Repeat or
 * Drug from the intent, or from saved state, pre-fills the fields. Drug-name autocomplete reads
 * the local drug database, which is downloaded first if the newest copy is missing. On submit the
 * typed name must match a row of the adapter's current cursor that has a non-empty code. The drug
 * is then returned as the result, or, for a re-order, sent as a repeat after the user confirms.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.DrugsCursorAdapter;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetDatabaseTask;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class AddDrug extends BaseFragmentActivity implements View.OnClickListener
{
	/**
	 * Request codes are grouped by the helper checks at the end: 2 and 4 mean edit, 3 and 4 mean
	 * reminder, 5 means re-order. Codes 1 and 3 keep the add title and the default button label.
	 */
	public final static int ADD_DRUG_FROM_REPEAT_REQUEST_CODE = 1;
	public final static int ADD_DRUG_FROM_REMINDER_REQUEST_CODE = 3;
	public final static int EDIT_DRUG_FROM_REORDER_REQUEST_CODE = 5;

	public final static int EDIT_DRUG_FROM_REPEAT_REQUEST_CODE = 2;
	public final static int EDIT_DRUG_FROM_REMINDER_REQUEST_CODE = 4;
	
	/**
	 * These keys are shared by intent extras and saved instance state.
	 */
	public final static String SELECTED_REQUEST_CODE = "selectedRequestCode";
	public final static String SELECTED_REPEAT = "selectedRepeat";
	public final static String SELECTED_DRUG = "selectedDrug";

	/**
	 * getQuantity treats any value above this, or any value of zero or less, as invalid.
	 */
	private final static int MAX_DRUGS_AMOUNT = 9999;

	private Repeat selectedRepeat;
	private Drug selectedDrug;
	

	private int requestCode;
	private DrugsCursorAdapter drugsAdapter;
	private AutoCompleteTextView txtDrugName;
	private EditText txtReason;
	private EditText txtDrugQuantity;
	private Button btnPlaceOrder;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.add_drug );

		// A missing extra gives -1, which matches no group, so the screen behaves as a plain add.
		requestCode = getIntent().getIntExtra( AddDrug.SELECTED_REQUEST_CODE, -1 );

		String title = getString( R.string.add_drug );
		if( isDrugEdited( requestCode ) )
			title = getString( R.string.edit_drug );
		else if( isFromReorder( requestCode ) )
			title = getString( R.string.re_order_item );

		setScreenTitle( title );

		btnPlaceOrder = (Button) findViewById( R.id.btn_place_order );
		btnPlaceOrder.setOnClickListener( this );

		if( isDrugEdited( requestCode ) )
			btnPlaceOrder.setText( getString( R.string.update ) );
		else if( isFromReorder( requestCode ) )
			btnPlaceOrder.setText( getString( R.string.re_order_now ) );

		txtDrugName = (AutoCompleteTextView) findViewById( R.id.txt_select_drug );
		txtReason = (EditText) findViewById( R.id.txt_reason );
		txtDrugQuantity = (EditText) findViewById( R.id.txt_quantity );

		// Setup autocomplete:
		txtDrugName.setThreshold( RxConstants.MIN_DRUG_LENGTH_TO_QUERY );
		// The adapter starts with no cursor. The filter provider below supplies one as the user
		// types, and the fullDrugName column is shown in txt_name.
		drugsAdapter = new DrugsCursorAdapter( this, R.layout.item_simple_text, null, new String[] { "fullDrugName" },
				new int[] { R.id.txt_name } );
		txtDrugName.setAdapter( drugsAdapter );
		drugsAdapter.setFilterQueryProvider( new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery( CharSequence constraint )
			{
				Cursor cursor = null;

				// The threshold counts untrimmed characters, so input padded with spaces can
				// trigger filtering yet still return a null cursor here, which shows no
				// suggestions.
				if( !TextUtils.isEmpty( constraint ) && constraint.toString().trim().length() >= RxConstants.MIN_DRUG_LENGTH_TO_QUERY )
					cursor = DrugsTableUtils.getMatchingDrugsCursor( AddDrug.this, constraint.toString() );

				return cursor;
			}
		} );
		drugsAdapter.setCursorToStringConverter( new SimpleCursorAdapter.CursorToStringConverter()
		{
			@Override
			public CharSequence convertToString( Cursor cursor )
			{
				String result = null;
				try
				{
					// This trimmed value is what the field receives when a suggestion is picked.
					// Any cursor error yields null.
					result = cursor.getString( cursor.getColumnIndex( "fullDrugName" ) );
					result = result != null ? result.trim() : result;
				}
				catch( Exception e )
				{
				}

				return result;
			}
		} );

		if( isFromReminder(requestCode) )
			txtReason.setVisibility( View.GONE );

		// Saved state takes precedence over the intent, so a Drug filled in by onClick survives
		// recreation.
		if( savedInstanceState != null )
		{
			selectedRepeat = (Repeat) savedInstanceState.getSerializable( AddDrug.SELECTED_REPEAT );
			selectedDrug = (Drug) savedInstanceState.getSerializable( AddDrug.SELECTED_DRUG );
		}
		else
		{
			selectedRepeat = (Repeat) getIntent().getSerializableExtra( AddDrug.SELECTED_REPEAT );
			selectedDrug = (Drug) getIntent().getSerializableExtra( AddDrug.SELECTED_DRUG );
		}

		if( selectedRepeat != null )
		{
			txtDrugName.setText( selectedRepeat.getDrugName() );
			txtReason.setText( selectedRepeat.getReason() );
			txtDrugQuantity.setText( Integer.toString( selectedRepeat.getQuantity() ) );
		}
		// The Drug is applied after the Repeat, so when both are present its name, reason and
		// amount win. An amount of 0 or less shows "1".
		if( selectedDrug != null )
		{
			txtDrugName.setText( selectedDrug.getFullName() );
			txtReason.setText( selectedDrug.getReasonForOrdering() );
			txtDrugQuantity.setText( selectedDrug.getAmount() > 0 ? "" + selectedDrug.getAmount() : "1" );
		}
		// Runs on every creation, including recreation, and does nothing once the preference says
		// the newest database is present.
		downloadNewestDatabaseIfAbsent();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

    GoogleAnalyticsUtils.sendScreenView( isFromReminder(requestCode) ? "Reminder - add item" : "New repeat - add item" );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		if( selectedRepeat != null )
			outState.putSerializable( AddDrug.SELECTED_REPEAT, selectedRepeat );
		if( selectedDrug != null )
			outState.putSerializable( AddDrug.SELECTED_DRUG, selectedDrug );
		super.onSaveInstanceState( outState );
	}

	/**
	 * If newest database for drugs is not downloaded, then download it.
	 */
	private void downloadNewestDatabaseIfAbsent()
	{
		// On failure a retry dialog appears, and its positive button calls this method again
		// through onPositiveClick.
		if( !PreferencesUtils.isNewestDrugDatabaseDownloaded( this ) )
		{
			AsyncTaskListenerImpl getDrugsDatabaseListener = new AsyncTaskListenerImpl()
			{
				@Override
				public void onFailure( Exception exception )
				{
					AlertDialogFragment.showAlertDialog( AddDrug.this, getString( R.string.app_name ),
							getString( R.string.drugs_database_couldn_t_be_downloaded_please_try_again_ ), getString( R.string.try_again ),
							getString( R.string.cancel ), AlertDialogFragment.AlertDialogId.RETRY_DB_DOWNLOAD, null );
				}
			};

			GetDatabaseTask task = new GetDatabaseTask( this, getString( R.string.downloading_drugs_database_please_wait ), getDrugsDatabaseListener );
			task.execute();
		}
	}

	@Override
	public void onPositiveClick( AlertDialogFragment dialog, AlertDialogFragment.AlertDialogId requestId, Bundle data )
	{
		switch( requestId )
		{
			case RETRY_DB_DOWNLOAD:

				dialog.dismiss();
				downloadNewestDatabaseIfAbsent();

				break;

			case OPEN_TERMS_AND_CONDITIONS:

				showTermsAndConditionsDialog();

				break;

			case TERMS_AND_CONDITIONS:

				executeAcceptTermsTask();

				break;

			case RESEND_ORDER:

				ArrayList<Repeat> repeatsSelected = new ArrayList<Repeat>();
				// This assumes a Repeat came with the intent, and that onClick filled selectedDrug
				// before showing this dialog. The edited values are copied onto the Repeat before
				// it is sent as a one-item list.
				selectedRepeat.setReason( selectedDrug.getReasonForOrdering() );
				selectedRepeat.setQuantity( selectedDrug.getAmount() );
				selectedRepeat.setDrugName( selectedDrug.getFullName() );
				selectedRepeat.setDrug( selectedDrug );
				repeatsSelected.add( selectedRepeat );

				Utils.prepareSendRepeatTask( this, repeatsSelected ).execute();

				break;
			case REPEAT_SENT:

				// Finishes with RESULT_OK and no data intent, unlike the add and edit path.
				setResult( RESULT_OK );
				finish();

				break;

			default:
				break;
		}

		// The base class handler runs after each case, including ids handled here.
		super.onPositiveClick( dialog, requestId, data );
	}

	@Override
	public void onClick( View v )
	{
		if( v == btnPlaceOrder )
		{
			// The name is checked first, so only one error shows at a time. The quantity error
			// appears only once a name is present.
			if( TextUtils.isEmpty( txtDrugName.getText().toString() ) || getQuantity() == -1 )
			{
				if( TextUtils.isEmpty( txtDrugName.getText().toString() ) )
				{
					Utils.setErrorMessage( txtDrugName, getString( R.string.error_required ) );
				}
				else if( getQuantity() == -1 )
				{
					Utils.setErrorMessage( txtDrugQuantity, getString( R.string.enter_proper_drugs_amount ) );
				}
			}
			else
			{
				boolean isReallyDrug = false;
				if( selectedDrug == null )
					selectedDrug = new Drug();
				selectedDrug.setFullName( txtDrugName.getText().toString() );
				selectedDrug.setReasonForOrdering( txtReason.getText().toString() );
				selectedDrug.setAmount( getQuantity() );
				// Validation uses whatever the last suggestion query returned. The typed name must
				// equal a fullDrugName there, with both trimmed. If no query has run, the cursor
				// is null and the entry is rejected.
				Cursor cursor = drugsAdapter.getCursor();
				if( cursor != null )
				{
					try
					{
						if( cursor.moveToFirst() )
						{
							do
							{
								String checkDrugName = cursor.getString( cursor.getColumnIndex( "fullDrugName" ) );
								if( !TextUtils.isEmpty( checkDrugName ) && checkDrugName.trim().equals( txtDrugName.getText().toString().trim() ) )
								{
									isReallyDrug = true;
									selectedDrug.setCode( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "drug_code" ) ) );
									selectedDrug.setAmp( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "amp" ) ) );
									selectedDrug.setAmpp( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "ampp" ) ) );
									selectedDrug.setVmp( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "vmp" ) ) );
									selectedDrug.setVmpp( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "vmpp" ) ) );
									selectedDrug.setName( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "drugname" ) ) );
									selectedDrug.setStrength( Utils.getStringFromCursor( cursor,
											cursor.getColumnIndex( "strenght" ) ) );
									selectedDrug.setSize( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "size" ) ) );
									selectedDrug
											.setForm( Utils.getStringFromCursor( cursor, cursor.getColumnIndex( "drugform" ) ) );
									// The first matching row wins, and its codes and descriptive
									// fields are copied into selectedDrug.
									break;
								}
							}
							while( cursor.moveToNext() );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();					
					}
				}
				// A rejection clears the field. selectedDrug keeps the typed name, reason and
				// amount but is not returned.
				if( !isReallyDrug || TextUtils.isEmpty(selectedDrug.getCode()) )
				{
					txtDrugName.setText( null );
					Utils.setErrorMessage( txtDrugName, getString( R.string.choose_one_drug ) );
				}
				else if( isFromReorder( requestCode ) )
				{
					AlertDialogFragment.showAlertDialog( this, getString( R.string.app_name ),
							getString( R.string.do_you_want_reorder_this_repeat_ ), getString( R.string.yes ), getString( R.string.no ),
							AlertDialogFragment.AlertDialogId.RESEND_ORDER, null );
				}
				else
				{
					// Add and edit return the updated Drug under SELECTED_DRUG for the caller to
					// read.
					Intent data = new Intent();
					data.putExtra( SELECTED_DRUG, selectedDrug );
					setResult( RESULT_OK, data );
					finish();
				}
			}
		}
	}

	private int getQuantity()
	{
		// Examples: "12" gives 12. "0" and "10000" give -1 through the range check. An empty or
		// non-numeric field makes parseInt throw, so the result stays -1.
		int result = -1;
		try
		{
			result = Integer.parseInt( txtDrugQuantity.getText().toString() );
			if( result <= 0 || result > MAX_DRUGS_AMOUNT )
				result = -1;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return result;
	}

	
	@Override
	protected void onDestroy()
	{
		// The adapter's last cursor is closed before the activity is torn down.
		Utils.closeCursor(drugsAdapter.getCursor());
		super.onDestroy();
	}

	private boolean isDrugEdited( int requestCode )
	{
		return requestCode == EDIT_DRUG_FROM_REPEAT_REQUEST_CODE || requestCode == EDIT_DRUG_FROM_REMINDER_REQUEST_CODE;
	}

	private boolean isFromReminder( int requestCode )
	{
		return requestCode == ADD_DRUG_FROM_REMINDER_REQUEST_CODE || requestCode == EDIT_DRUG_FROM_REMINDER_REQUEST_CODE;
	}

	private boolean isFromReorder( int requestCode )
	{
		return requestCode == EDIT_DRUG_FROM_REORDER_REQUEST_CODE;
	}
}
