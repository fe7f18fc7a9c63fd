package com.jalleno.lib.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's geocoding backend: a Robolectric shadow of android.location.Geocoder
 * (use with @Config(shadows = StandinGeocoder.class)) that answers getFromLocationName from the
 * stand-in servers' data, the first postcode of stubs/servers/data/postcodes.csv the name holds.
 * Robolectric's own ShadowGeocoder answers only the listener form, which the synchronous call does
 * not reach on SDK 35. setFinds(false) makes it find nothing, as for an unknown address.
 */
@Implements(Geocoder.class)
public class StandinGeocoder {

	private static boolean finds = true;

	@Resetter
	public static void reset() {
		finds = true;
	}

	/** Whether names are looked up in the data (true) or nothing is found (false). */
	public static void setFinds(boolean found) {
		finds = found;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> addresses = new ArrayList<>();
		String name = locationName.toUpperCase(Locale.UK);
		for (String line : Files.readAllLines(Paths.get("stubs/servers/data/postcodes.csv"), StandardCharsets.UTF_8)) {
			String[] row = line.split(",");
			if (finds && addresses.size() < maxResults && row.length == 3 && name.contains(row[0])) {
				Address address = new Address(Locale.UK);
				address.setPostalCode(row[0]);
				address.setLatitude(Double.parseDouble(row[1]));
				address.setLongitude(Double.parseDouble(row[2]));
				addresses.add(address);
			}
		}
		return addresses;
	}
}
