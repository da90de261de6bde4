/*
 * Static string helpers: a single-character split that keeps empty fields, joins that skip null
 * elements, and literal, non-regex replacement of every occurrence.
 */
package com.seltezo.util;

import java.util.List;

/**
 * String utilities.
 * 
 */

public class StringUtil {

	/** 
	 * Split on any single character into an array of strings.
	 */

	public static String[] split (String str, char splitChar)
	{
		// One field more than the number of separators, so "a,,b," gives "a", "", "b", "" and an
		// empty string gives one empty field.
		int length = 1;
		for( int i=0,max=str.length();i<max;i++ ) {
			if( str.charAt(i)==splitChar) {
				length++;
			}
		}

		String[] result = new String[length];
		int ri = 0;
		int last = 0;
		for( int i=0,max=str.length();i<max;i++ ) {
			if( str.charAt(i)==splitChar) {
				result[ri++]=str.substring(last,i);
				last=i+1;
			}
		}
		result[ri]=str.substring(last);
		return result;
	}

	/**
	 * Join the non-null elements with the separator.
	 */

	public static String join (String joinChar, Object[] objs) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object o : objs) {
			if (o == null) continue;
			// The counter only advances for non-null elements, so no separator leads or doubles
			// up: [null, "a", null, "b"] joined with "," gives "a,b".
			if( i++ > 0 ) {
				sb.append(joinChar);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * Join the non-null elements with the separator.
	 */

	public static String join (String joinChar, List<?> objs) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object o : objs) {
			if (o == null) continue;
			if( i++ > 0 ) {
				sb.append(joinChar);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * Join two values, skipping the separator if either is null or empty.
	 */

	public static String join2 (String joinChar, Object a, Object b) {
		// If a is null or empty the result is just b, so join2("/", "", "x") gives "x" and
		// join2("/", null, null) gives "".
		if (a == null || a.equals("")) {
			if (b == null) return "";
			return b.toString();
		}
		if (b == null || b.equals("")) {
			return a.toString();
		}
		return a + joinChar + b;
	}

	/**
	 * Varargs land in an Object[], so this delegates to the array join.
	 */
	public static String joinN (String joinChar, Object ... objs) {
		return join(joinChar, objs);
	}

	public static String fastReplaceAll(String input, String src, char dst)
	{
		int srcLength = src.length();
		// With no match the input instance itself is returned, without copying.
		int pos = input.indexOf(src);

		if (pos == -1)
		{
			return input;
		}

		StringBuilder buff = new StringBuilder();
		buff.append(input, 0, pos);
		buff.append(dst);
		int last = pos + srcLength;

		// Searching resumes after the previous match, so matches never overlap: replacing "aa" in
		// "aaa" with '-' gives "-a".
		while( (pos = input.indexOf(src, last)) != -1 )
		{
			buff.append(input, last, pos);
			buff.append(dst);
			last = pos + srcLength;
		}

		buff.append(input, last, input.length());

		return buff.toString();
	}

	public static String fastReplaceAll(String input, String src, String dst)
	{
		int srcLength = src.length();
		int pos = input.indexOf(src);

		if (pos == -1)
		{
			return input;
		}

		StringBuilder buff = new StringBuilder();
		buff.append(input, 0, pos);
		buff.append(dst);
		int last = pos + srcLength;

		while( (pos = input.indexOf(src, last)) != -1 )
		{
			buff.append(input, last, pos);
			buff.append(dst);
			last = pos + srcLength;
		}

		buff.append(input, last, input.length());

		return buff.toString();
	}

	/**
	 * Same scan as the String overloads, with a one-character source.
	 */
	public static String fastReplaceAll(String input, char src, String dst)
	{
		int srcLength = 1;
		int pos = input.indexOf(src);

		if (pos == -1)
		{
			return input;
		}

		StringBuilder buff = new StringBuilder();
		buff.append(input, 0, pos);
		buff.append(dst);
		int last = pos + srcLength;

		while( (pos = input.indexOf(src, last)) != -1 )
		{
			buff.append(input, last, pos);
			buff.append(dst);
			last = pos + srcLength;
		}

		buff.append(input, last, input.length());

		return buff.toString();
	}

}
