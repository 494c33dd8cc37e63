package com.zennobex.pcm;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One element of a parsed XML text: its name, its attributes in document order and its child
 * elements. Text between the tags is not kept.
 */
public class XMLElement {

	private String sName = null;
	/**
	 * LinkedHashMap keeps the attributes in document order for enumerateAttributeNames.
	 */
	private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private final Vector<XMLElement> vChildren = new Vector<XMLElement>();

	/**
	 * Parses the text with Android's own pull parser and returns the root element. Malformed text
	 * throws.
	 */
	public static XMLElement parseString( String sText ) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput( new StringReader( sText ) );
		Vector<XMLElement> vOpen = new Vector<XMLElement>();
		XMLElement oRoot = null;
		// Text and other events fall to neither branch below and are dropped.
		int iType = parser.next();
		while ( iType != XmlPullParser.END_DOCUMENT ) {
			if ( iType == XmlPullParser.START_TAG ) {
				XMLElement oElement = new XMLElement();
				oElement.sName = parser.getName();
				for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
					oElement.mAttributes.put( parser.getAttributeName( i ), parser.getAttributeValue( i ) );
				}
				// The first start tag becomes the root; every later one is a child of the
				// innermost open element.
				if ( vOpen.isEmpty() ) {
					oRoot = oElement;
				} else {
					vOpen.lastElement().vChildren.add( oElement );
				}
				// vOpen is a stack of the open elements, innermost last.
				vOpen.add( oElement );
			} else if ( iType == XmlPullParser.END_TAG ) {
				// The parser makes sure tags match, so the last entry is the element being closed.
				vOpen.remove( vOpen.size() - 1 );
			}
			iType = parser.next();
		}
		// Null only when no start tag came.
		return oRoot;
	}

	/**
	 * Returns the first element with that name, this one or a descendant, in document order, or
	 * null.
	 */
	public XMLElement findNode( String sNodeName ) {
		// Depth-first and pre-order: an element is tested before its children, and an earlier
		// sibling's subtree before a later sibling.
		if ( sName.equals( sNodeName ) ) {
			return this;
		}
		for ( XMLElement oChild : vChildren ) {
			XMLElement oFound = oChild.findNode( sNodeName );
			if ( oFound != null ) {
				return oFound;
			}
		}
		return null;
	}

	public String getName() {
		return sName;
	}

	public String getStringAttribute( String sKey ) {
		// Null when the element has no such attribute.
		return mAttributes.get( sKey );
	}

	public Enumeration<String> enumerateAttributeNames() {
		return Collections.enumeration( mAttributes.keySet() );
	}

	public Enumeration<XMLElement> enumerateChildren() {
		return vChildren.elements();
	}
}
