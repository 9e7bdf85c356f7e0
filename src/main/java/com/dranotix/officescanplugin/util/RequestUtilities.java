/*
 * Reads servlet request parameters as typed values, with a command/arguments convention and
 * general getters for named parameters. The argument getters read the parameter named arguments
 * and mostly parse it with no null check. The keyed getters map a missing or empty value to 0,
 * null, false or an empty string before parsing.
 */
package com.dranotix.officescanplugin.util;

import javax.servlet.http.HttpServletRequest;

public class RequestUtilities {
	
	public static boolean isPostback(HttpServletRequest request) {
		// Letter case is ignored, so POST and post both count.
		if ("post".equals(request.getMethod().toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getCommand(HttpServletRequest request) {
		return request.getParameter("command");
	}
	
	/**
	 * False when no command parameter is sent; otherwise letter case is ignored, and command must
	 * not be null.
	 */
	public static boolean isCommand(HttpServletRequest request, String command) {
		String currentCommand = getCommand(request);
		if (currentCommand == null) {
			return false;
		}
		if (currentCommand.toLowerCase().equals(command.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getArguments(HttpServletRequest request) {
		return request.getParameter("arguments");
	}
	
	public static String getArgumentsAsString(HttpServletRequest request) {
		return request.getParameter("arguments");
	}

	/**
	 * Integer.parseInt throws NumberFormatException when arguments is absent or not a whole
	 * number.
	 */
	public static int getArgumentsAsInt(HttpServletRequest request) {
		return Integer.parseInt(request.getParameter("arguments"));		
	}
	
	public static Integer getArgumentsAsInteger(HttpServletRequest request) {
		return Integer.parseInt(request.getParameter("arguments"));		
	}
	
	// Arguments can be arrays of integers separated by commas
	public static Integer[] getArgumentsAsIntegers(HttpServletRequest request) {

		// Absent or empty arguments give an empty array. Parts are not trimmed, so "3,5,8" gives
		// [3, 5, 8] while "3, 5" throws; split drops a trailing empty part, so "1,2," gives [1,
		// 2].
		if (request.getParameter("arguments") == null) {
			return new Integer[0];
		}
		if (request.getParameter("arguments").length() == 0) {
			return new Integer[0];
		}
		if (request.getParameter("arguments").indexOf(",") == -1) {
			// Only a single integer was passed in.
			Integer[] returnIntArray = new Integer[1];
			returnIntArray[0] = Integer.parseInt(request.getParameter("arguments"));		
			return returnIntArray;
		}
		String[] incomingStringArray = request.getParameter("arguments").split(",");
		Integer[] returnIntArray = new Integer[incomingStringArray.length];
		for (int i = 0; i < incomingStringArray.length; i++) {
			returnIntArray[i] = Integer.parseInt(incomingStringArray[i]);
		}

		return returnIntArray;
	}
	
	public static boolean getArgumentsAsBoolean(HttpServletRequest request) {
		// Requires arguments to be present; only "true" in any letter case gives true.
		if ("true".equals(request.getParameter("arguments").toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}
	
	// Parameters are distinct from command/arguments.
	public static boolean isParameterNull(HttpServletRequest request, String key) {
		if (request.getParameter(key) == null) {
			return true;
		} else {
			return false;
		}
	}

	public static String getParameterAsString(HttpServletRequest request, String key) {
		String string = request.getParameter(key);
		// A missing parameter becomes an empty string, and leading and trailing whitespace is
		// removed.
		if (string == null) {
			string = "";
		}
		string = string.trim();
		return string;
	}
	
	// Some contexts actually DO include useful spaces.
	public static String getParameterAsStringNoTrim(HttpServletRequest request, String key) {
		String string = request.getParameter(key);
		if (string == null) {
			string = "";
		}
		return string;
	}

	public static int getParameterAsInt(HttpServletRequest request, String key) {
		// Missing or empty gives 0; other text is parsed untrimmed, so " 7" throws
		// NumberFormatException.
		if (request.getParameter(key) == null) {
			return 0;
		}
		if (request.getParameter(key).length() == 0) {
			return 0;
		}
		return Integer.parseInt(request.getParameter(key));		
	}
	
	public static Integer getParameterAsInteger(HttpServletRequest request, String key) {
		// Same as getParameterAsInt, but null marks a missing or empty value so callers can tell
		// it apart from 0.
		if (request.getParameter(key) == null) {
			return null;
		}
		if (request.getParameter(key).length() == 0) {
			return null;
		}
		return Integer.parseInt(request.getParameter(key));		
	}
	
	public static float getParameterAsFloat(HttpServletRequest request, String key) {
		if (request.getParameter(key) == null) {
			return 0;
		}
		if (request.getParameter(key).length() == 0) {
			return 0;
		}
		return Float.parseFloat(request.getParameter(key));
	}

	public static boolean getParameterAsBoolean(HttpServletRequest request, String key) {
		// Missing, or any text other than "true" in some letter case, gives false.
		if (request.getParameter(key) != null) {
			if ("true".equals(request.getParameter(key).toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public static byte getParameterAsByte(HttpServletRequest request, String key) {
		if (request.getParameter(key) == null) {
			return 0;
		}
		if (request.getParameter(key).length() == 0) {
			return 0;
		}
		// Parsed as an int and then narrowed, so values outside the byte range wrap: 300 becomes
		// 44 and 200 becomes -56.
		return (byte) Integer.parseInt(request.getParameter(key));		
	}
	
	public static short getParameterAsShort(HttpServletRequest request, String key) {
		if (request.getParameter(key) == null) {
			return 0;
		}
		if (request.getParameter(key).length() == 0) {
			return 0;
		}
		// Unlike the byte getter, values outside the short range throw NumberFormatException.
		return Short.parseShort(request.getParameter(key));		
	}
	
	public static long getParameterAsLong(HttpServletRequest request, String key) {
		if (request.getParameter(key) == null) {
			return 0;
		}
		if (request.getParameter(key).length() == 0) {
			return 0;
		}
		return Long.parseLong(request.getParameter(key));		
	}	
}
