/*
 * Shows nearby health services of one chosen type as clustered markers on a map, and searches
 * around the device position, a postcode, a place name or a place the user picks from a list of
 * matches. Every search fills the shared searchCriteria and goes through getPlaces, which cancels
 * any running GetPlacesOnMapTask before starting a new one. The task reports to
 * taskGetPlacesListener, which either draws the returned feed through initClusterer or offers the
 * matching places, where a choice starts a URI search. Moves of more than MIN_DISTANCE metres, an
 * empty search and a restored search point also start a geolocation search. The markers and
 * clusters maps link each drawn marker back to its data, so the info window adapter and the click
 * listener can open details or a chooser.
 */
package com.jalleno.lib.android.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.MatchingPlacesListAdapter;
import com.jalleno.lib.android.adapters.ServicesAdapter;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.general.RunnableSearch;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServiceMarker;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.models.ws.ResponseMatchingServices;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetPlacesOnMapTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import in.nlopez.clustering.Cluster;
import in.nlopez.clustering.Clusterer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class displays the local health services on a map. The search is performed based on the
 * user's current location, a postcode or a place name.
 */
public class ServicesMap extends BaseFragmentActivity implements OnMapReadyCallback, PermissionListener {
	/** Permission string needed to access the last known location */
	private static final String ACCESS_FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

	/**
	 * Enumeration which represents the MapService type display on screen for user selection. it can be GP, Opticians,
	 * Dentist or Hospitals.
	 */
	public enum MapServiceType {

		/** GP service */
		GP_SERVICE,
		/** Opticians service */
		OPTICIAN_SERVICE,
		/** Dentist service */
		DENTIST_SERVICE,
		/** Hospitals service */
		HOSPITALS_SERVICE;
	}

	/**
	 * Enumeration which represents the map search type (location, postcode, type, etc).
	 */
	public enum MapSearchType {

		/** Geolocation based search */
		GEOLOCATION,
		/** Postcode based search */
		POSTCODE,
		/** Location name based search */
		LOCATION,
		/** URI based search */
		URI,
		/** Name based search */
		NAME;
	}

	/**
	 * Zoom level for every camera move made through createCameraPosition; the builder takes it as
	 * a float.
	 */
	private static final int ZOOM_FACTOR = 12;

	/**
	 * Bundle keys for state written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_SEARCH_LOCATION = "SAVED_SEARCH_LOCATION";
	private static final String SAVED_SEARCH_CRITERIA = "SAVED_SEARCH_CRITERIA";

	private static final String SAVED_KNOWN_LOCATION = "SAVED_KNOWN_LOCATION";

	/**
	 * Distance in metres, as returned by Location.distanceTo, that the device must move before
	 * mapLocationChangedListener starts a new geolocation search.
	 */
	private static final float MIN_DISTANCE = 30.0F;

	/**
	 * Links each drawn single-service marker to its data; filled by the clusterer's marker
	 * callback and checked first to tell a single marker from a cluster.
	 */
	private final HashMap<Marker, ServiceMarker> markers = new HashMap<>();
	/**
	 * Links each drawn cluster marker to its cluster; a marker not found in markers is looked up
	 * here.
	 */
	private final HashMap<Marker, Cluster> clusters = new HashMap<>();
	private GoogleMap map;
	/**
	 * Centre of the last search; updated from the feed's coordinates and saved across recreation.
	 */
	private Location lastSearchLocation;
	/**
	 * Latest device position reported by the map; a new Location starts at latitude and longitude
	 * 0 until a fix or restored state fills it.
	 */
	private Location lastKnownLocation;
	private LinearLayout layoutMapContainer;
	private ServicesFeed feed;
	/**
	 * Search radius in kilometres, worked out once in onCreate from a distance in miles.
	 */
	private double range;
	private SearchPlaceCriteria searchCriteria;
	/**
	 * The latest search task, kept so getPlaces can cancel it before starting another.
	 */
	private GetPlacesOnMapTask task;

	/**
	 * Service markers built from the latest feed and handed to the clusterer all at once.
	 */
	private List<ServiceMarker> pointsOfInterest;

