/*
 * Builds the list of repeat prescriptions for a new order before it goes to confirmation. Drugs
 * come back from AddDrugFragment through onActivityResult: an add result appends a new Repeat, and
 * an edit result replaces the Repeat at the index that onItemClick stored on the drug. The repeats
 * list is saved in onSaveInstanceState and restored in onCreateView, and each change is followed
 * by notifyDataSetChanged and validateNextButton. A long-press opens a multi-choice action mode
 * whose remove action asks for confirmation, and the removal itself happens in onEventMainThread
 * when the dialog answer arrives. The next button hands the list to OrderConfirmationFragment.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.database.DrugsDbOpenHelper;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.interfaces.CustomFragmentBackActionListener;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;

/**
 * 
 * Fragment that shows summary of the repeats that user want to sent.
 * 
 */
public class NewOrderFragment extends BaseNavigatorFragment implements View.OnClickListener, 
		AdapterView.OnItemClickListener, CustomFragmentBackActionListener {

	/**
	 * Bundle key for the repeats list, used both for this fragment's saved state and for the
	 * arguments OrderConfirmationFragment reads.
	 */
	public static final String REPEATS = "repeats";
	/**
	 * OrderConfirmationFragment.newInstance sets this as its target request code, and
	 * onActivityResult matches it to learn whether an order was sent.
	 */
	public static final int CONFIRM_REPEAT_REQUEST_CODE = 10;
	/**
	 * Read with a false default, so a confirmation result without this extra leaves this screen
	 * open.
	 */
	public static final String ORDER_SEND_FLAG = "orderSendFlag";
	private ListView listRepeats;
	private RepeatsAdapter repeatAdapter;
	private Button btnGoToConfirmRepeat;
	/**
	 * Starts empty; it is replaced only by the restored list in onCreateView, before the adapter
	 * is built from it.
	 */
	private ArrayList<Repeat> repeats = new ArrayList<Repeat>();
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while
	 * the selection mode is open.
	 */
	private ActionMode actionMode;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_repeat_summary, container, false);
		setScreenTitle(getString(R.string.new_repeat_summary));
		// Restoring must come before the adapter is created so that the adapter is built from the
		// restored list.
		if (savedInstanceState != null && savedInstanceState.containsKey(REPEATS)) {
			repeats = (ArrayList<Repeat>) savedInstanceState.getSerializable(REPEATS);
		}
		btnGoToConfirmRepeat = (Button)view.findViewById(R.id.btnNext);
		btnGoToConfirmRepeat.setOnClickListener(this);
		listRepeats = (ListView) view.findViewById(R.id.list_repeats);
		listRepeats.setOnItemClickListener(this);
		listRepeats.setEmptyView(view.findViewById(R.id.txt_drugs_empty_view));
		// Modal multi-choice starts the contextual action mode on long-press, with its callbacks
		// handled by multiChoiceModeListener.
		listRepeats.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listRepeats.setMultiChoiceModeListener(multiChoiceModeListener);
		repeatAdapter = new RepeatsAdapter(getContext(), 
				repeats,
				R.layout.item_repeat_confirm_order,
				RepeatsAdapter.ScreenOfOrigin.NEW_REPEAT_SUMMARY,
				false);
		listRepeats.setAdapter(repeatAdapter);
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the add-drug menu item does not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("New repeat");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_add_drug_repeats, menu);
		for (int i = 0; i < menu.size(); i++) {
			Drawable icon = menu.getItem(i).getIcon();
			if (icon != null) {
				// mutate() gives this icon its own state, so the color filter does not tint other
				// uses of the same drawable resource.
				icon.mutate();
				icon.setColorFilter(BrandingUtils.getInstance(getContext()).getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_add_item) {
			// The request code passed here is the one onActivityResult matches to append a new
			// repeat.
			AddDrugFragment addDrugFragment = AddDrugFragment.newInstance(NewOrderFragment.this,
					AddDrugFragment.ADD_DRUG_FROM_REPEAT_REQUEST_CODE);
			fragmentNavigation.pushFragment(addDrugFragment);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(REPEATS, repeats);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only positive clicks act. On REMOVE_REPEAT, removal reads the checked positions, so it must
	 * run before actionMode.finish(). Finishing ends the mode, which triggers onDestroyActionMode
	 * and uncheckAllElements. On FINISH the user leaves the unfinished order.
	 */
	public void onEventMainThread(DialogEvent event) {
		if(event.isPositiveClick()) {
			switch (event.getDialogId()) {
			case REMOVE_REPEAT:
				repeatAdapter.removeSelectedElements(listRepeats.getCheckedItemPositions());
				if(actionMode != null) {
					actionMode.finish();
				}
				break;
			case FINISH:
				fragmentNavigation.popFragment();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Make the next button disabled if there are no spare drugs in repeat list,
	 * enabled if there are any available
	 */
	private void validateNextButton() {
		if (repeats != null && repeats.size() > 0) {
			BrandingUtils.changeButtonEnableState(btnGoToConfirmRepeat, getContext(), true);
		}
		else {
			BrandingUtils.changeButtonEnableState(btnGoToConfirmRepeat, getContext(), false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A result other than RESULT_OK is ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case AddDrugFragment.ADD_DRUG_FROM_REPEAT_REQUEST_CODE:
				if (intent != null) {
					if (intent.hasExtra("selectedDrug")) {
						Drug selectedDrug = (Drug) intent.getSerializableExtra("selectedDrug");
						// The new repeat copies its name, reason and quantity from the returned
						// drug and also keeps the drug itself, which onItemClick later reads back.
						Repeat newRepeat = new Repeat();
						newRepeat.setDrugName(selectedDrug.getFullName());
						newRepeat.setReason(selectedDrug.getReasonForOrdering());
						newRepeat.setQuantity(selectedDrug.getAmount());
						newRepeat.setDrug(selectedDrug);
						if(repeats != null) {
							repeats.add(newRepeat);
							repeatAdapter.notifyDataSetChanged();
						}
						validateNextButton();
					}
				}
				break;
			case AddDrugFragment.EDIT_DRUG_FROM_REPEAT_REQUEST_CODE:
				if (intent != null) {
					if (intent.hasExtra("selectedDrug")) {
						Drug selectedDrug = (Drug) intent.getSerializableExtra("selectedDrug");
						// The edited drug carries the list index that onItemClick stored on it.
						Repeat newRepeat = new Repeat(selectedDrug.getFullName(), selectedDrug.getReasonForOrdering(), selectedDrug.getAmount(),
								selectedDrug.getIndexOnList());
						newRepeat.setDrug(selectedDrug);
						// The bounds check skips the replacement when the list no longer has that
						// index; for example, index 3 with a list of size 3 is dropped.
						if (repeats != null && newRepeat.getIndexOnList() < repeats.size()) {
							repeats.set(newRepeat.getIndexOnList(), newRepeat);
							repeatAdapter.notifyDataSetChanged();
						}
						validateNextButton();
					}
				}
				break;
			case CONFIRM_REPEAT_REQUEST_CODE:
				if(intent != null && intent.getBooleanExtra(ORDER_SEND_FLAG, false)) {
					if(getTargetFragment() != null) {
						// Reports success to this fragment's own target with its target request
						// code, then leaves the screen.
						getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, null);
					}
					fragmentNavigation.popFragment();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == btnGoToConfirmRepeat) {
			// With an empty list, an alert is shown and the user stays on this screen.
			if (repeats == null || repeats.isEmpty()) {
				AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), 
						getString(R.string.app_name),
						getString(R.string.please_create_prescription_to_continue),
						getString(R.string.ok),
						null,
						AlertDialogFragment.AlertDialogId.CONFIRMATION,
						null);
			}
			else {
				OrderConfirmationFragment dialog = OrderConfirmationFragment.newInstance(NewOrderFragment.this, repeats);
				fragmentNavigation.pushFragment(dialog);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		validateNextButton();
		// The view must be focusable and focused for its key listener to receive the back key; the
		// listener is attached again on every resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled, so one press triggers onBackAction once, and
				// returning true consumes it.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						onBackAction();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Closes the drugs database under this fragment's TAG before the fragment is destroyed.
		DrugsDbOpenHelper.closeDatabase(TAG, getActivity().getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Repeat item = (Repeat) parent.getItemAtPosition(position);
		Drug drug = item.getDrug();
		// Storing the clicked position on the drug lets the edited copy that returns through
		// onActivityResult go back into the same slot.
		drug.setIndexOnList(position);
		AddDrugFragment addDrugFragment = AddDrugFragment.newInstance(NewOrderFragment.this,
				AddDrugFragment.EDIT_DRUG_FROM_REPEAT_REQUEST_CODE);
		Bundle args = new Bundle();
		args.putSerializable("selectedDrug", drug);
		args.putInt("selectedRequestCode", AddDrugFragment.EDIT_DRUG_FROM_REPEAT_REQUEST_CODE);
		addDrugFragment.setArguments(args);
		fragmentNavigation.pushFragment(addDrugFragment);
	}

	private final AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu needs no update.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			NewOrderFragment.this.actionMode = null;
			// Clears the checked flags on the repeats after the mode ends, whether it ended by
			// removal or by dismissal.
			repeatAdapter.uncheckAllElements();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			Repeat element = (Repeat) listRepeats.getItemAtPosition(position);
			// The checked flag is kept on the Repeat itself, and the title shows how many
			// positions are checked.
			element.setChecked(checked);
			mode.setTitle(getString(R.string.selected_drugs_amount) + " "
					+ repeatAdapter.getCheckedElementsCount(listRepeats.getCheckedItemPositions()));
			repeatAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_list_remove_repeat, menu);
			// Stored so that a confirmed removal in onEventMainThread can finish this mode.
			NewOrderFragment.this.actionMode = mode;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem actionItem) {
			if (actionItem.getItemId() == R.id.menu_item_remove_repeat) {
				// Only a confirmation is shown here; the REMOVE_REPEAT id routes the positive
				// answer to onEventMainThread, which performs the removal.
				AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name),
						getString(R.string.are_you_sure_you_want_to_remove_selected_repeats),
						getString(R.string.yes),
						getString(R.string.no),
						AlertDialogFragment.AlertDialogId.REMOVE_REPEAT, null);
				return true;
			}
			return false;
		}
	};

	public static NewOrderFragment newInstance(BaseNavigatorFragment targetFragment) {
		Bundle args = new Bundle();
		NewOrderFragment fragment = new NewOrderFragment();
		// The target request code is OrderRepeatsFragment.ORDER_REPEAT_REQUEST_CODE, which
		// onActivityResult sends back to the target after a sent order.
		fragment.setTargetFragment(targetFragment, OrderRepeatsFragment.ORDER_REPEAT_REQUEST_CODE);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onBackAction() {
		// When the list has repeats, leaving asks for confirmation with the FINISH id, and
		// onEventMainThread pops the fragment on a yes; an empty list leaves at once.
		if(repeats != null && !repeats.isEmpty()) {
			AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), 
					getString(R.string.app_name),
					getString(R.string.order_not_finished),
					getString(R.string.yes),
					getString(R.string.no),
					AlertDialogFragment.AlertDialogId.FINISH, null);
		}
		else {
			fragmentNavigation.popFragment();
		}

	}
}
