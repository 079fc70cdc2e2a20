/*
 * Escapes each parenthesis into a three-character marker and turns those markers back into
 * parentheses, leaving every other character unchanged.
 */
package it.zenviro.util;

public class StringReplacer
	{
	static private String LEFT_PARENTHESIS_ESCAPE = "*{*";
	static private String RIGHT_PARENTHESIS_ESCAPE = "*}*";	
	
	static public String getEscapedString(String s)
		{
		if (s== null) return s;
		String ris = "";
		// A null input is returned at once; otherwise "a(b)" becomes "a*{*b*}*".
		for (char c: s.toCharArray())
			{
			switch (c)
				{
				case '(':
					ris+=LEFT_PARENTHESIS_ESCAPE; 
					break;
				case ')':
					ris+=RIGHT_PARENTHESIS_ESCAPE;
					break;
				default:
					ris+=c;
				}
			}
		return ris;
		}
	
	static public String getUnescapedString(String s)
		{
		// Plain substring replacement, so "a*{*b*}*" becomes "a(b)".
		return s.replace(LEFT_PARENTHESIS_ESCAPE,"(").replace(RIGHT_PARENTHESIS_ESCAPE,")");
		}	
	
	}
