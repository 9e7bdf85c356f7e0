/*
 * Wraps a servlet response so that text written through getWriter is held in memory and returned
 * by toString, instead of going to the wrapped response.
 */
package com.dranotix.officescanplugin.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StringResponseWrapper extends HttpServletResponseWrapper {

	private CharArrayWriter output = new CharArrayWriter();

	@Override
	public String toString() {
		return output.toString();
	}

	public StringResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Each call returns a new PrintWriter over the same shared buffer.
	 */
	public PrintWriter getWriter() {
		return new PrintWriter(output);
	}
}
