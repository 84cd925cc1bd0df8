/*
 * A SAX handler that builds a list of maps. Each keyword element appends a new empty map, and the
 * trimmed text of word and color elements is stored in the most recently added map under "word"
 * and "color". Keyword elements must therefore open before the word and color elements that belong
 * to them.
 */
package com.pridelin.wallpaper.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WordXmlHandler extends DefaultHandler{
	private ArrayList<HashMap<String,String>> words;
	private StringBuffer buffer;
	
	public WordXmlHandler(ArrayList<HashMap<String,String>> words){
		this.words = words;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text collects until the next end tag of any element, which clears the buffer. A word
		// therefore holds only the text since the previous end tag.
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(qName.equalsIgnoreCase("word")){
			String word = buffer.toString().trim();
			// Requires an earlier keyword element; with words still empty, get(-1) throws
			// IndexOutOfBoundsException.
			words.get(words.size()-1).put("word", word);
		}
		if(qName.equalsIgnoreCase("color")){
			String color = buffer.toString().trim();
			words.get(words.size()-1).put("color", color);
		}
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh buffer for each document lets the same handler be used for another parse.
		buffer = new StringBuffer();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		super.startElement(uri, localName, qName, attrs);
		
		if(qName.equalsIgnoreCase("keyword")){
			HashMap<String,String> word = new HashMap<String,String>();
			words.add(word);
		}
	}
}
