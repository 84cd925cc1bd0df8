package com.pridelin.wallpaper.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteXmlParser {
	private String url;
	private DefaultHandler handler;
	private InputStream openStream() throws IOException {
		URL requestUrl = new URL(url);
		URLConnection conn = requestUrl.openConnection();
		// Connect and read each time out after 5 seconds; a timeout surfaces as an IOException
		// from parse.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn.getInputStream();
	}
	
	public RemoteXmlParser(String url, DefaultHandler handler){
		this.url = url;
		this.handler = handler;
	}
	
	/**
	 * Fetches the URL and streams it through the handler; any network or parse error propagates to
	 * the caller.
	 */
	public void parse() throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();  
		// Features are set on the factory before newSAXParser so the created parser has them.
		try {
			// keep external entities in the remote document from being resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		SAXParser parser = spf.newSAXParser();
		InputStream in = openStream();
		try {
			parser.parse(in, this.handler);
		} finally {
			in.close();
		}
	}
}
