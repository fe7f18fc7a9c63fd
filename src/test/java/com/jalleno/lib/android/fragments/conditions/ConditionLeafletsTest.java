/*
 * Drives the condition-leaflets tab of NavigationActivity through Robolectric: it picks letters,
 * runs searches, opens a leaflet in the web view and goes back, and reads the shown titles from
 * whichever leaflets list is on screen at that moment. Each push replaces the ListView with the
 * same id, so nextList waits for a different view with an adapter before anything is read. Other
 * tests cover an empty result, an offline request, recreation while AsyncTask work is held back,
 * parsing of the answer JSON with GsonParser, and the older SelectConditionLeaflet screen restored
 * from saved state.
 */
package com.jalleno.lib.android.fragments.conditions;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.activities.SelectConditionLeaflet;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.models.ws.ResponseDrugLeaflet;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.ws.GsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J27: condition leaflets, NavigationActivity's tab 3, fetched from the leaflets stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConditionLeafletsTest {

	/**
	 * Kept so that recreatedWhileFetching can recreate the activity, and screen is then replaced
	 * with the new instance.
	 */
	private ActivityController<NavigationActivity> controller;
	private NavigationActivity screen;

	@Before
	public void leafletsTab() {
		Host.startServers();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra(NavigationActivity.SELECTED_INDEX, 3);
		// setup runs create through resume, so the letter list exists before each test starts.
		controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
		screen = controller.get();
	}

	/** Two letters and a keyword list their leaflets; a leaflet opens in WebViewFragment with its title. */
	@Test
	public void lettersAndKeywordListLeaflets() {
		ListView letters = screen.findViewById(R.id.list_leaflets);
		// There is one row per letter, and Host.texts shows each letter followed by its
		// "Conditions X" caption.
		assertEquals(26, letters.getCount());
		assertTrue(Host.texts(screen).startsWith("A\nConditions A\nB\nConditions B\n"));

		shadowOf(letters).performItemClick(0);
		ListView leaflets = nextList(letters);
		assertEquals("Conditions A", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Acne Allergies Anaemia Asthma", titles(leaflets));
		shadowOf(leaflets).performItemClick(1);
		// Idling lets the fragment transaction for the web view commit before the title and the
		// loaded URL are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Allergies", screen.getSupportActionBar().getTitle().toString());
		assertEquals("http://www.patient.co.uk/health/allergies-leaflet",
				shadowOf(screen.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
		back();
		// The list's view is built anew, so it fetches again; the user waits for it before going back
		assertEquals("Acne Allergies Anaemia Asthma", titles(nextList(leaflets)));
		back();

		// The view is looked up again because going back rebuilt it; position 7 is the eighth
		// letter, H, as the titles confirm.
		shadowOf(letters = screen.findViewById(R.id.list_leaflets)).performItemClick(7);
		assertEquals("Hay Fever Headache High Blood Pressure (Hypertension) High Cholesterol", titles(nextList(letters)));
		back();

		// A search pushes its own list over the letter list, whose title becomes "Search results".
		search("hay fever");
		assertEquals("Search results", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Allergies Hay Fever", titles(nextList(letters)));
	}

	/** A keyword with a slash is one search, not another path. */
	@Test
	public void keywordWithASlash() {
		ListView letters = screen.findViewById(R.id.list_leaflets);
		// With a slash in the keyword, the search still gives one result list rather than failing
		// or opening something else.
		search("cough/cold");
		assertEquals("Common Cold", titles(nextList(letters)));
	}

	/** A keyword nothing matches shows the empty text; a failed request (offline) shows the network dialog. */
	@Test
	public void noResultAndFailedRequest() {
		ListView letters = screen.findViewById(R.id.list_leaflets);
		search("zebra");
		ListView leaflets = nextList(letters);
		// Nothing matches, so the adapter is present but empty and the empty-text view is visible
		// instead.
		assertEquals(0, leaflets.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_leaflets_empty_view).getVisibility());
		assertEquals("No leaflets", ((android.widget.TextView) screen.findViewById(R.id.txt_leaflets_empty_view)).getText().toString());
		back();

		// With no active network info the device counts as offline, so the next letter's fetch
		// fails before it gives any list.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(letters = screen.findViewById(R.id.list_leaflets)).performItemClick(0);
		assertEquals(screen.getString(R.string.please_check_internet), Host.answerDialog(screen, true));
		// The failed request leaves no adapter on the letter list's replacement.
		assertEquals(null, ((ListView) screen.findViewById(R.id.list_leaflets)).getAdapter());
	}

	/** Recreated (rotated) while a letter's leaflets are still coming: the new screen fetches them itself. */
	@Test
	public void recreatedWhileFetching() {
		List<Runnable> held = new ArrayList<>();
		// AsyncTask runnables are collected instead of run, so the first screen's fetch cannot
		// finish before recreation.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		shadowOf((ListView) screen.findViewById(R.id.list_leaflets)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		screen = controller.recreate().get();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Every runnable held so far, including any the recreated screen queued while the override
		// was still active, now runs on the real pool; the test then idles until the new screen's
		// list has an adapter.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Host.idleUntil(() -> ((ListView) screen.findViewById(R.id.list_leaflets)).getAdapter() != null);
		assertEquals("Acne Allergies Anaemia Asthma", titles(screen.findViewById(R.id.list_leaflets)));
	}

	/** The answer is a top-level JSON array of {Title, WebLink}; other keys are ignored, an empty body gives null, an object fails. */
	@Test
	public void leafletsAnswerParsing() {
		// The unknown "Id" key is skipped, and the second element has no WebLink, so its link
		// reads back as null.
		ResponseDrugLeaflet list = GsonParser.parse("[{\"Title\":\"Acne\",\"WebLink\":\"http://www.patient.co.uk/health/acne-leaflet\",\"Id\":7},"
				+ "{\"Title\":\"Asthma\"}]", ResponseDrugLeaflet.class);
		assertEquals(2, list.size());
		assertEquals("Acne", list.get(0).getTitle());
		assertEquals("http://www.patient.co.uk/health/acne-leaflet", list.get(0).getWebLink());
		assertNull(list.get(1).getWebLink());
		assertTrue(GsonParser.parse("[]", ResponseDrugLeaflet.class).isEmpty());
		// An empty body parses to null, not to an empty list; "[]" gives the empty list.
		assertNull(GsonParser.parse("", ResponseDrugLeaflet.class));
		try {
			// A JSON object where an array is expected throws JsonSyntaxException, and fail
			// catches the case where nothing is thrown.
			GsonParser.parse("{\"error\":\"bad key\"}", ResponseDrugLeaflet.class);
			fail("an object is not a leaflet list");
		} catch (com.google.gson.JsonSyntaxException expected) {
		}
	}

	/** The older leaflets screen (SelectConditionLeaflet), recreated before its list came, loads it again. */
	@Test
	public void leafletScreenRecreatedWhileLoadingLoadsAgain() {
		// The first A–Z category, searched through the A–Z leaflet type.
		Category category = Utils.generateConditionsFromAtoZ(screen).get(0);
		category.setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType.PATIENT_BY_A_Z);
		Intent intent = new Intent(screen, SelectConditionLeaflet.class).putExtra("selectedCategory", category);
		android.os.Bundle saved = new android.os.Bundle();
		// The activity is only created, so its state is saved before any leaflets can arrive.
		Robolectric.buildActivity(SelectConditionLeaflet.class, intent).create().saveInstanceState(saved);
		// A second instance restored from that bundle must start loading by itself; the test waits
		// until rows appear.
		ListView leaflets = Robolectric.buildActivity(SelectConditionLeaflet.class, intent).setup(saved).get().findViewById(R.id.list_leaflets);
		Host.idleUntil(() -> leaflets.getCount() > 0);
		assertEquals("Acne Allergies Anaemia Asthma", titles(leaflets));
	}

	private void search(String keyword) {
		// The search item is expanded first so that its SearchView exists; setQuery with submit
		// true then fires the query.
		MenuItem search = Host.toolbar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.menu_item_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery(keyword, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list of the fragment pushed over the one showing previous, once its leaflets have come. */
	private ListView nextList(ListView previous) {
		// The id alone cannot tell the lists apart, because each pushed fragment has its own
		// ListView with the same id, so both a new view and a filled adapter are required.
		Host.idleUntil(() -> screen.findViewById(R.id.list_leaflets) != previous
				&& ((ListView) screen.findViewById(R.id.list_leaflets)).getAdapter() != null);
		return screen.findViewById(R.id.list_leaflets);
	}

	private static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// The titles are joined with single spaces, so an empty list gives "" and multi-word
			// titles stay readable in the assertions.
			titles.append(i > 0 ? " " : "").append(((Leaflet) list.getItemAtPosition(i)).getTitle());
		}
		return titles.toString();
	}
}
