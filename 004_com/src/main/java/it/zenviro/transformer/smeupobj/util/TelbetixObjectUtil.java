/*
 * Decides searchability: an object is rejected when its trimmed type, or its trimmed type joined
 * with its trimmed parameter, matches a fixed code ignoring case, or when it is text.
 */
package it.zenviro.transformer.smeupobj.util;

import it.zenviro.transformer.smeupobj.TelbetixObject;

public class TelbetixObjectUtil
	{
	public static boolean isSearchable(TelbetixObject so)
		{
		String tp = so.getTipo().trim();
		String pa = so.getParametro().trim();
		String tppa = tp + pa;
		// For example, type " j1 " and parameter "str " give "j1str", which matches J1STR, so the
		// method returns false.
		return !(tp.equalsIgnoreCase("A8") ||
			tp.equalsIgnoreCase("J6") ||
			(tppa.equalsIgnoreCase("J1STR") ||
				(so.isText() ||
					(tppa.equalsIgnoreCase("J1PATHDIR") ||
						(tppa.equalsIgnoreCase("J4IMG") ||
							tppa.equalsIgnoreCase("J4BRC") || 
							tppa.equalsIgnoreCase("J1FONT") ||
							tppa.equalsIgnoreCase("J1FUN") || 
							tppa.equalsIgnoreCase("J1SQL") ||
							tppa.equalsIgnoreCase("J1URL") || 
							tppa.equalsIgnoreCase("J1B64")
							)
					)
				)
			)
			);
		}
	}
