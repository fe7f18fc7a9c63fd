/*
 * Feeds XmlPlacesParser hand-built Atom text and checks the ServicesFeed it returns. HEAD holds
 * the feed's start, and each test swaps in the page number at PAGE; entry builds one entry from an
 * ODS code, a name, address-line XML and a distance, and the test closes the feed with "</feed>".
 * The first test reads a page with a next link and two entries, then a last page without one. The
 * second checks an entry link that has a separate closing tag.
 */
package com.jalleno.lib.android.utils;

import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.models.general.ServicesFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The NHS services feed as ServicesMap and SelectSurgery read it: entries, their content, the search centre and paging links. */
@RunWith(RobolectricTestRunner.class)
public class XmlPlacesParserTest {

	private static final String HEAD = "\uFEFF<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
			+ " xmlns:s=\"http://syndication.nhschoices.nhs.uk/services\"><title type=\"text\">GP practices near SW1A 1AA</title>\n"
			+ "<author><name>NHS Choices</name><uri>http://www.nhs.uk</uri></author>\n"
			+ "<s:searchCoords>51.501009,-0.141588</s:searchCoords>\n"
			+ "<link rel=\"self\" title=\"GP practices\" href=\"http://x/postcode/SW1A%201AA?apikey=K&amp;page=PAGE\" type=\"application/xml\"/>\n";

	/**
	 * lines is inserted as raw XML inside s:address ahead of the fixed postcode, so callers pass
	 * whole s:addressLine elements. The latitude is padded with spaces, so reading it also checks
	 * that whitespace around numbers is accepted. Postcode, telephone and coordinates are the same
	 * for every entry.
	 */
	private static String entry(String ods, String name, String lines, String distance) {
		return "<entry><id>http://x/" + ods + "</id><title type=\"text\">" + name + "</title>\n"
				+ "<link rel=\"self\" title=\"" + name + "\" href=\"http://x/" + ods + "\" type=\"application/xml\"/>\n"
				+ "<content type=\"application/xml\"><s:organisationSummary><s:name>" + name + "</s:name><s:odsCode>" + ods
				+ "</s:odsCode><s:address>" + lines + "<s:postcode>SW1P 2NT</s:postcode></s:address>"
				+ "<s:contact type=\"General\"><s:telephone>020 7946 0201</s:telephone></s:contact>"
				+ "<s:geographicCoordinates><s:latitude> 51.4936 </s:latitude><s:longitude>-0.1345</s:longitude></s:geographicCoordinates>"
				+ "<s:Distance>" + distance + "</s:Distance><s:type code=\"gppractices\">GP practices</s:type>"
				+ "</s:organisationSummary></content></entry>\n";
	}

	@Test
	public void readsEntriesAndPages() throws Exception {
		// Only this first page carries a rel="next" link.
		ServicesFeed first = new XmlPlacesParser().parse(HEAD.replace("PAGE", "1")
				+ "<link rel=\"next\" href=\"http://x/postcode/SW1A%201AA?apikey=K&amp;page=2\" type=\"application/xml\"/>\n"
				+ entry("A81001", "Victoria Medical Centre", "<s:addressLine>3 Vincent Square</s:addressLine><s:addressLine>London</s:addressLine>", "0.85")
				+ entry("A81002", "Pimlico Health Practice", "<s:addressLine>47 Lupus Street</s:addressLine>", "1.52")
				+ "</feed>\n");
		assertEquals("GP practices near SW1A 1AA", first.getTitle());
		// The "lat,lng" text of s:searchCoords is expected to split into a LatLng of the two
		// numbers.
		assertEquals(new LatLng(51.501009, -0.141588), first.getSearchCoords());
		assertNotNull(first.getLink());
		// The alternative link is expected here where a next link exists, and null on the last
		// page below, so it tracks the rel="next" link.
		assertNotNull(first.getAlternativeLink());
		assertEquals(2, first.getEntries().size());
		ServicesEntry victoria = first.getEntries().get(0);
		assertEquals("Victoria Medical Centre", victoria.getTitle());
		assertEquals("http://x/A81001", victoria.getId());
		assertNotNull(victoria.getLink());
		ServicesEntry.ServicesContent content = victoria.getContent();
		assertEquals("Victoria Medical Centre", content.getName());
		assertEquals("A81001", content.getOdsCode());
		// The two s:addressLine elements are expected to be joined with a newline.
		assertEquals("3 Vincent Square\nLondon", content.getAddressLine());
		assertEquals("SW1P 2NT", content.getPostcode());
		assertEquals("020 7946 0201", content.getTelephone());
		// " 51.4936 " with spaces reads as 51.4936f; a delta of 0 demands the exact float value.
		assertEquals(51.4936f, content.getLatitude(), 0);
		assertEquals(-0.1345f, content.getLongitude(), 0);
		assertEquals(0.85f, content.getDistance(), 0);
		assertEquals("47 Lupus Street", first.getEntries().get(1).getContent().getAddressLine());
		assertEquals(1.52f, first.getEntries().get(1).getContent().getDistance(), 0);

		// The second page has no next link and a single entry.
		ServicesFeed last = new XmlPlacesParser().parse(HEAD.replace("PAGE", "2")
				+ entry("A81005", "Marylebone Health Centre", "<s:addressLine>17 Marylebone Road</s:addressLine>", "2.61") + "</feed>\n");
		assertNull(last.getAlternativeLink());
		assertEquals(1, last.getEntries().size());
		assertEquals("Marylebone Health Centre", last.getEntries().get(0).getTitle());
	}

	/** An entry's link written with a closing tag and text in between is read as a link. */
	@Test
	public void linkWithAClosingTag() throws Exception {
		// In the entry only the link ends in "\"application/xml\"/>", the content element's type
		// is not followed by "/>", so the replace turns just that link into an open tag, a newline
		// and "</link>".
		ServicesFeed feed = new XmlPlacesParser().parse(HEAD.replace("PAGE", "1") + entry("A81001", "Victoria Medical Centre",
				"<s:addressLine>3 Vincent Square</s:addressLine>", "0.85").replace("\"application/xml\"/>", "\"application/xml\">\n</link>") + "</feed>\n");
		assertNotNull(feed.getEntries().get(0).getLink());
		// The distance, read after that link, is still expected to be 0.85, so parsing stays in
		// step past the open link element.
		assertEquals(0.85f, feed.getEntries().get(0).getContent().getDistance(), 0);
	}
}
