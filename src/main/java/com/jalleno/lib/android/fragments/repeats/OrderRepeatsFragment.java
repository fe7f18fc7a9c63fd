/*
 * Shows the user's repeat orders for one pharmacy group at a time and lets finished orders be
 * removed. A download through GetAllRepeatsTask reports to repeatsListener, which fills the
 * pharmacy spinner with groups and the list with the chosen group's repeats plus day headers.
 * Picking another group in the spinner builds a new list adapter for it. A long press starts a
 * multi-choice action mode, and its remove item opens a confirmation dialog. A positive answer
 * comes back as a DialogEvent and runs RemoveOrdersTask, whose success is passed to the same
 * listener. Downloads start on resume, from the refresh item, on order-status events and on OK
 * results from order screens; onPause cancels them.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.fragments.repeats.DialogEvent;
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

public class OrderRepeatsFragment extends BaseNavigatorFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Both request codes are handled alike: an OK result from either screen reloads the repeats.
	 */
	public static final int ORDER_REPEAT_REQUEST_CODE = 0;
	public static final int REORDER_REPEAT_REQUEST_CODE = 1;

	public static final String SELECTED_REPEAT = "selected_repeat";

	private TextView txtRepeatHistory;
	private ListView listViewRepeats;
	private Button btnAddNewRepeat;
	private Spinner spinnerPharmacy;

	/**
	 * The download in flight, or null once its listener has run; downloadRepeats and onPause
	 * cancel it if it is still set.
	 */
	private GetAllRepeatsTask getRepeatsTask;
	/**
	 * Set when the multi-choice mode starts and cleared when it ends; removal success and onPause
	 * use it to close the mode.
	 */
	private ActionMode actionMode;

	/**
	 * Replaced, not updated, whenever a group is shown, so checked flags never carry over from one
	 * group to the next; getSelectedRepeatsIds reads them from here.
	 */
	private RepeatsAdapter repeatsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_repeats, container, false);
		setScreenTitle(getString(R.string.order_repeat));

		txtRepeatHistory = view.findViewById(R.id.txt_repeat_history);

		// Default empty adapter
		repeatsAdapter = new RepeatsAdapter(getContext(), null, R.layout.item_repeat_history, RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);

		listViewRepeats = view.findViewById(R.id.list_repeats);
		// The empty view is shown while the adapter has no rows, including the default null list
		// before the first download.
		listViewRepeats.setEmptyView(view.findViewById(R.id.txt_repeats_empty_view));
		listViewRepeats.setOnItemClickListener(this);
		// In modal multi-choice mode a long press starts an action mode driven by
		// multiChoiceModeListener; a plain tap still goes to onItemClick.
		listViewRepeats.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listViewRepeats.setMultiChoiceModeListener(multiChoiceModeListener);
		listViewRepeats.setAdapter(repeatsAdapter);

		spinnerPharmacy = view.findViewById(R.id.spin_pharmacy);
		spinnerPharmacy.setOnItemSelectedListener(this);

		btnAddNewRepeat = view.findViewById(R.id.btn_add_new_repeat);
		btnAddNewRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddNewRepeatClick();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A spinner with no adapter means no download has filled this view yet; a positive
		// notification count means order updates arrived while it was away. The count is cleared
		// either way, so returning again does not reload for the same notifications.
		if (spinnerPharmacy.getAdapter() == null || PreferencesUtils.getNotificationCount(getContext()) > 0) {
			downloadRepeats();
		}
		clearNotificationsCount();

	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Order history");
	}

	/**
	 * Acts only on positive clicks. REMOVE_ORDER comes from the confirmation opened in
	 * onActionItemClicked, and OPEN_TERMS_AND_CONDITIONS from the failure dialogs in this class.
	 */
	public void onEventMainThread(DialogEvent event){
		if (event.isPositiveClick()) {
			switch (event.getDialogId()) {
				case REMOVE_ORDER :
					removeSelectedOrders();
					break;
				case OPEN_TERMS_AND_CONDITIONS :
					((BaseFragmentActivity) getActivity()).showTermsAndConditionsDialog();
					break;
				case TERMS_AND_CONDITIONS :
					((BaseFragmentActivity) getActivity()).executeAcceptTermsTask();
					break;
				default:

					break;
			}
		}
	}

	/**
	 * Sends the ids checked at this moment, with the stored mail and pin. On success it ends the
	 * action mode, which unchecks everything, then redraws and confirms; on failure it shows an
	 * error dialog.
	 */
	private void removeSelectedOrders() {
		final Credentials credentials = PreferencesUtils.getCredentials(getContext());
		final String mail = credentials.getMail();
		final String pin = credentials.getPin();

		final ArrayList<Long> selectedIds = getSelectedRepeatsIds();

		RemoveOrdersTask removeOrdersTask = new RemoveOrdersTask(getContext(), null, getString(R.string.deleting_selected_orders_please_wait_), true, false, new AsyncTaskListenerImpl() {
			@Override
			public void onSuccess(Object result) {
				if (actionMode != null) {
					actionMode.finish();
				}

				// The removal result goes through the download listener, so it is cast to
				// ResponseOrders there and redraws the spinner and list exactly as a fresh
				// download would.
				repeatsListener.onSuccess(result);

				AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.selected_orders_succesfully_removed), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}

			@Override
			public void onFailure(Exception exception) {
				String errorMsg = getString(R.string.couldn_t_remove_selected_orders_please_try_again_);
				// Only known exceptions have their own message shown; any other failure gets the
				// generic text.
				if (ExceptionHandler.isKnownException(exception)) {
					errorMsg = exception.getMessage();
				}

				BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

				// This dialog id makes a positive click open the terms dialog through
				// onEventMainThread(DialogEvent).
				if (exception instanceof TermsAndConditionsException) {
					AlertDialogFragment.showAlertDialog(activity, null, errorMsg, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
				} else {
					AlertDialogFragment.showAlertDialog(activity, getString(R.string.app_name), errorMsg, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
				}

			}
		}, mail, pin, selectedIds);

		removeOrdersTask.execute();

	}

	@NonNull
	private ArrayList<Long> getSelectedRepeatsIds() {
		final ArrayList<Long> selectedIds = new ArrayList<Long>();
		for (int i = 0; i < repeatsAdapter.getCount(); ++i) {
			Repeat repeat = repeatsAdapter.getItem(i);

			if (repeat.isChecked()) {
				selectedIds.add(repeat.getId());
			}
		}
		return selectedIds;
	}

	/**
	 * Rebuilds the id list on each call, so the cost grows with the number of rows.
	 */
	private int getSelectedRepeatsCount() {
		return getSelectedRepeatsIds().size();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
		menu.findItem(R.id.menu_item_refresh_element).setVisible(true);
		// The refresh item shows the indeterminate progress layout as its action view.
		menu.findItem(R.id.menu_item_refresh_element).setActionView(R.layout.indeterminate_progress_ab);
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
		// The new order screen opens only once the drugs database has been obtained. Cancel and
		// failure leave the user on this screen; a failed download says so.
		Utils.getDrugsDB((BaseFragmentActivity) getActivity(), new BaseAsyncTask.AsyncTaskListener() {
			@Override
			public void onSuccess(Object result) {
				fragmentNavigation.pushFragment(NewOrderFragment.newInstance(OrderRepeatsFragment.this));
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onFailure(Exception e) {
				AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}
		});
	}

	/**
	 * Shared by downloads and removals. On success it saves the raw response body, rebuilds the
	 * spinner from the groups and shows the first group's repeats. A null result changes nothing
	 * beyond clearing getRepeatsTask.
	 */
	private final BaseAsyncTask.AsyncTaskListener repeatsListener = new BaseAsyncTask.AsyncTaskListener() {

		@Override
		public void onSuccess(Object result) {
			// Cleared first so a later downloadRepeats or onPause does not cancel a task that has
			// already finished.
			getRepeatsTask = null;
			if (result != null) {
				ResponseOrders orders = (ResponseOrders) result;
				PreferencesUtils.saveRepeats(getContext(), orders.getResponseBody());

				ArrayList<RepeatOrdersGroup> groups = orders.getPrescriptionsGroups();

				ArrayAdapter<RepeatOrdersGroup> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, groups);
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerPharmacy.setAdapter(spinnerAdapter);

				// A spinner given a non-empty adapter selects position 0, so this is the first
				// group, or null when the response has no groups.
				RepeatOrdersGroup group = (RepeatOrdersGroup) spinnerPharmacy.getSelectedItem();
				if (group != null) {
					repeatsAdapter = new RepeatsAdapter(getContext(), prepareRepeatsList(group.getRepeats()), R.layout.item_repeat_history, RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);
				}

				// When there is no group, the previous adapter is reattached; on a first load that
				// is the empty default one.
				listViewRepeats.setAdapter(repeatsAdapter);
			}
		}

		@Override
		public void onFailure(Exception exception) {
			getRepeatsTask = null;

			String errorMsg = getString(R.string.couldn_t_fetch_repeats);
			if (ExceptionHandler.isKnownException(exception)) {
				errorMsg = exception.getMessage();
			}

			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

			if (exception instanceof TermsAndConditionsException) {
				AlertDialogFragment.showAlertDialog(activity, null, errorMsg, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
			} else {
				AlertDialogFragment.showAlertDialog(activity, getString(R.string.app_name), errorMsg, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * Only an OrderStatusChangedEvent that asks for a list update triggers a reload. The count is
	 * cleared first so the next onResume does not download again for the same change.
	 */
	public void onEventMainThread(Object any) {
		if (any instanceof OrderStatusChangedEvent) {
			OrderStatusChangedEvent event = (OrderStatusChangedEvent) any;
			if (event.updateOrdersList()) {
				clearNotificationsCount();
				downloadRepeats();
			}
		}
	}

	private void clearNotificationsCount() {
		PreferencesUtils.saveNotificationCount(getContext(), 0);
	}

	/**
	 * Stops the running download, asks the app to cancel network work under the given tag and ends
	 * any action mode, so no listener redraws a paused screen and checked flags are reset.
	 */
	@Override
	public void onPause() {
		if (getRepeatsTask != null) {
			getRepeatsTask.cancel(true);
		}

		App.getInstance().cancelAllNetworkTasks("volleyWebServiceTag");

		if (actionMode != null) {
			actionMode.finish();
		}

		super.onPause();
	}

	@Override
	public void onItemClick(final AdapterView<?> parentAdapter, View view, int position, long id) {
		Repeat repeat = (Repeat) parentAdapter.getItemAtPosition(position);
		// Day headers are labels only and open nothing.
		if (RepeatsAdapter.RepeatType.HEADER == repeat.getRepeatType()) {
			return;
		}

		fragmentNavigation.pushFragment(OrderDetailsFragment.newInstance(OrderRepeatsFragment.this, repeat));
	}

	private final AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
		@Override
		public boolean onCreateActionMode(ActionMode am, Menu menu) {
			am.getMenuInflater().inflate(R.menu.menu_list_remove_order, menu);
			actionMode = am;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu inflated in onCreateActionMode needs no
			// update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode am, MenuItem item) {
			if (item.getItemId() == R.id.menu_item_remove_order) {
				int selectedElementsCount = getSelectedRepeatsCount();

				// Exactly one selected order gets the singular text, two or more get the plural.
				String warningMsg =
						(selectedElementsCount > 1) ?
								getString(R.string.do_you_really_want_to_remove_selected_orders)
								: getString(R.string.do_you_really_want_to_remove_selected_order);

				// The positive answer returns as a DialogEvent with REMOVE_ORDER and runs
				// removeSelectedOrders.
				AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), warningMsg, getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.REMOVE_ORDER, null);
				return true;
			}

			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode am, int position, long id, boolean checked) {
			Repeat repeat = (Repeat) listViewRepeats.getItemAtPosition(position);
			if (isRemovable(repeat)) {
				repeat.setChecked(checked);
				am.setTitle(((BaseFragmentActivity) getActivity()).getTitleWithSpans(getString(R.string.selected_orders_amount) + " " + getSelectedRepeatsCount()));
				repeatsAdapter.notifyDataSetChanged();
			}

			actionMode = am;
			if (actionMode != null && getSelectedRepeatsCount() <= 0) {
				actionMode.finish();
			}
		}

		// Finished statuses match in any letter case; a null status, as on headers, is not
		// removable.
		private boolean isRemovable(Repeat repeat) {
			String repeatStatus = repeat.getStatus();

			return "collected".equalsIgnoreCase(repeatStatus)
					|| "delivered".equalsIgnoreCase(repeatStatus)
					|| "cancelled".equalsIgnoreCase(repeatStatus)
					|| "archive".equalsIgnoreCase(repeatStatus);
		}

		@Override
		public void onDestroyActionMode(ActionMode am) {
			actionMode = null;
			repeatsAdapter.uncheckAllElements();
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ORDER_REPEAT_REQUEST_CODE :
				case REORDER_REPEAT_REQUEST_CODE :
					downloadRepeats();
					break;
			}
		}
	}

	/**
	 * Any earlier download is cancelled so only the newest one reports to repeatsListener. Nothing
	 * starts if the views are not created yet, which can happen when an event arrives before
	 * onCreateView.
	 */
	private void downloadRepeats() {
		if (getRepeatsTask != null) {
			getRepeatsTask.cancel(true);
		}

		if (txtRepeatHistory != null && listViewRepeats != null) {
			// Without a network the header text switches to the offline wording, and the task is
			// built with its extra final argument set to true.
			if (!Utils.isNetworkAvailable(getContext())) {
				txtRepeatHistory.setText(R.string.repeat_history_offline);
				getRepeatsTask = new GetAllRepeatsTask(getContext(), true, repeatsListener, true);
			} else {
				txtRepeatHistory.setText(R.string.repeat_history);
				getRepeatsTask = new GetAllRepeatsTask(getContext(), true, repeatsListener);
			}

			getRepeatsTask.execute();

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The group is read from the spinner's current selection. A group with null repeats leaves
		// the list as it was; otherwise a new adapter drops any checked state.
		RepeatOrdersGroup group = (RepeatOrdersGroup) parent.getItemAtPosition(parent.getSelectedItemPosition());
		if (group != null && group.getRepeats() != null) {
			repeatsAdapter = new RepeatsAdapter(getContext(), prepareRepeatsList(group.getRepeats()), R.layout.item_repeat_history, RepeatsAdapter.ScreenOfOrigin.REPEAT_ORDERS, false);
			listViewRepeats.setAdapter(repeatsAdapter);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Sorts the given list in place by creation time, newest first, then adds a header before the
	 * first repeat of each day. The header takes that repeat's creation time. An empty or null
	 * list is returned unchanged.
	 */
	private ArrayList<Repeat> prepareRepeatsList(ArrayList<Repeat> orders) {
		if (orders != null && orders.size() > 0) {
			// Reversing the ascending comparator gives newest first. The sort changes the group's
			// own list, which the spinner adapter still holds.
			Collections.sort(orders, Collections.reverseOrder(new Comparator<Repeat>() {
				@Override
				public int compare(Repeat repeat1, Repeat repeat2) {
					return Long.compare(repeat1.getCreated(), repeat2.getCreated());
				}
			}));

			ArrayList<Repeat> ordersWithHeaders = new ArrayList<>();

			// An empty string never equals a formatted date, so the first repeat always gets a
			// header. For example, two repeats on one day and one on an earlier day become header,
			// repeat, repeat, header, repeat.
			String lastFoundDate = "";
			for (Repeat repeat : orders) {

				String formattedDate = getFormattedDateString(repeat.getCreated());
				if (!formattedDate.equals(lastFoundDate)) {
					lastFoundDate = formattedDate;
					Repeat header = new Repeat();
					header.setCreated(repeat.getCreated());
					header.setRepeatType(RepeatsAdapter.RepeatType.HEADER);
					ordersWithHeaders.add(header);
				}
				ordersWithHeaders.add(repeat);
			}

			return ordersWithHeaders;
		} else {
			return orders;
		}
	}

	private String getFormattedDateString(long date) {
		// Repeats share a header only when this string matches, so grouping follows the calendar
		// day as formatted, not 24-hour spans.
		return Utils.getFormattedDate("EEEE, dd MMMM yyyy", new Date(date));
	}

	/**
	 * Builds a new status-explanation dialog for each event; its close button is the only dismiss
	 * action set here.
	 */
	public void onEventMainThread(StatusInfoEvent event) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View dialogLayout = layoutInflater.inflate(R.layout.dialog_order_status, null);

		final AlertDialog statusInfoDialog = new AlertDialog.Builder(getContext()).create();
		statusInfoDialog.setView(dialogLayout);

		View closeBtn = dialogLayout.findViewById(R.id.btnClose);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				statusInfoDialog.dismiss();
			}
		});
		statusInfoDialog.show();
	}

	/**
	 * The fragment takes no arguments, so the bundle stays empty.
	 */
	public static OrderRepeatsFragment newInstance() {
		Bundle args = new Bundle();
		OrderRepeatsFragment fragment = new OrderRepeatsFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
