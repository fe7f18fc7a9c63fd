/*
 * Shows repeat prescription orders grouped by pharmacy: a spinner picks a group, and a list shows
 * that group's repeats newest first with one date header per day. downloadRepeats starts a
 * GetAllRepeatsTask, and its shared listener saves the response, refills the spinner and rebuilds
 * the list adapter. A download starts on the first resume, when a notification count is pending,
 * on refresh, after an order-status event, and when a child screen returns OK. Long-press
 * multi-select lets the user check orders whose status is collected, delivered, cancelled or
 * archive, then remove them after a yes/no dialog, and that removal's result goes through the same
 * listener. Event-bus registration, the running download and the action mode are all tied to
 * onResume and onPause.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.events.OrderStatusChangedEvent;
import com.jalleno.lib.android.models.events.StatusInfoEvent;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.RepeatOrdersGroup;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetAllRepeatsTask;
import com.jalleno.lib.android.tasks.RemoveOrdersTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RepeatsHistory extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	
	private TextView txtRepeatHistory;
	private RepeatsAdapter repeatsAdapter;
	private ListView listViewRepeats;
	private Spinner spinnerPharmacy;
	private Button btnAddNewRepeat;
	/**
	 * Non-null only while a download is running: onSuccess, onFailure and onPause clear it, and
	 * onCreateOptionsMenu checks it to set the refresh item state.
	 */
	private GetAllRepeatsTask getRepeatsTask;
	/**
	 * Set when the action mode is created and on each check change, cleared on destroy; onPause
	 * and a successful removal finish it.
	 */
	private ActionMode actionMode;
	
	/**
	 * Both request codes lead to a reload when the started screen returns RESULT_OK.
	 */
	private static final int ORDER_REPEAT_REQUEST_CODE = 0;
	private static final int REORDER_REPEAT_REQUEST_CODE = 1;
	
	/**
	 * Intent extra key under which onItemClick passes the tapped Repeat to OrderDetails.
	 */
	public static final String SELECTED_REPEAT = "selected_repeat";

	/**
	 * Also called by the remove task's success handler, so that task's data must be a
	 * ResponseOrders as well.
	 */
	private final BaseAsyncTask.AsyncTaskListener repeatsListener = new BaseAsyncTask.AsyncTaskListener() {

		@Override
		public void onSuccess(Object data) {
			getRepeatsTask = null;
			// Null data leaves the spinner and list as they were.
			if (data != null) {
				ResponseOrders responseOrders = (ResponseOrders) data;
				PreferencesUtils.saveRepeats(RepeatsHistory.this, responseOrders.getResponseBody());
				ArrayList<RepeatOrdersGroup> pharmaciesList = responseOrders.getPrescriptionsGroups();
				ArrayAdapter<RepeatOrdersGroup> dataAdapter = new ArrayAdapter<RepeatOrdersGroup>(RepeatsHistory.this,
						android.R.layout.simple_spinner_item, pharmaciesList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerPharmacy.setAdapter(dataAdapter);
				// Setting a new spinner adapter also fires onItemSelected, which rebuilds the list
				// adapter again. With no groups, or a first group without repeats, the previous
				// repeatsAdapter stays on the list.
				RepeatOrdersGroup selectedPharmacy = (RepeatOrdersGroup) spinnerPharmacy.getSelectedItem();
				if(selectedPharmacy != null && selectedPharmacy.getRepeats() != null) {
					repeatsAdapter = new RepeatsAdapter(RepeatsHistory.this, prepareRepeatsList(selectedPharmacy.getRepeats()),
							R.layout.item_repeat_history, RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);
				}
				listViewRepeats.setAdapter(repeatsAdapter);
			}
		}

		@Override
		public void onFailure(Exception exc) {
			// Cleared first so that downloadRepeats and the options menu no longer see a running
			// task.
			getRepeatsTask = null;
			String message = getString(R.string.couldn_t_fetch_repeats);
			// A known exception's own message is shown; any other exception gets the generic
			// fetch-failure text.
			if (ExceptionHandler.isKnownException(exc)) {
				message = exc.getMessage();
			}
			// The OPEN_TERMS_AND_CONDITIONS id routes the OK click to showTermsAndConditionsDialog
			// in onPositiveClick.
			if (exc instanceof TermsAndConditionsException) {
				AlertDialogFragment.showAlertDialog(RepeatsHistory.this, null, message, getString(R.string.ok), null,
						AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
			} else {
				AlertDialogFragment.showAlertDialog(RepeatsHistory.this, getString(R.string.app_name), message,
						getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}
		}

		@Override
		public void onCancel() {

		}
	};
	
	// Sorts repeats newest first and inserts a date header item before each new day.
	private ArrayList<Repeat> prepareRepeatsList(ArrayList<Repeat> repeats) {
		// An empty list is returned as is, with no headers; otherwise the group's own list is
		// sorted in place and a new list is built, so headers never accumulate in the group's
		// data.
		ArrayList<Repeat> resultRepeats = repeats;
		if (resultRepeats.size() > 0) {
			// The comparator orders ascending by created time and reverseOrder flips it to newest
			// first; comparing with > and < rather than subtracting keeps long timestamps from
			// overflowing an int result.
			Collections.sort(resultRepeats, Collections.reverseOrder(new Comparator<Repeat>() {

				@Override
				public int compare(Repeat lhs, Repeat rhs) {
					return lhs.getCreated() > rhs.getCreated() ? 1 : (lhs.getCreated() < rhs.getCreated() ? -1 : 0);
				}
			}));

			resultRepeats = new ArrayList<Repeat>();
			Repeat repeat;
			String tempDateString;
			// Grouping depends on the sort: after sorting, Mon 10:00, Mon 08:00, Sun 20:00 become
			// [header Mon, Mon 10:00, Mon 08:00, header Sun, Sun 20:00].
			String dateHeaderString = "";
			for (Repeat temp : repeats) {
				tempDateString = getFormattedDateString(temp.getCreated());
				if (!tempDateString.equals(dateHeaderString)) {
					dateHeaderString = tempDateString;
					// A header carries only the day's time and the HEADER type; onItemClick
					// ignores headers.
					repeat = new Repeat();
					repeat.setCreated(temp.getCreated());
					repeat.setRepeatType(RepeatsAdapter.RepeatType.HEADER);
					resultRepeats.add(repeat);
				}
				resultRepeats.add(temp);
			}
		}
		return resultRepeats;
	}
	
	/**
	 * The pattern has no time part, so repeats on the same calendar day produce equal strings and
	 * share one header.
	 */
	private String getFormattedDateString(long dateInMiliseconds) {
		return Utils.getFormattedDate("EEEE, dd MMMM yyyy", new Date(dateInMiliseconds));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_repeats);
		setScreenTitle(getString(R.string.order_repeat));
		txtRepeatHistory = (TextView) findViewById(R.id.txt_repeat_history);
		// Starts with no data until the first download completes; the empty view shows meanwhile.
		repeatsAdapter = new RepeatsAdapter(this, null, R.layout.item_repeat_history, 
			RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);

		listViewRepeats = (ListView) findViewById(R.id.list_repeats);
		listViewRepeats.setEmptyView(findViewById(R.id.txt_repeats_empty_view));
		listViewRepeats.setOnItemClickListener(this);
		// Modal multiple choice makes a long press start the action mode handled by
		// multiChoiceModeListener.
		listViewRepeats.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		// Field initialisers run before onCreate, so this listener is already set.
		listViewRepeats.setMultiChoiceModeListener(multiChoiceModeListener);
		listViewRepeats.setAdapter(repeatsAdapter);
		spinnerPharmacy = (Spinner) findViewById(R.id.spin_pharmacy);
		spinnerPharmacy.setOnItemSelectedListener(this);

		btnAddNewRepeat = (Button) findViewById(R.id.btn_add_new_repeat);
		btnAddNewRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddNewRepeatClick();
			}
		});
	}
	
	private final AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is not changed after creation.
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			// Clears the checked flags in the data so no selection carries into the next action
			// mode.
			repeatsAdapter.uncheckAllElements();
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Only removable repeats change their checked flag; long-pressing any other order
			// starts the mode with zero selected, and the check below finishes it at once.
			Repeat repeat = (Repeat) listViewRepeats.getItemAtPosition(position);
			if(isRemovable(repeat)) {
				repeat.setChecked(checked);
				mode.setTitle(getString(R.string.selected_orders_amount) + " " + getSelectedRepeatsCount());
				repeatsAdapter.notifyDataSetChanged();
			}
			actionMode = mode;
			// The count is recomputed from the adapter's checked flags, not from the ListView's
			// own checked positions.
			if (actionMode != null && getSelectedRepeatsCount() <= 0) {
				actionMode.finish();
			}
		}

		// Case-insensitive match; a null status gives false.
		private boolean isRemovable(Repeat repeat) {
			final String status = repeat.getStatus();
			return "collected".equalsIgnoreCase(status) || "delivered".equalsIgnoreCase(status)
					|| "cancelled".equalsIgnoreCase(status) || "archive".equalsIgnoreCase(status);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_list_remove_order, menu);
			actionMode = mode;
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.menu_item_remove_order) {
				// The count picks the singular or plural question.
				String message = getSelectedRepeatsCount() > 1 ? getString(R.string.do_you_really_want_to_remove_selected_orders)
					: getString(R.string.do_you_really_want_to_remove_selected_order);
				// Removal waits for the positive click, which arrives in onPositiveClick as
				// REMOVE_ORDER.
				AlertDialogFragment.showAlertDialog(RepeatsHistory.this, getString(R.string.app_name), message,
						getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.REMOVE_ORDER, null);
				return true;
			}
			return false;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.getDefaultEventBus().register(this);
		// Reloads only on the first resume (no spinner adapter yet) or when notifications are
		// pending; otherwise the shown data is kept.
		if (spinnerPharmacy.getAdapter() == null || PreferencesUtils.getNotificationCount(this) > 0) {
			downloadRepeats();
		}
		clearNotificationsCount();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Order history");
	}

	@Override
	public void onPositiveClick(AlertDialogFragment dialog, AlertDialogFragment.AlertDialogId alertDialogId, Bundle stateInfo) {
		// The two terms cases chain: OPEN_TERMS_AND_CONDITIONS shows the terms dialog, and
		// accepting it arrives as TERMS_AND_CONDITIONS, which runs the accept task.
		switch (alertDialogId) {
		case REMOVE_ORDER:
			removeSelectedOrders();
			break;
		case OPEN_TERMS_AND_CONDITIONS:
			showTermsAndConditionsDialog();
			break;
		case TERMS_AND_CONDITIONS:
			executeAcceptTermsTask();
			break;
		default:
			super.onPositiveClick(dialog, alertDialogId, stateInfo);
		}
	}
	
	private void removeSelectedOrders() {
		final Credentials credentials = PreferencesUtils.getCredentials(this);
		final String mail = credentials.getMail();
		final String pin = credentials.getPin();
		// The IDs are read from the current adapter before the task runs, because a reload can
		// replace the adapter later.
		final ArrayList<Long> repeatIds = getSelectedRepeatsIds();
		new RemoveOrdersTask(this, null, getString(R.string.deleting_selected_orders_please_wait_), true, false,
				new AsyncTaskListenerImpl(){
					@Override
					public void onSuccess(Object data) {
						// Finishing the mode runs onDestroyActionMode, which unchecks everything
						// before the list is rebuilt from the response.
						if(actionMode != null) {
							actionMode.finish();
						}
						repeatsListener.onSuccess(data);
						AlertDialogFragment.showAlertDialog(RepeatsHistory.this, getString(R.string.app_name),
								getString(R.string.selected_orders_succesfully_removed), getString(R.string.ok), null,
								AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
					}
					@Override
					public void onFailure(Exception exc) {
						String defaultMessage = getString(R.string.couldn_t_remove_selected_orders_please_try_again_);
						String message = ExceptionHandler.isKnownException(exc) ? exc.getMessage() : defaultMessage;
						if (exc instanceof TermsAndConditionsException) {
							AlertDialogFragment.showAlertDialog(RepeatsHistory.this, null, message, getString(R.string.ok), null,
									AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
						} else {
							AlertDialogFragment.showAlertDialog(RepeatsHistory.this, getString(R.string.app_name), message,
									getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
						}
					}
		}, mail, pin, repeatIds).execute();
	}
	
	/**
	 * Walks every adapter row, headers included; only the checked flag decides.
	 */
	private ArrayList<Long> getSelectedRepeatsIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < repeatsAdapter.getCount();  i++) {
			Repeat item = repeatsAdapter.getItem(i);
			if (item.isChecked()) {
				ids.add(item.getId());
			}
		}
		return ids;
	}
	
	/**
	 * Rebuilds the whole ID list on each call, so each check change costs a full pass.
	 */
	private int getSelectedRepeatsCount() {
		return getSelectedRepeatsIds().size();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		menu.findItem(R.id.menu_item_refresh_element).setVisible(true);
		final boolean menuCreated = super.onCreateOptionsMenu(menu);
		// If a download started before the menu was built, the refresh item starts in its active
		// state.
		if (getRepeatsTask != null) {
			setRefreshActionItemState(true);
		}
		return menuCreated;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_refresh_element) {
			downloadRepeats();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onAddNewRepeatClick() {
		// The drugs database must load before NewRepeatSummary opens; on failure only a dialog is
		// shown.
		Utils.getDrugsDB(this, new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object data) {
				Intent intent = new Intent(RepeatsHistory.this, NewRepeatSummary.class);
				startActivityForResult(intent, ORDER_REPEAT_REQUEST_CODE);
			}

			@Override
			public void onFailure(Exception exc) {
				AlertDialogFragment.showAlertDialog(RepeatsHistory.this, getString(R.string.app_name),
						getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), getString(R.string.ok), null,
						AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Called through the event bus registered in onResume; only an OrderStatusChangedEvent that
	 * asks for a list update reloads, and other events are ignored here.
	 */
	public void onEventMainThread(Object event) {
		if (event instanceof OrderStatusChangedEvent) {
			OrderStatusChangedEvent statusChangedEvent = (OrderStatusChangedEvent) event;
			if (statusChangedEvent.updateOrdersList()) {
				clearNotificationsCount();
				downloadRepeats();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		clearNotificationsCount();
		super.onBackPressed();
	}

	/**
	 * With the count at zero, the next onResume reloads only if the spinner has no adapter.
	 */
	private void clearNotificationsCount() {
		PreferencesUtils.saveNotificationCount(this, 0);
	}

	@Override
	protected void onPause() {
		// Unregisters so no events arrive while paused, then cancels the running download and
		// every network request tagged "volleyWebServiceTag".
		Utils.getDefaultEventBus().unregister(this);
		if(getRepeatsTask != null) {
			getRepeatsTask.cancel(true);
			getRepeatsTask = null;
		}
		App.getInstance().cancelAllNetworkTasks("volleyWebServiceTag");
		// Finishing the mode here drops any selection, so removal can't be confirmed against data
		// that changes while paused.
		if(actionMode != null) {
			actionMode.finish();
		}
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Repeat repeat = (Repeat) parent.getItemAtPosition(position);
		// Header rows do nothing when tapped; an OK result from OrderDetails triggers a reload in
		// onActivityResult.
		if (RepeatsAdapter.RepeatType.HEADER != repeat.getRepeatType()) {
			Intent intent = new Intent(this, OrderDetails.class);
			intent.putExtra(SELECTED_REPEAT, repeat);
			startActivityForResult(intent, REORDER_REPEAT_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, and unknown request codes, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ORDER_REPEAT_REQUEST_CODE:
			case REORDER_REPEAT_REQUEST_CODE:
				downloadRepeats();
				break;
			default:
				break;
			}
		}
	}

	private void downloadRepeats() {
		// Cancels any download still running so the newest task's result is the one that fills the
		// list.
		if (getRepeatsTask != null) {
			getRepeatsTask.cancel(true);
		}
		// Skipped while the views are not yet bound.
		if(txtRepeatHistory != null && listViewRepeats != null) {
			if(!Utils.isNetworkAvailable(this)) {
				txtRepeatHistory.setText(R.string.repeat_history_offline);
				// With no network, the heading shows the offline text and the task gets an extra
				// true argument.
				getRepeatsTask = new GetAllRepeatsTask(this, true, repeatsListener, true);
			} else {
				txtRepeatHistory.setText(R.string.repeat_history);
				getRepeatsTask = new GetAllRepeatsTask(this, true, repeatsListener);
			}
			getRepeatsTask.execute();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A null group or a group with null repeats keeps the current adapter; each selection
		// re-sorts that group's list and builds fresh headers.
		int pharmacyIndex = parent.getSelectedItemPosition();
		RepeatOrdersGroup selectedPharmacy = (RepeatOrdersGroup) parent.getItemAtPosition(pharmacyIndex);
		if (selectedPharmacy != null && selectedPharmacy.getRepeats() != null) {
			repeatsAdapter = new RepeatsAdapter(this, prepareRepeatsList(selectedPharmacy.getRepeats()),
					R.layout.item_repeat_history, RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);
			listViewRepeats.setAdapter(repeatsAdapter);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, every visible row view is redrawn.
		if(hasFocus) {
			listViewRepeats.onWindowFocusChanged(true);
			listViewRepeats.invalidate();
			listViewRepeats.invalidateViews();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	/**
	 * Shows the order-status layout in a dialog whose close button dismisses it; no field of the
	 * event is read.
	 */
	public void onEventMainThread(StatusInfoEvent event) {
		View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_order_status, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(alertDialogView);
		View closeButton = alertDialogView.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
