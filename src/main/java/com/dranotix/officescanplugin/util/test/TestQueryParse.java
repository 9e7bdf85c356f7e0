/*
 * URL-encodes two pairs into one query string, one value with a non-ASCII character and one made
 * of reserved symbols. Hands the bytes to SocketThread.parseBytesAsQuery and checks that each key
 * decodes back to its original value.
 */
package com.dranotix.officescanplugin.util.test;

import com.dranotix.officescanplugin.SocketThread;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class TestQueryParse extends TestCase {

	public void testQueryParse() throws Exception {
		Map<String,String> m = new HashMap<String,String>();
		m.put("n", "v\u1010bla");
		m.put("m", "!@#$%^&*()_+1234567890-=");
		
		String query="";
		for(String s : m.keySet())
		{
			query += URLEncoder.encode(s, "UTF-8");
			query += "=";
			query += URLEncoder.encode(m.get(s), "UTF-8");
			// The query keeps a trailing '&' after the last pair, which the parser must tolerate.
			query += "&";
		}
		// URLEncoder output is ASCII, so the platform default charset gives the same bytes.
		byte[] bytes = query.getBytes();
		Map<String,String> m2 = SocketThread.parseBytesAsQuery(bytes);
		
		for(String s : m.keySet()) {
			if (!m2.containsKey(s)) {
				fail("Key not found");
			}
			if (!m2.get(s).equals(m.get(s))) {
				fail("Value not correct");
			}
		}
	}
}
