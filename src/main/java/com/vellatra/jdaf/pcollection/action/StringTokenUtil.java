/*
 * Splits a string into a fixed number of token slots and joins them back with the delimiter. Any
 * character of the delimiter string separates tokens, and a space is used if none is given. Tokens
 * beyond size are dropped and missing ones are padded as null, which toString writes as "null".
 */
package com.vellatra.jdaf.pcollection.action;

import java.util.StringTokenizer;
import java.util.Vector;

public class StringTokenUtil {
	String delim;
	StringTokenizer st;
	Vector v = new Vector();
	int no;

	public StringTokenUtil(String newString, String delimiter, int size) {
		if (delimiter != null)
			delim = delimiter;
		else
			delim = " ";

		st = new StringTokenizer(newString, delim);
		no = size;
		int i = 0;
		while (st.hasMoreTokens() && i < size) {
			v.add(st.nextToken());
			i++;
		}
		v.setSize(no);
	}

	public String toString() {
		String s = new String();
		for (int i = 0; i < v.size(); i++) {
			if (i > 0) {
				s = s.concat(delim);
				System.out.println(s);
			}
			s += v.get(i);
		}
		return s;
	}

	public void setToken(String stringElement, int index) {
		// only set if the element contains no delimiter
		if (stringElement.indexOf(delim) < 0 && index < no)
			v.setElementAt(stringElement, index);
	}

	public String getToken(int index) {
		return v.elementAt(index).toString();
	}

	public static void main(String[] args) {
		StringTokenUtil t = new StringTokenUtil("test     kmig for;s\u00f8ren da; jeg, df,dfs "," ",12);
		System.out.println(t.toString());
		t.setToken("nytelement",10);
		System.out.println(t.toString());
	}
}
