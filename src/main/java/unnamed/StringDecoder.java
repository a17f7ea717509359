package unnamed;

public class StringDecoder {

	/**
	 * The same decoder as {@link #decodeReversed(String)}.
	 */
	public static String decode(String string) {
		return decodeReversed(string);
	}

	/**
	 * Decodes the string from its last character to its first, with a rolling
	 * 6-bit key that starts at 37.
	 */
	public static String decodeReversed(String string) {
		// The output has the input's length. Each char is XORed with the current key.
		char[] decodingArray = new char[string.length()];
		char c;
		char c1 = (char) (4 << 3 ^ 5);
		int i = decodingArray.length - 1;
		while (i >= 0) {
			c = string.charAt(i);
			c ^= c1;
			// After each char the key becomes i XOR the old key, masked to 6 bits, so it stays
			// within 0..63. Both halves of the loop do the same steps.
			c1 = (char) (i ^ c1);
			c1 &= 63;
			decodingArray[i]=c;
			--i;
			
			if (i < 0) break;
			
			c = string.charAt(i);
			c ^= c1;
			c1 = (char) (i ^ c1);
			c1 &= 63;
			
			decodingArray[i] = c;
			--i;
		}
		return new String(decodingArray);
	}
	
	
	/**
	 * Decodes the string with a key made of the calling class name and method
	 * name, walked backwards and repeated as needed.
	 */
	public static String decodeWithCallerKey(String string)
	{
		String callerClassString;

		// Stack index 1 is the method that called this one, so the key depends on that caller's
		// class and method name. Moving the call elsewhere changes the result.
		final int LEVELS_TO_CALLER = 1;
		
		StackTraceElement[] stack = new Exception().getStackTrace();
		StackTraceElement caller = stack[LEVELS_TO_CALLER];
		
		StringBuffer timeString_buff = new StringBuffer();
		
		timeString_buff.append(caller.getClassName());
		timeString_buff.append(caller.getMethodName());

		callerClassString=timeString_buff.toString();
		
		int timeString_len = callerClassString.length();
		int j = string.length() - 1;
		int k = timeString_len - 1;

        char[] rv = new char[string.length()];
        // Same start key, 37, as decodeReversed.
        char key = (char) (4 << 3 ^ 5);
        
        for(;;) {
            if(j < 0) break;
        	
			char c2 = callerClassString.charAt(k);
			char c1 = string.charAt(j);

			c1 ^= key;
            c1 ^= c2;
            key ^= (j ^ c2);
            key &= 63;
            
            rv[j] =c1;
            --j;k--;
            // Walks the caller name backwards alongside the input and wraps to its end when it
            // runs out.
            if(k < 0) k = timeString_len-1;
		}

		return new String(rv);
    }
}