	/**
	 * Receives the result of each search task, and the result type picks the branch: a
	 * ServicesFeed is drawn, while a ResponseMatchingServices means the phrase matched several
	 * places and the user must choose one.
	 */
	private final BaseAsyncTask.AsyncTaskListener taskGetPlacesListener = new BaseAsyncTask.AsyncTaskListener() {
		@Override
		public void onSuccess(final Object result) {
			if (result != null) {
				if (result instanceof ServicesFeed) {
					placeMarkers((ServicesFeed) result);
				} else if (result instanceof ResponseMatchingServices) {

					final ResponseMatchingServices matchingLocations = (ResponseMatchingServices) result;

					// Several places matched, so they are listed in a dialog for the user to pick
					// from.
					final View view = LayoutInflater.from(ServicesMap.this).inflate(R.layout.dialog_matching_services, null);
					final ListView placesList = (ListView) view.findViewById(R.id.places_list);
					placesList.setAdapter(new MatchingPlacesListAdapter(ServicesMap.this, matchingLocations));

					final Bundle bundle = new Bundle();
					// Lets the user close the dialog without choosing a place.
					bundle.putBoolean("dialogIsCancelable", true);
					final DialogFragment showAlertDialog = AlertDialogFragment.showAlertDialogWithCustomView(ServicesMap.this,
							String.format(ServicesMap.this.getString(R.string.places_matching), matchingLocations.getSearchPhrase()), null, null, null,
							AlertDialogId.CONFIRMATION, bundle, view, true);
					// The listener is attached after the dialog is created because it needs the
					// dialog reference to dismiss it.
					placesList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent, final View view, final int position,
								final long idForItem) {
							// The shared criteria are reused and only switched to a URI search on
							// the chosen place, so the range and service type set earlier stay as
							// they were.
							searchCriteria.setSearchType(MapSearchType.URI);
							searchCriteria.setUri(matchingLocations.get(position).getUri());
							getPlaces(searchCriteria);
							showAlertDialog.dismiss();
						}
					});
				}
			}
		}

		/**
		 * Places the services of the given feed on the map as markers and centres the camera on the search
		 * coordinates, or on the last known location if the feed has none.
		 *
		 * @param servicesFeed The Services array that contains the features
		 */
		private void placeMarkers(final ServicesFeed servicesFeed) {
			// Kept so getSearchCoords can later build the coordinates passed to the details
			// screen.
			feed = servicesFeed;

			if (map != null) {
				// Removes the previous feed's markers before the new ones are drawn.
				map.clear();

				CameraPosition cp = null;
				if (feed.getSearchCoords() != null) {
					cp = createCameraPosition(feed.getSearchCoords());
					// lastSearchLocation follows the feed's centre so it can be saved and searched
					// again after recreation.
					lastSearchLocation.setLatitude(feed.getSearchCoords().latitude);
					lastSearchLocation.setLongitude(feed.getSearchCoords().longitude);
				} else {
					cp = createCameraPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
				}
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

				// A fresh list each time, so services from an earlier feed are not drawn again.
				pointsOfInterest = new ArrayList<>();

				// Define collection of markers
				for (int i = 0; i < feed.getEntries().size(); i++) {
					final ServicesEntry entry = feed.getEntries().get(i);
					// Each entry becomes a ServiceMarker titled by the entry, with its postcode as
					// snippet and its own latitude and longitude as position.
					pointsOfInterest.add(new ServiceMarker(entry.getTitle(), entry.getContent().getPostcode(), new LatLng(
							entry.getContent().getLatitude(), entry.getContent().getLongitude()), entry));
				}

				// Runs after the list is complete, as the clusterer takes every point in one call.
				initClusterer();
			}
		}

		@Override
		public void onFailure(final Exception ex) {
			// A generic message is shown unless ExceptionHandler recognises the exception, in
			// which case the exception's own message is used.
			String message = getString(R.string.error_while_getting_location);
			if (ExceptionHandler.isKnownException(ex)) {
				message = ex.getMessage();
			}

			Utils.createToastMessage(ServicesMap.this, message);
			// After a failure the map is emptied and recentred on the device position.
			if (map != null) {
				map.clear();

				final CameraPosition cp = createCameraPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
			}
		}

		@Override
		public void onCancel() {
			// Not interested
		}
	};

	private final OnInfoWindowClickListener infoWindowClickListener = new OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(final Marker marker) {
			// A marker found in markers is a single service and opens its details straight away;
			// otherwise it is handled as a cluster and the user picks one of its services from a
			// dialog.
			if (markers.get(marker) != null) {
				final ServicesEntry entry = markers.get(marker).getEntry();
				final Intent nextScreen = new Intent(ServicesMap.this, ServiceDetails.class);
				nextScreen.putExtra("ServicesEntry", entry);
				// The search position is passed as a "latitude,longitude" string, for example
				// "51.5,-0.12".
				nextScreen.putExtra("SearchCoords", getSearchCoords());
				startActivity(nextScreen);
			} else {
				final List<ServiceMarker> clusterableMarkers = clusters.get(marker).getMarkers();

				final View view = LayoutInflater.from(ServicesMap.this).inflate(R.layout.dialog_matching_services, null);
				final ListView placesList = (ListView) view.findViewById(R.id.places_list);
				placesList.setAdapter(new ServicesAdapter(ServicesMap.this, (List) clusterableMarkers));

				final Bundle bundle = new Bundle();
				bundle.putBoolean("dialogIsCancelable", true);
				final DialogFragment showAlertDialog = AlertDialogFragment.showAlertDialogWithCustomView(ServicesMap.this,
						getString(R.string.choose_service), null, null, null, AlertDialogId.CONFIRMATION, bundle, view, true);
				placesList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long idForItem) {
						// position indexes clusterableMarkers because the adapter was built from
						// that same list.
						final ServicesEntry clusterEntry = clusterableMarkers.get(position).getEntry();
						final Intent nextScreen = new Intent(ServicesMap.this, ServiceDetails.class);
						nextScreen.putExtra("ServicesEntry", clusterEntry);
						nextScreen.putExtra("SearchCoords", getSearchCoords());
						startActivity(nextScreen);

						showAlertDialog.dismiss();
					}
				});
			}
		}
	};

	/**
	 * @return the feed's search coordinates as "latitude,longitude", or the last known location's when the feed
	 * has none, as placeMarkers centres the camera
	 */
	private String getSearchCoords() {
		if (feed.getSearchCoords() != null) {
			return feed.getSearchCoords().latitude + "," + feed.getSearchCoords().longitude;
		}
		return lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
	}

	private final OnMyLocationChangeListener mapLocationChangedListener = new OnMyLocationChangeListener() {
		@Override
		public void onMyLocationChange(final Location location) {
			// When no location is stored yet, this value just above MIN_DISTANCE makes the first
			// fix count as a move and start a search.
			float distanceMoved = MIN_DISTANCE + 1;
			if (lastKnownLocation != null) {
				distanceMoved = location.distanceTo(lastKnownLocation);
			}
			// The position is stored before the check, so each fix is measured from the previous
			// fix rather than from the last search; fixes 20 m apart each measure 20, so they
			// never start a search however many there are.
			lastKnownLocation = location;

			if (distanceMoved > MIN_DISTANCE) {
				preformLocationSearch(lastKnownLocation);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see com.jalleno.lib.android.activities.BaseFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);
		setScreenTitle(getIntent().getStringExtra("title"));
		layoutMapContainer = (LinearLayout) findViewById(R.id.map_container);

		// Check to see if we can actually use Google Play services
		if (checkPlayServices()) {
			Utils.checkLocationProviders(this);
			searchCriteria = new SearchPlaceCriteria();

			// Both locations start at 0,0 and are filled later by a fix, a feed or saved state.
			lastSearchLocation = new Location("lastSearchLocation");
			lastKnownLocation = new Location("lastKnownLocation");

			searchCriteria.setServiceType((MapServiceType) getIntent().getSerializableExtra("mapServiceType"));
			new Criteria().setAccuracy(Criteria.ACCURACY_FINE);

			// Define the range (converting to kilometres)
			if (PreferencesUtils.isDistanceSet(this)) {
				range = PreferencesUtils.getServiceDistance(this) * RxConstants.MILE_TO_KM;
			} else {
				// Three miles in kilometres
				range = RxConstants.SERVICES_DEFAULT_DISTANCE_IN_MILES * RxConstants.MILE_TO_KM;
			}

			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

			// Asks for fine location through Dexter; the answer arrives at onPermissionGranted,
			// onPermissionDenied or onPermissionRationaleShouldBeShown on this activity.
			Dexter.withActivity(this).withPermission(ACCESS_FINE_LOCATION_PERMISSION).withListener(this).check();

			if (savedInstanceState != null) {
				// Retrieve and set values
				final double[] retrievedKnownLocation = savedInstanceState.getDoubleArray(SAVED_KNOWN_LOCATION);
				if (retrievedKnownLocation != null) {
					// A pair of zeros is read as no saved position, matching the 0,0 start of a
					// new Location.
					if (retrievedKnownLocation[0] != 0 || retrievedKnownLocation[1] != 0) {
						lastKnownLocation.setLatitude(retrievedKnownLocation[0]);
						lastKnownLocation.setLongitude(retrievedKnownLocation[1]);
					}
				}

				final double[] retrievedSearchLocation = savedInstanceState.getDoubleArray(SAVED_SEARCH_LOCATION);
				if (retrievedSearchLocation != null) {
					if (retrievedSearchLocation[0] != 0 || retrievedSearchLocation[1] != 0) {
						lastSearchLocation.setLatitude(retrievedSearchLocation[0]);
						lastSearchLocation.setLongitude(retrievedSearchLocation[1]);
						// A restored search point starts a geolocation search around it again.
						preformLocationSearch(lastSearchLocation);
					}
				}

				searchCriteria = (SearchPlaceCriteria) savedInstanceState.getSerializable(SAVED_SEARCH_CRITERIA);
			}

			// Set up our search function
			runnableSearch = new RunnableSearch() {
				@Override
				public void run() {
					performSearch(getSearchedQuery());
				}
			};

			// Handles a search action already carried by the intent that started the activity.
			handleNewIntent(getIntent());
		}
	}

	/**
	 * Set up the GooglePlayMap when it is ready.
	 *
	 * @see com.google.android.gms.maps.OnMapReadyCallback#onMapReady(com.google.android.gms.maps.GoogleMap)
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		map = googleMap;
		// map is set first because each step of setupGoogleMap is guarded by map != null.
		setupGoogleMap();
	}

	private void setupGoogleMap() {
		if (map != null) {
			// If the permission is granted before the map is ready, onPermissionGranted finds map
			// null and skips, so this check turns the location layer on in that case.
			if (checkSelfPermission(ACCESS_FINE_LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
			}
			// Position changes from the map drive the automatic searches through
			// mapLocationChangedListener.
			map.setOnMyLocationChangeListener(mapLocationChangedListener);
			map.setOnInfoWindowClickListener(infoWindowClickListener);
			map.setInfoWindowAdapter(new InfoWindowAdapter() {
				@Override
				public View getInfoContents(final Marker marker) {
					final View view = LayoutInflater.from(ServicesMap.this).inflate(R.layout.map_popup, null);
					ServicesEntry entry;

					// Same single-versus-cluster test as the click listener; a cluster shows its
					// first service's title and postcode, each followed by the more suffix.
					if (markers.get(marker) != null) {
						entry = markers.get(marker).getEntry();
						((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());
						((TextView) view.findViewById(R.id.snippet)).setText(entry.getContent().getPostcode());
					} else {
						entry = ((ServiceMarker) clusters.get(marker).getMarkers().get(0)).getEntry();
						((TextView) view.findViewById(R.id.title)).setText(marker.getTitle() + getString(R.string.map_popup_more));
						((TextView) view.findViewById(R.id.snippet)).setText(entry.getContent().getPostcode() + getString(R.string.map_popup_more));
					}

					return view;
				}

				@Override
				public View getInfoWindow(final Marker marker) {
					// Returning null keeps the default window frame and uses getInfoContents for
					// its body.
					return null;
				}
			});
			map.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					// The dialog is shown only when the permission is missing; returning false
					// still lets the map run its default move to the user's location.
					final int permission = getPackageManager().checkPermission(ACCESS_FINE_LOCATION_PERMISSION, getPackageName());

					if (permission != PackageManager.PERMISSION_GRANTED) {
						AlertDialogFragment
								.showAlertDialog(
										ServicesMap.this,
										getString(R.string.location_permission_required_dialog_title),
										getString(R.string.location_permission_required_dialog_description),
										getString(R.string.ok),
										getString(R.string.cancel),
										AlertDialogId.GPS_PERMISSION_REQUIRED, null);
					}

					return false;
				}
			});

			// The map container becomes visible only once the map is set up.
			layoutMapContainer.setVisibility(LinearLayout.VISIBLE);
		}
	}

	@Override
	public void onPermissionGranted(final PermissionGrantedResponse response) {
		if (map != null) {
			// The map may not be ready yet; in that case setupGoogleMap checks the permission
			// again when it is.
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onPermissionDenied(final PermissionDeniedResponse response) {
		Snackbar.make(getWindow().getDecorView().getRootView(), R.string.map_location_permission_rationale, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionRationaleShouldBeShown(final PermissionRequest permission, final PermissionToken token) {
		// Goes on with the request at once, without showing a rationale first.
		token.continuePermissionRequest();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Local health services - map");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Locations are saved as {latitude, longitude}, and onCreate reads them back in the same
		// order. Without Play services onCreate made none.
		if (lastKnownLocation != null) {
			// The search location is saved under the same check because onCreate creates both
			// locations together.
			final double[] lastSearchLocationArray = { lastSearchLocation.getLatitude(), lastSearchLocation.getLongitude() };
			outState.putDoubleArray(SAVED_SEARCH_LOCATION, lastSearchLocationArray);
			final double[] lastKnownLocationArray = { lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude() };
			outState.putDoubleArray(SAVED_KNOWN_LOCATION, lastKnownLocationArray);
		}

		outState.putSerializable(SAVED_SEARCH_CRITERIA, searchCriteria);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Performs a location search based on the provided location's latitude and longitude
	 *
	 * @param location The location to find nearby services
	 */
	private void preformLocationSearch(final Location location) {
		// Only these fields and the search type are changed; a postcode or place name set by an
		// earlier search stays in the criteria object.
		searchCriteria.setRange(range);
		searchCriteria.setLatitude(location.getLatitude());
		searchCriteria.setLongitude(location.getLongitude());
		searchCriteria.setSearchType(MapSearchType.GEOLOCATION);
		getPlaces(searchCriteria);
	}

	private void getPlaces(final SearchPlaceCriteria searchCriteria) {
		// Only the latest task is kept, and any earlier one is cancelled before the next starts.
		if (task != null) {
			task.cancel(true);
		}
		// The same criteria object is passed on every call, so the task gets the values the caller
		// has just set.
		task = new GetPlacesOnMapTask(ServicesMap.this, true, taskGetPlacesListener, searchCriteria);
		task.execute();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);

		setCollapsibleSearchView(menu, getString(R.string.map_search_hint));
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalleno.lib.android.activities.BaseFragmentActivity#handleNewIntent(android.content.Intent)
	 */
	@Override
	public void handleNewIntent(final Intent intent) {
		final String queryAction = Intent.ACTION_SEARCH;
		final String action = intent.getAction();

		// Only ACTION_SEARCH intents flagged with KEYBOARD_SEARCH start a search; any other intent
		// is ignored.
		if (queryAction.equals(action)) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			if (intent.getBooleanExtra("KEYBOARD_SEARCH", false)) {
				GoogleAnalyticsUtils.sendCustomEvent("NHS Choices", "search", query);
				startSearching(query, 0);
			}
		}
	}

	/**
	 * Performs the search based on the provided searched phrase. If the searched phrase is empty, the search is
	 * performed based on the last known location. If a text was input, it is treated as a postcode when it matches
	 * the postcode format and as a place name otherwise.
	 *
	 * @param searchText The search phrase
	 */
	private void performSearch(final String searchText) {
		if (!TextUtils.isEmpty(searchText)) {
			if (map != null) {
				map.clear();
			}

			searchCriteria.setRange(range);
			// The text is upper-cased before matching, so a lower-case postcode still matches and
			// is stored upper-cased.
			if (searchText.toUpperCase(RxConstants.LOCALE).matches(RxConstants.UK_POSTCODE_REGEX)) {
				searchCriteria.setPostCode(searchText.toUpperCase(RxConstants.LOCALE));
				searchCriteria.setSearchType(MapSearchType.POSTCODE);
			} else {
				// Place names keep the case the user typed.
				searchCriteria.setPlaceName(searchText);
				searchCriteria.setSearchType(MapSearchType.LOCATION);
			}
			getPlaces(searchCriteria);
		} else {
			// Return to the user's last known location
			preformLocationSearch(lastKnownLocation);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_about_maps) {
			AlertDialogFragment.showAlertDialog(this, getString(R.string.about_maps),
					getString(R.string.google_play_services_open_source_licenses_information), getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the CameraPosition object based on the specified LatLng
	 *
	 * @param latLng the place where to centre the map and put the PIN
	 * @return CameraPosition obj
	 */
	private CameraPosition createCameraPosition(final LatLng latLng) {
		CameraPosition.Builder builder = new CameraPosition.Builder();
		// Each builder call returns the builder, so the reassignments chain the target and then
		// the zoom.
		builder = builder.target(latLng);
		builder = builder.zoom(ZOOM_FACTOR);
		return builder.build();
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalleno.lib.android.activities.BaseFragmentActivity#onDialogCancel(com.jalleno.lib.android.fragments.
	 * AlertDialogFragment , com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId,
	 * android.os.Bundle)
	 */
	@Override
	public void onDialogCancel(final AlertDialogFragment dialogFragment, final AlertDialogId alertDialogId,
			final Bundle bundle) {
		// Cancelling the Play services fix dialog closes the screen, since onCreate sets nothing
		// up without Play services.
		if (alertDialogId == AlertDialogId.FIX_PLAY_SERVICES) {
			finish();
		} else {
			super.onDialogCancel(dialogFragment, alertDialogId, bundle);
		}
	}

	private void initClusterer() {
		// A new clusterer is built for every feed, on the current map. The markers of the last
		// feed went with map.clear(), so their entries go too.
		markers.clear();
		clusters.clear();
		// Draws on map, which placeMarkers has already checked is not null.
		final Clusterer<ServiceMarker> clusterer = new Clusterer<>(ServicesMap.this, map);

		clusterer.addAll(pointsOfInterest);

		clusterer.setOnPaintingMarkerListener(new Clusterer.OnPaintingMarkerListener<ServiceMarker>() {
			@Override
			public void onMarkerCreated(final Marker marker, final ServiceMarker data) {
				// Records each single marker as it is drawn, so clicks and info windows can find
				// its ServiceMarker.
				markers.put(marker, data);
			}

			@Override
			public MarkerOptions onCreateMarkerOptions(final ServiceMarker data) {
				return new MarkerOptions()
						.title(data.getTitle())
						.position(data.getPosition())
						.snippet(data.getSnippet())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
			}
		});

		clusterer.setOnPaintingClusterListener(new Clusterer.OnPaintingClusterListener() {
			@Override
			public void onMarkerCreated(final Marker marker, final Cluster cluster) {
				// Records each cluster marker as it is drawn, for the info window and the chooser
				// dialog.
				clusters.put(marker, cluster);
			}

			@Override
			public MarkerOptions onCreateClusterMarkerOptions(final Cluster cluster) {
				// A cluster takes its first service's title and snippet and is placed at the
				// cluster centre; red sets clusters apart from the orange single markers.
				final ServiceMarker firstMarker = (ServiceMarker) cluster.getMarkers().get(0);
				return new MarkerOptions()
						.title(firstMarker.getTitle())
						.position(cluster.getCenter())
						.snippet(firstMarker.getSnippet())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			}
		});
		// Called last, after both listeners are set, so every marker drawn is recorded in markers
		// or clusters.
		clusterer.forceUpdate();
	}
}
