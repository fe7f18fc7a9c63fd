/*
 * Turns an XML feed string into a ServicesFeed with its author, links, search coordinates and a
 * list of ServicesEntry items, using a pull parser whose events parse hands to OnStart, OnText and
 * OnEnd. Start tags set inWhat, a marker for which field the next text belongs to, or create the
 * feed, entry, author or content objects. Text events write into the current entry while inEntry
 * is set and into the feed or its author otherwise. End tags commit the entry or author and reset
 * the marker. All of this state lives in fields, so calls on one instance must not overlap.
 */
package com.jalleno.lib.android.utils;

import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.android.models.general.ServicesAuthor;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.models.general.ServicesLink;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPlacesParser {
	
	private static String FEED = "feed";
	private static String ENTRY = "entry";
	private static String TITLE = "title";
	private static String ID = "id";
	private static String LOGO = "logo";
	private static String AUTHOR = "author";
	private static String NAME = "name";
	private static String URI = "uri";
	private static String EMAIL = "email";
	private static String CONTENT = "content";
	private static String ADDRESS_LINE = "addressline";
	private static String POSTCODE = "postcode";
	private static String LATITUDE = "latitude";
	private static String LONGITUDE = "longitude";
	private static String TELEPHONE = "telephone";
	private static String ODSCODE = "odscode";
	private static String DISTANCE = "distance";
	private static String LINK = "link";
	private static String SEARCHCOORDS = "searchcoords";
	private static String TYPE = "type";
	
	/**
	 * Marks which element's text the parser is inside; unknown makes OnText ignore the text, which
	 * is how whitespace between tags is dropped.
	 */
	private static enum Noods {
		
		inTitle,
		inId,
		inLogo,
		inName,
		inUri,
		inEmail,
		inType,
		inDistance,
		unknown,
		inAddressLine,
		inPostcode,
		inLatitiude,
		inLongitude,
		inSearchCoords,
		inTelephone,
		inOdsCode
			
	}
	
	private XmlPullParser xpp;
	private boolean inEntry;
	private ServicesFeed feed;
	private ServicesEntry lastEntry;
	private ServicesAuthor author;
	private Noods inWhat;
	
	public XmlPlacesParser() { }
	
	/**
	 * Reads events until END_DOCUMENT and returns the feed built along the way; malformed XML
	 * surfaces as XmlPullParserException from next, and bad numbers as NumberFormatException from
	 * OnText.
	 */
	public ServicesFeed parse(String input) throws XmlPullParserException, IOException {
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name without its prefix, so a
		// prefixed entry tag still compares as entry.
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
		
		String inStr = removeBOM( input );
		xpp.setInput(new StringReader( inStr ));
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			if (eventType == XmlPullParser.START_DOCUMENT) {
				
				// The feed is created at document start so links and text met before a feed
				// element still have a target; the feed start tag later replaces it with a new
				// one.
				feed = new ServicesFeed();
				
			} else if(eventType == XmlPullParser.END_DOCUMENT) {
				
				return feed;
				
			} else if(eventType == XmlPullParser.START_TAG) {
				
				OnStart( xpp.getName() );
				
			} else if(eventType == XmlPullParser.END_TAG) {
				
				OnEnd( xpp.getName() );
				
			} else if(eventType == XmlPullParser.TEXT) {
				
				OnText( xpp.getText() );
				
			}
			
			eventType = xpp.next();
			
		}
		
		return feed;
		
	}
	
	private String removeBOM(String xml) {
		
		// Strips every character from U+FEFF to U+FFFF anywhere in the string, not only at the
		// start, so a leading byte order mark never reaches the parser ahead of the root element.
		return xml.replaceAll("[\uFEFF-\uFFFF]", "");
		
	}
	
	/**
	 * Process start elements - this will need to handle each different XML
	 * source types to convert things into POJOs
	 * 
	 * @param name
	 */
	private void OnStart(String name) {
		
		// Tags are matched by lowercased prefix in the order below, and the first test that fits
		// wins: Entry and ENTRY both match entry, and a tag such as identifier falls into the id
		// branch.
		String Name = name.toLowerCase( RxConstants.LOCALE );
		
		if (Name.startsWith(FEED)) {
			
			feed = new ServicesFeed();
			
		} else if (Name.startsWith(ENTRY)) {
			
			inEntry = true;
			lastEntry = new ServicesEntry();
			
		} else if (Name.startsWith(TITLE)) {
			
			inWhat = Noods.inTitle;
			
		} else if (Name.startsWith(ID)) {
			
			inWhat = Noods.inId;
			
		} else if (Name.startsWith(LOGO)) {
			
			inWhat = Noods.inLogo;
			
		} else if (Name.startsWith(NAME)) {
			
			inWhat = Noods.inName;
			
		} else if (Name.startsWith(URI)) {
			
			inWhat = Noods.inUri;
			
		} else if (Name.startsWith(EMAIL)) {
			
			inWhat = Noods.inEmail;
			
		} else if (Name.startsWith(AUTHOR)) {
			
			// An author element only allocates the object; its name, uri and email children are
			// filled in by OnText and handed to the feed at the author end tag.
			author = new ServicesAuthor();
			
		} else if (Name.startsWith(CONTENT)) {
			
			// A content element must open before the type, name and other detail children of an
			// entry, because those branches call getContent on lastEntry.
			lastEntry.setContent( lastEntry.new ServicesContent() );
			
		} else if (Name.startsWith(ADDRESS_LINE)) {
			
			inWhat = Noods.inAddressLine;
			
		} else if (Name.startsWith(POSTCODE)) {
			
			inWhat = Noods.inPostcode;
			
		} else if (Name.startsWith(LATITUDE)) {
			
			inWhat = Noods.inLatitiude;
			
		} else if (Name.startsWith(LONGITUDE)) {
			
			inWhat = Noods.inLongitude;
			
		} else if (Name.startsWith(TELEPHONE)) {
			
			inWhat = Noods.inTelephone;
			
		} else if (Name.startsWith(SEARCHCOORDS)) {
			
			inWhat = Noods.inSearchCoords;
			
		} else if (Name.startsWith(ODSCODE)) {
			
			inWhat = Noods.inOdsCode;
			
		} else if (Name.startsWith(TYPE)) {
			
			inWhat = Noods.inType;
			// The first attribute of a type element becomes the type code, while its text, through
			// OnText, becomes the type text.
			lastEntry.getContent().getType().setCode( xpp.getAttributeValue(0) );
			
		} else if (Name.startsWith(DISTANCE)) {
			
			inWhat = Noods.inDistance;
			
		} else if (Name.startsWith(LINK)) {
			
			inWhat = Noods.unknown;
			// Attributes are read by position: rel is the first, href the second to last and type
			// the last, so rel, href, type gives c = 3 and indices 0, 1, 2; a link needs at least
			// two attributes.
			int c = xpp.getAttributeCount();
			createLink( xpp.getAttributeValue(0), xpp.getAttributeValue(c-2), xpp.getAttributeValue(c-1) );
			
		} else {
			
			inWhat = Noods.unknown;
			
		}
		
	}
	
	/**
	 * A rel beginning with self sets the main link and any other rel the alternative one, on the
	 * current entry inside an entry and on the feed outside; a second link of the same kind
	 * replaces the first.
	 */
	private void createLink(String rel, String href, String type) {
		
		if (inEntry) {
			
			if (rel.startsWith("self")) {
				
				lastEntry.setLink( new ServicesLink(href, type) );
				
			} else {
				
				lastEntry.setAlternativeLink( new ServicesLink(href, type) );
				
			}
			
		} else {
			
			if (rel.startsWith("self")) {
				
				feed.setLink( new ServicesLink(href, type) );
				
			} else {
				
				feed.setAlternativeLink( new ServicesLink(href, type) );
				
			}
			
		}
		
	}
	
	private void OnEnd(String name) {
		
		String Name = name.toLowerCase( RxConstants.LOCALE );
		
		if(Name.startsWith(FEED)) {
			return;
		} else if(Name.startsWith(ENTRY)) {
			
			// Closing an entry appends it to the feed and starts a blank entry, and clearing
			// inEntry sends any later text to the feed fields instead.
			inEntry = false;
			
			if (lastEntry != null) {
				feed.add( lastEntry );
			}
			
			lastEntry = new ServicesEntry();
			
		} else if (Name.startsWith(AUTHOR)) {
			
			if (feed != null) {
				feed.setAuthor(author);
			}
			
			// A new author is created after each author end tag, so later name, uri or email text
			// cannot change the object already given to the feed.
			author = new ServicesAuthor();
			
		} else {
			
			// Any other closing tag clears the marker, so whitespace or text after it is not
			// written into the field just closed.
			inWhat = Noods.unknown;	
			
		}
		
	}
	
	private void OnText(String text) {
		
		if (inEntry) {
			
			// Entry
			if (lastEntry != null) {
				
				switch ( inWhat ) {
				
					case inTitle:
						lastEntry.setTitle( text );
						break;
					case inId:
						lastEntry.setId( text );
						break;
					case inName:
						lastEntry.getContent().setName( text );
						break;
					case inType:
						lastEntry.getContent().getType().setText( text );
						break;
					case inDistance:
						// Distance, latitude and longitude go through Float.parseFloat, which
						// throws NumberFormatException on text that is not a number and so ends
						// the whole parse.
						lastEntry.getContent().setDistance( Float.parseFloat( text ) );
						break;
					case inAddressLine:
						// Repeated addressline elements are joined with newlines, so A followed by
						// B gives A\nB.
						String al = lastEntry.getContent().getAddressLine();
						if ( al == null || al.length() == 0 ) {
							lastEntry.getContent().setAddressLine( text );
						} else {
							lastEntry.getContent().setAddressLine( al + "\n" + text );
						}
						break;
					case inPostcode:
						lastEntry.getContent().setPostcode( text );
						break;
					case inLatitiude:
						lastEntry.getContent().setLatitude( Float.parseFloat( text ) );
						break;
					case inLongitude:
						lastEntry.getContent().setLongitude( Float.parseFloat( text ) );
						break;
					case inTelephone:
						lastEntry.getContent().setTelephone( text );
						break;
					case inOdsCode:
						lastEntry.getContent().setOdsCode( text );
						break;
					default:
						break;
					
				}				
				
			}

		} else {
			
			// Feed
			if (feed != null) {
				
				switch( inWhat ) {
				
					case inTitle:
						feed.setTitle( text );
						break;
					case inId:
						feed.setId( text );
						break;
					case inLogo:
						feed.setLogo( text );
						break;
					// Name, uri and email outside an entry go to the feed author, and only once an
					// author element has created one.
					case inName:
						if (author != null) {
							author.setName( text );
						}
						break;
					case inUri:
						if (author != null) {
							author.setUri( text );
						}
						break;
					case inEmail:
						if (author != null) {
							author.setEmail( text );
						}
						break;
					case inSearchCoords:
						// The text is split on commas and the first two parts become latitude and
						// longitude, so 51.5,-0.12 gives LatLng(51.5, -0.12); fewer than two
						// parts, or parts that are not numbers, throw.
						String[] coords = text.split(",");
						feed.setSearchCoords(new LatLng( Double.parseDouble(coords[0]), Double.parseDouble(coords[1]) ));
						break;
					default:
						break;
				
				}
				
			}
			
		}
		
	}
	
}
