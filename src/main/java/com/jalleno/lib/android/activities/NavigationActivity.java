package com.jalleno.lib.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.fragments.conditions.ConditionsFragment;
import com.jalleno.lib.android.fragments.localServices.LocalServiceInitFragment;
import com.jalleno.lib.android.fragments.pharmacy.PharmacyDetailsFragment;
import com.jalleno.lib.android.fragments.reminder.PillsReminderFragment;
import com.jalleno.lib.android.fragments.repeats.DialogEvent;
import com.jalleno.lib.android.fragments.repeats.OrderRepeatsInitFragment;
import com.jalleno.lib.android.interfaces.CustomFragmentBackActionListener;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.views.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the five fragment flows behind the bottom navigation tabs: 0 pharmacy details, 1 repeat
 * orders, 2 pill reminders, 3 condition leaflets, 4 local health services (the order of Home's
 * tiles and of BottomNavigationView). Each tab keeps its own stack of fragments. Only the top
 * fragment of the current tab is attached; the others are detached, so a fragment shown again
 * builds its view anew. Dialog button clicks are posted to the fragments as DialogEvents.
 */
public class NavigationActivity extends BaseFragmentActivity implements BaseNavigatorFragment.FragmentNavigation,
        BottomNavigationView.BottomNavigationClickListener {

    public static final String SELECTED_INDEX = "selectedIndex";

    private static final int TABS_COUNT = 5;
    private static final String CURRENT_TAB = "currentTab";
    private static final String STACK_TAGS = "stackTags";
    private static final String FRAGMENT_COUNTER = "fragmentCounter";

    private static final int[] TAB_TITLES = {R.string.pharmacy_details, R.string.order_repeat, R.string.pills_reminder,
            R.string.conditions_leaflets, R.string.local_health_services};

    private final List<List<BaseFragment>> stacks = new ArrayList<List<BaseFragment>>(TABS_COUNT);
    private int currentTab;
    private int fragmentCounter;
    private BottomNavigationView bottomNavigationView;

    public static void startActivity(Context context, int index) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(SELECTED_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        for (int i = 0; i < TABS_COUNT; i++) {
            stacks.add(new ArrayList<BaseFragment>());
        }

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.setBottomNavigationClickListener(this);

        if (savedInstanceState != null) {
            // The fragment manager has restored the fragments; the stacks are rebuilt from their tags.
            currentTab = savedInstanceState.getInt(CURRENT_TAB);
            fragmentCounter = savedInstanceState.getInt(FRAGMENT_COUNTER);
            for (int i = 0; i < TABS_COUNT; i++) {
                ArrayList<String> tags = savedInstanceState.getStringArrayList(STACK_TAGS + i);
                if (tags != null) {
                    for (String tag : tags) {
                        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
                        if (fragment != null) {
                            stacks.get(i).add(fragment);
                        }
                    }
                }
            }
            if (stacks.get(currentTab).isEmpty()) {
                showTab(currentTab);
            }
        } else {
            showTab(getStartIndex());
        }
        bottomNavigationView.setSelectedById(currentTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_TAB, currentTab);
        outState.putInt(FRAGMENT_COUNTER, fragmentCounter);
        for (int i = 0; i < TABS_COUNT; i++) {
            ArrayList<String> tags = new ArrayList<String>();
            for (BaseFragment fragment : stacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(STACK_TAGS + i, tags);
        }
    }

    /**
     * The tab shown first, taken from the starting intent (0 when absent).
     */
    protected int getStartIndex() {
        return getIntent().getIntExtra(SELECTED_INDEX, 0);
    }

    /**
     * The first fragment of each tab's flow.
     */
    protected BaseFragment createRootFragment(int index) {
        switch (index) {
            case 1:
                return OrderRepeatsInitFragment.newInstance();
            case 2:
                return PillsReminderFragment.newInstance();
            case 3:
                return ConditionsFragment.newInstance();
            case 4:
                return LocalServiceInitFragment.newInstance();
            default:
                return PharmacyDetailsFragment.newInstance();
        }
    }

    /**
     * Detaches the current tab's top fragment and shows the given tab's top fragment, creating the
     * tab's root fragment the first time. The stacks of both tabs are kept.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            transaction.detach(currentFragment);
        }
        currentTab = index;
        setScreenTitle(getString(TAB_TITLES[index]));
        List<BaseFragment> stack = stacks.get(index);
        if (stack.isEmpty()) {
            BaseFragment rootFragment = createRootFragment(index);
            stack.add(rootFragment);
            transaction.add(R.id.fragment_container, rootFragment, nextTag());
        } else {
            transaction.attach(stack.get(stack.size() - 1));
        }
        commit(transaction);
    }

    private BaseFragment getCurrentFragment() {
        List<BaseFragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private String nextTag() {
        return TAG + fragmentCounter++;
    }

    /**
     * Fragments navigate from task callbacks too, which may come after the state was saved, so
     * transactions are committed allowing state loss. Commits are asynchronous, because fragments
     * navigate while their own views are being created.
     */
    private void commit(FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBottomNavigationClick(int clickedItemId) {
        // Choosing the tab already shown changes nothing.
        if (clickedItemId != currentTab) {
            showTab(clickedItemId);
        }
    }

    @Override
    public void pushFragment(BaseFragment fragmentToPush) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            transaction.detach(currentFragment);
        }
        transaction.add(R.id.fragment_container, fragmentToPush, nextTag());
        stacks.get(currentTab).add(fragmentToPush);
        commit(transaction);
    }

    /**
     * Puts the fragment in place of the top fragment of the current tab, so back does not return
     * to the replaced one.
     */
    @Override
    public void replaceFragment(BaseFragment fragmentToPush) {
        List<BaseFragment> stack = stacks.get(currentTab);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!stack.isEmpty()) {
            transaction.remove(stack.remove(stack.size() - 1));
        }
        transaction.add(R.id.fragment_container, fragmentToPush, nextTag());
        stack.add(fragmentToPush);
        commit(transaction);
    }

    /**
     * Goes back to the root fragment of the current tab.
     */
    @Override
    public void clearStack() {
        List<BaseFragment> stack = stacks.get(currentTab);
        if (stack.size() > 1) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            while (stack.size() > 1) {
                transaction.remove(stack.remove(stack.size() - 1));
            }
            transaction.attach(stack.get(0));
            commit(transaction);
        }
    }

    /**
     * Removes the top fragment of the current tab and shows the one below it. On a tab's root
     * fragment the screen is left.
     */
    @Override
    public void popFragment() {
        List<BaseFragment> stack = stacks.get(currentTab);
        if (stack.size() > 1) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(stack.remove(stack.size() - 1));
            transaction.attach(stack.get(stack.size() - 1));
            commit(transaction);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment with its own back handling decides itself (it may ask first, then pop).
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof CustomFragmentBackActionListener) {
            ((CustomFragmentBackActionListener) currentFragment).onBackAction();
        } else if (stacks.get(currentTab).size() > 1) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fragments learn of dialog clicks only through DialogEvents on the default event bus.
     */
    @Override
    public void onPositiveClick(AlertDialogFragment fragment, AlertDialogFragment.AlertDialogId id, Bundle data) {
        super.onPositiveClick(fragment, id, data);
        Utils.getDefaultEventBus().post(new DialogEvent(id, true, data));
    }

    @Override
    public void onNegativeClick(AlertDialogFragment fragment, AlertDialogFragment.AlertDialogId id, Bundle data) {
        super.onNegativeClick(fragment, id, data);
        Utils.getDefaultEventBus().post(new DialogEvent(id, false, data));
    }
}
