package com.valmenex.terminal.buffer;

/**
 * The declaration order matches control codes 0 through 25, so ordinal() equals the character
 * code.
 */
public enum TerminalSpecialChars {
	NUL,
	SOH,
	STX,
	ETX,
	EOT,
	ENQ,
	ACK,
	BEL,
	BS,
	HT,
	LF,
	VT,
	FF,
	CR,
	SO,
	SI,
	DLE,
	XON,
	DC2,
	XOFF,
	DC4,
	NAK,
	SYN,
	ETB,
	CAN,
	EM;
	
	
	private static final TerminalSpecialChars SpecialChars[] = TerminalSpecialChars.values();
		
	/**
	 * Codes from 0 through 25 map to their constant; any other value gives NUL.
	 */
	public static TerminalSpecialChars getSpecialChar(char value) {
		TerminalSpecialChars result = NUL;
	    try {
	    	result = SpecialChars[(int)value];
	    } catch (Exception e) { //in case option at character is not a Letter of the TerminalSpecialChars enum set
	    	return result; //result is always NUL in that case
		}
	    return result;
	}
}
