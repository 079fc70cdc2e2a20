package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400Text;
import com.telbetix.telbetix.connector.fun.FUN;

/**
 * Turns one chunk of a FUN into a data queue entry in the host's CCSID: a 73-character header (the
 * message kind in columns 0-9, the part marker in columns 63-72: FINE on the last chunk, CONTINUA
 * while more follow) and then the FUN text.
 */
public class InputCalculator {

	private static final int HEADER_LENGTH = 73;
	private int ccsid;

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public byte[] toByte(FUN fun, boolean more) {
		String header = String.format("%-63s%-10s", fun.getMessaggio() == null ? "" : fun.getMessaggio(),
				more ? "CONTINUA" : "FINE");
		// Example, kind FUN on the last chunk: FUN and 60 spaces, FINE and 6 spaces, then the FUN
		// text.
		String entry = header.substring(0, HEADER_LENGTH) + fun;
		// The field length is the character count of the whole entry.
		return new AS400Text(entry.length(), ccsid).toBytes(entry);
	}
}
