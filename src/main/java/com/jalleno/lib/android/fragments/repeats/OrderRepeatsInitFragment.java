/*
 * Blank placeholder screen that refreshes the user's details as soon as its view is created, then
 * replaces itself according to the stored approval flags. Success and failure of the details task
 * lead to the same check, so the choice rests on what preferences hold afterwards. An approved
 * user goes to the repeats list and a confirmed but unapproved user goes to the waiting screen.
 * Any other user stays on the blank screen.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.PreferencesUtils;

public class OrderRepeatsInitFragment extends BaseNavigatorFragment {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_empty, container, false);

		// The stored credentials are the ones passed on as the login credentials for the details
		// request.
		Credentials oldLoginCredentials = PreferencesUtils.getCredentials(getContext());
		checkUserDetailsBeforeGoingToRepeats(oldLoginCredentials);

		return v;
	}

	private void checkUserDetailsBeforeGoingToRepeats(Credentials newLoginCredentials) {
		AsyncTaskListenerImpl listener = new AsyncTaskListenerImpl() {
			@Override
			public void onSuccess(Object data) {
				redirectToScreenBasedOnUserStatus();
			}

			@Override
			public void onFailure(Exception exception) {
				redirectToScreenBasedOnUserStatus();
			}
		};

		GetUserDetailsTask task = GetUserDetailsTask.getUserDetails(getContext(), false, newLoginCredentials, listener);
		task.execute();
	}

	private void redirectToScreenBasedOnUserStatus() {
		// A fragment no longer shown (left or recreated) redirects nothing; shown again, its new
		// view asks again.
		if (!isAdded()) {
			return;
		}
		Context context = getContext();
		// Approval is checked before confirmation, so an approved user never sees the waiting
		// screen.
		if (PreferencesUtils.isUserApproved(context)) {
			fragmentNavigation.replaceFragment(OrderRepeatsFragment.newInstance());
		} else if (PreferencesUtils.isUserConfirmed(context)) {
			fragmentNavigation.replaceFragment(UserWaitingForApprovalFragment.newInstance());
		}
	}

	public static OrderRepeatsInitFragment newInstance() {
		Bundle args = new Bundle();
		OrderRepeatsInitFragment fragment = new OrderRepeatsInitFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
