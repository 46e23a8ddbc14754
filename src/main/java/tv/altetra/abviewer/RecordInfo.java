/*
 * Holds one recording's name, start time, keep value and flag, built either from a hex string or
 * from separate values.
 */
package tv.altetra.abviewer;

public class RecordInfo {
	public String name;
	long starttime;
	int keep;
	int flag;

	public RecordInfo(String name, String info_str) {
		this.name = name;
		// the first four bytes hold the start time, least significant byte first
		String temp4 = info_str.substring(0, 2);
		String temp3 = info_str.substring(2, 4);
		String temp2 = info_str.substring(4, 6);
		String temp1 = info_str.substring(6, 8);

		String temp = "";
		temp = temp + temp1;
		temp = temp + temp2;
		temp = temp + temp3;
		temp = temp + temp4;
		// Example: a prefix "78563412" reorders to "12345678" and is parsed in base 16. The string
		// needs at least 12 hex characters.
		starttime = Long.parseLong(temp, 16);
		String strkeep = info_str.substring(8, 10);
		keep = Integer.parseInt(strkeep, 16);
		String strflag = info_str.substring(10, 12);
		flag = Integer.parseInt(strflag, 16);
	}

	public RecordInfo(String name, long starttime, int keep, int flag) {
		this.name = name;
		this.starttime = starttime;
		// A keep of zero or less becomes 1 here, but the string constructor stores whatever it
		// parses.
		if (keep <= 0)
			this.keep = 1;
		else
			this.keep = keep;
		this.flag = flag;
	}
}
