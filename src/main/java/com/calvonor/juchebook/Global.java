/*
 * Static helpers: MAKEWORD packs the low bytes of two chars into one char, and atoi parses decimal
 * digits from a char array.
 */
package com.calvonor.juchebook;

public class Global {
	public static char MAKEWORD(char low, char high){
		char retval = (char)(low & 0x00FF);
		retval |= (char)((high & 0x00FF) << 8);
		return retval;
	}
	public static int atoi(char[] sz){
		int num = new String(sz).trim().length();
		int ret = 0;
		for(int i = 0; i < num; i++){
			ret = ret * 10 + (sz[i] - '0');
		}
		return ret;
	}
}
