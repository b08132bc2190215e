/*
 * Static string helpers: joining arrays or a collection into one delimited string, upper- or
 * lower-casing the first character, repeating a string, and hashing text with SHA-1 into lowercase
 * hex. SHA1 hands its digest bytes to convertToHex; the other methods work alone, and no method
 * keeps state between calls.
 */
package com.selrolor.tools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class StringTools {
    private static final String LOG_TAG = "StringTools";

	/**
	 * Appends each element's toString() and adds the delimiter only between elements by testing
	 * the running index against the last position. For example, {1,2,3} with ", " gives "1, 2, 3",
	 * an empty array gives "", and a null element throws NullPointerException.
	 */
	public static String Join(Object[] a, String delimiter) {
	    StringBuilder result = new StringBuilder();
	    int index = 0;
	    for (Object o : a) {
	        result.append(o.toString());
	        if (index < (a.length - 1)) result.append(delimiter);
	        ++index;
	    }
	    return result.toString();
	}

    /**
     * The size is read up front so the same last-index test works while iterating. Because
     * generics are invariant, this overload only accepts a Collection<Object>, so a List<String>
     * has to go through the Object[] overload, for example via toArray().
     */
    public static String Join(Collection<Object> a, String delimiter) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        int count = a.size();
        for (Object o : a) {
            result.append(o.toString());
            if (index < (count - 1)) result.append(delimiter);
            ++index;
        }
        return result.toString();
    }

	public static String Join(long[] a, String delimiter) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		// Each long is boxed to Long so that toString() can be called on it.
		for (Long o : a) {
			result.append(o.toString());
			if (index < (a.length - 1)) result.append(delimiter);
			++index;
		}
		return result.toString();
	}
	
	public static String Join(int[] a, String delimiter) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		for (Integer o : a) {
			result.append(o.toString());
			if (index < (a.length - 1)) result.append(delimiter);
			++index;
		}
		return result.toString();
	}

	public static String Join(double[] a, String delimiter) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		// Doubles are appended directly in Double.toString form, so 2 becomes "2.0".
		for (double o : a) {
			result.append(o);
			if (index < (a.length - 1)) result.append(delimiter);
			++index;
		}
		return result.toString();
	}
	
	/**
	 * Only the first char changes, and only when it is not already upper case; an empty string
	 * throws from charAt(0).
	 */
	public static String capitalize(String in) {
        char firstChar = in.charAt(0);
        if (!Character.isUpperCase(firstChar)) {
            StringBuilder sb = new StringBuilder(in);
            sb.setCharAt(0, Character.toUpperCase(firstChar));
            in = sb.toString();
        }
        return in;
    }


    public static String uncapitalize(String in) {
        char firstChar = in.charAt(0);
        if (!Character.isLowerCase(firstChar)) {
            StringBuilder sb = new StringBuilder(in);
            sb.setCharAt(0, Character.toLowerCase(firstChar));
            in = sb.toString();
        }
        return in;
    }
    
    /**
     * The builder is presized to the final length. An n of 0 yields "", and a negative n gives a
     * negative capacity, which StringBuilder rejects.
     */
    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() * n);
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }
    
    /**
     * Hashes the UTF-8 bytes of text and returns 40 lowercase hex characters. If the algorithm or
     * charset is unavailable, the error is logged and "" is returned, so an empty result marks
     * failure.
     */
    public static String SHA1(String text) {
		try {
	        final MessageDigest md = MessageDigest.getInstance("SHA-1");
	        final byte[] bytes = text.getBytes("UTF-8");
	        md.update(bytes, 0, bytes.length);
	        final byte[] sha1hash = md.digest();
	        return convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "SHA1()", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "SHA1()", e);
		}
		return "";
	}
    
	/**
	 * Writes each byte as two hex digits, high nibble first. The >>> shift works on the
	 * sign-extended int and the 0x0F mask keeps only bits 4 to 7, so byte 0xF0 (-16) gives 15,
	 * which becomes 'f'. The do-while runs exactly twice, the second pass on the low nibble, so
	 * 0x3A becomes "3a".
	 */
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
}
