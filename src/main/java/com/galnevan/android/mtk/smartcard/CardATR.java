package com.galnevan.android.mtk.smartcard;

import java.nio.ByteBuffer;

/** 
 * The CardATR class is used to parse and represent the Answer-To-Reset (ATR)
 *  string according to ISO/IEC 7816-3. It implements error detection, not 
 *  full checking of the ATR format.
 *  
 *  
 */
public class CardATR {

	// Maximum number of interface bytes sets allowed. 
	static final byte SCATR_MAX_I 			= 7;
	
	/**
	 * Column indices within each interface byte set in ib, also used as the ix argument of TXi4T.
	 */
	static final byte SCATR_TA	   		= 0;
	static final byte SCATR_TB	   		= 1;
	static final byte SCATR_TC	   		= 2;
	static final byte SCATR_TD	   		= 3;					

	// The original ATR. 
	private byte[] atr;								

	// The resulting fields of a parsed GET_ATR. 
	private byte TS	= 0;
	private byte T0	= 0;
	/**
	 * Row n-1 holds set n, so TA1 is ib[0][SCATR_TA].
	 */
	Atr_ib_st[][] ib;
	/**
	 * Number of rows of ib filled by parse, at most SCATR_MAX_I.
	 */
	byte numi;
	private byte[] historical;
	
	// Represents a single interface byte. 
	private static class Atr_ib_st {
		byte value	  =	0;
		byte present  =	0;
	}
	
	/**
	 * Throws IllegalArgumentException from parse when the bytes are not a well formed ATR.
	 */
	public CardATR(byte[] atr) throws IllegalArgumentException { 

		ib = new Atr_ib_st[SCATR_MAX_I][4]; 
		
		for(int i=0 ; i < SCATR_MAX_I ; i++)
			for(int j=0 ; j < 4 ; j++)
				ib[i][j] = new Atr_ib_st();
	
		this.atr = atr;
		parse();
	}

	public CardATR(ByteBuffer buffer) throws IllegalArgumentException {
		ib = new Atr_ib_st[SCATR_MAX_I][4]; 
		
		for(int i=0 ; i < SCATR_MAX_I ; i++)
			for(int j=0 ; j < 4 ; j++)
				ib[i][j] = new Atr_ib_st();
	
		// Takes every remaining byte, leaving the buffer position at its limit.
		atr = new byte[buffer.remaining()];
		buffer.get(atr);
		parse();
	}
	
	/*
	 * According to ISO 7816-3, there are two different notations used in the documentation. 
	 * Type E notation, where each component has 1, 3 or 5 possible values, 
	 * and a numeric notation where the components has a possible value range from 0 to 
	 * a certain limit. The components can then be calculated to arrive at the actual value.
	 * 
	 *									Component	Type E	Range	Formula
	 *  Broadcast Rate					F 			372 	0-15 	F[n*]=(372,372,558,744,1116,1488,1860,0,0,512,768,1024,1536,2048,0,0)
	 *  						   		D 			1 		1-9 	D[n*]=(0,1,2,4,8,16,32,64,12,20,0,0,0,0,0,0)
	 *  Waiting Time, Min				FMax 		40 		0-7		FMax[n*]=(40,50,60,80,120,160,200,0,0,50,75,100,150,200,0,0)
	 *  Waiting Time Adjust 			RFU			0		0
	 *  Waiting Time Adjust Interface 	Extension	0		0
*/	
	// Number of interface bytes indicated by the high nibble of T0/TDi.
	private static final byte[] Nbitmap = new byte[] {0, 
		1, 1, 2, 1, 
		2, 2, 3, 1,
		2, 2, 3, 2,
		3, 3, 4 };

	private static final int[] Ftable = new int[] {372, 372, 558, 744, 1116, 1488, 1860, 0,
		0, 512, 768, 1024, 1536, 2048, 0, 0 };

	private static final short[] FMAXtable = new short[] {40, 50, 60, 80, 120, 160, 200, 0, 	
		0, 50, 75, 100, 150, 200, 0, 0 };

	private static final short[] Dtable = new short[] {0, 1, 2, 4, 8, 16, 32, 64,
		12, 20, 0, 0, 0, 0, 0, 0 };
	
	private void parse() {	
		byte bx_mask    		=   0;
		byte bx_len     		= 	0;
		// A byte index suffices because the ATR is at most 33 bytes.
		byte ix    				= 	0;					// The index to the original ATR array. 
		byte i             		= 	0;					// The index to the interface byte array. 
		
		Atr_ib_st [] tck_ib;

		tck_ib = new Atr_ib_st[1];
		tck_ib[0] = new Atr_ib_st();
		
		// The minimum size for an ATR is 2 bytes. 
		// The maximum size for an ATR is 33 bytes. 
		if(atr.length < 2 || atr.length > 33)
		{
			throw new IllegalArgumentException("Invalid ATR length " + atr.length + "bytes.");
		}

		TS = atr[ix++];

		// 0x3B is direct convention and 0x3F inverse; isDirectConvention tests for 59, which is
		// 0x3B.
		if(TS != (byte)0x3B && TS != (byte)0x3F)
		{
			throw new IllegalArgumentException(String.format("Illegal TS byte 0x%02x", TS));
		}

		T0 = atr[ix++];
		// The low nibble of T0 gives the historical byte count, 0 to 15. The bytes are copied
		// after the interface bytes.
		historical = new byte[(T0 & 0x0F)];

		bx_mask = T0; 

		/* parse interface chars. */
		for(i = 0; (bx_mask & (byte)0xF0) != (byte)0x00; )	{
			// Nbitmap counts the set bits of the nibble. For example, 0xB (TA, TB, TD) means 3
			// bytes follow.
			bx_len = Nbitmap[(bx_mask & 0xF0) >> 4];

			// The whole set is checked to fit before any of its bytes are read.
			if (ix + bx_len > atr.length)
			{
				throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, numTxi %d, length %d)",ix,bx_len,atr.length));
			}

			if(i<SCATR_MAX_I)
			{
				//  Char TAi 
				if ((bx_mask & (byte)0x10) != (byte)0x00) {
					ib[i][SCATR_TA].value   = atr[ix++];
					ib[i][SCATR_TA].present = 0x01;
				}

				//  Char TBi 
				if ((bx_mask & (byte)0x20) != (byte)0x00) {
					ib[i][SCATR_TB].value   = atr[ix++];
					ib[i][SCATR_TB].present = 0x01;
				}

				//  Char TCi 
				if ((bx_mask & (byte)0x40) != (byte)0x00) {
					ib[i][SCATR_TC].value   = atr[ix++];
					ib[i][SCATR_TC].present = 0x01;
				}

				//  Char TDi 
				if ((bx_mask & (byte)0x80) != (byte)0x00) {
					// TDi's high nibble becomes the mask for the next set. A nonzero low nibble
					// (protocol T) makes a trailing TCK byte mandatory.
					bx_mask = atr[ix++];
					ib[i][SCATR_TD].value   = bx_mask;
					ib[i][SCATR_TD].present = 0x01;

					// If T != 0 then we should also check TCK 
					if ((bx_mask & 0x0F) != 0)
						tck_ib[0].present |= 0x01;
				}
				else
					bx_mask = 0x00;

				// Only stored interface byte sets are counted.
				i++;
			}
			else
			{
				// TAi, TBi and TCi are not stored but still occupy positions before TDi.
				ix += bx_len - (((bx_mask & (byte)0x80) != (byte)0x00) ? 1 : 0);
				//  Char TDi 
				if ((bx_mask & (byte)0x80) != (byte)0x00) {
					bx_mask = atr[ix++];

					// If T != 0 then we should also check TCK 
					if ((bx_mask & 0x0F) != 0)
						tck_ib[0].present |= 0x01;
				}
				else
					bx_mask = 0x00;
			}
		}

		numi = i;

		if (ix+historical.length > atr.length)
		{
			throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, historical %d, length %d)",ix,historical.length,atr.length));
		}

		/* retrieve historical bytes */
		System.arraycopy(atr, ix, historical, 0, historical.length);
		ix += historical.length;

		if ((tck_ib[0].present == 0x01) && ix+1 > atr.length)
		{
			throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, TCK present, length %d)",ix,atr.length));
		}

		if (tck_ib[0].present == 0x01) {
			// retrieve TCK 
			
			tck_ib[0].value = atr[ix++];
		}

		// Every byte must be consumed, so trailing data is rejected.
		if (ix != atr.length)
		{
			throw new IllegalArgumentException(String.format("Invalid parsed length (ix %d, length %d)",ix,atr.length));
		}

		// If TCK is present, all bytes from T0 to TCK must XOR to zero. 
		if (tck_ib[0].present == 0x01)	{
			byte tck = (byte)0;
			// XOR runs from T0 through TCK, skipping TS. For example, 3B 80 01 81 gives 80^01^81 =
			// 0.
			ix = 1;
			while (ix < atr.length) {
				tck ^= atr[ix];
				ix++;
			}
			if (tck != (byte)0)
				throw new IllegalArgumentException("Invalid TCK");
		}
	}


	int FDindex2D(byte value)
	{
		// For TA1 = 0x11, D is Dtable[1] = 1 and F is Ftable[1] = 372.
		return (int) Dtable[(value & (byte)0x0f)];
	}
	
	int FDindex2F(byte value)
	{
		return Ftable[((value & 0xff) >> 4)];
	}


	int FDindex2Fmax(byte value) {
		// For example, high nibble 1 gives 50 * 100000 = 5000000.
		return (int) FMAXtable[((value & 0xff) >> 4)] * 100000 ;
	}

	int TXi (byte TXI, byte seq, byte[] value) {
		// protId -1 is (byte)0xFF, which is the protocol field of the protocol-independent
		// defaults.
		return TXi4T(TXI, seq, (byte)-1, value);
	}

	/*
	 * Returns 2 if the interface byte is present in the ATR, 1 if a default
	 * value was used and 0 if neither was found.
	 */
	int TXi4T (byte ix, byte interfaceGroupIndex, byte protId, byte[] value)
	{
		// Returns 2 when the byte is present, 1 when a default was used and 0 otherwise. value[0]
		// is 0 unless set. interfaceGroupIndex counts from 1.
		int      retValue = 0;
		byte present = 0;
		value[0] = (byte)0; //bc 3 init to 0

		// Check parameters 
		if( (interfaceGroupIndex == 0) || (ix > 3) ) {
			return retValue;
		}

		if (protId != (byte)-1) {

			// Only interface bytes following a TD with matching protocol are considered.
			int counter = 1;
			// counter counts sets that follow a TD announcing protId. The search starts at set 2,
			// the one after TD1.
			for(int i = 2 ; i < numi ; i++) 		{
				if ((ib[i-1][SCATR_TD].present == 0x01) && 
						((ib[i-1][SCATR_TD].value & 0x0F) == protId)) {  
					if (interfaceGroupIndex == counter) {
						present = ib[i][ix].present;
						value[0] = ib[i][ix].value;
						break;
					}
					++counter; // One more found!
				}						
			}
		}
		// Do not match on a certain protocol. 
		else if (interfaceGroupIndex <= numi) {
			// Group n is stored in row n-1.
			present = ib[interfaceGroupIndex-1][ix].present;
			value[0] = ib[interfaceGroupIndex-1][ix].value;
		}

		if (present == 0) { 
			// Parameter byte not present, see if there is a default value
			for(int k=0;k<atrDefaults.length;k++) {
				// A default applies only on an exact match of column, group and protocol. A search
				// with -1 therefore finds only protocol-independent entries.
				if((atrDefaults[k].X == ix) 
						&& (atrDefaults[k].i == interfaceGroupIndex) 
						&& (atrDefaults[k].T == protId)) {
					value[0] = atrDefaults[k].value;
					retValue = 1;
					break;
				}
			}
		}

		retValue += present * 2;
		return retValue;
	}

	static class ATRDefaults {
		byte X;
		byte i;
		byte value;
		byte T;

		ATRDefaults (byte interfaceIndex, byte sequenceIndex, byte value, byte protocol) {
			this.X = interfaceIndex;
			this.i = sequenceIndex;
			this.value = value;
			this.T = protocol;
		}
	}

	/**
	 * Looked up by (X, i, T); the first match wins.
	 */
	static ATRDefaults[] atrDefaults = new ATRDefaults[] {
		// Protocol independent defaults
		new ATRDefaults(SCATR_TA, (byte) 1, (byte) 0x11, (byte) 0xFF), 
		new ATRDefaults(SCATR_TC, (byte) 1, (byte) 0x00, (byte) 0xFF), 
		new ATRDefaults(SCATR_TD, (byte) 1, (byte) 0x00, (byte) 0xFF), 
		new ATRDefaults(SCATR_TC, (byte) 2, (byte) 0x0A, (byte) 0xFF), 
		// ATR defaults for T=0
		new ATRDefaults(SCATR_TA, (byte) 1, (byte) 0x20, (byte) 0x01), 
		new ATRDefaults(SCATR_TB, (byte) 1, (byte) 0x4D, (byte) 1), 
		new ATRDefaults(SCATR_TC, (byte) 1, (byte) 0x00, (byte) 1), 
		// ATR defaults for T=15
		new ATRDefaults(SCATR_TA, (byte) 1, (byte) 0x01, (byte) 0x0F), 
		new ATRDefaults(SCATR_TB, (byte) 1, (byte) 0x00, (byte) 0x0F) 
	};
	
	/**
	 * Returns a copy of the entire ATR.
	 * 
	 * @return ATR byte[]
	 */
	public byte[] array() {
		// Returns a copy, so callers cannot alter the stored ATR.
		return atr.clone(); 
	}
	/**
	 * Return protocols supported by the card.
	 * 
	 * @return byte indicating card available protocols
	 */
	public byte getAvailProtocols() {  	
		byte[] value = new byte[1];			
		int i, j = 0;

		// When TA2 is present, only its protocol is reported. Otherwise one bit is set per TDi
		// protocol, and an absent TD1 counts through its default of 0. For example, TD1 T=0 and
		// TD2 T=1 give 3.
		if( TXi( SCATR_TA, (byte)2, value ) == 2 ) {
			int b;
			b = value[0] & 0x0F ;

			j |= ( 1 << b );
		} 
		else {
			for( i = 1; i <= SCATR_MAX_I; i++ ) {
				if( TXi( SCATR_TD, (byte)i, value) <= 0 ) {
					continue;
				}
				j |= (1 << (value[0] & 0x0F));
			}
		}
		return (byte)j;
	}

	/**
	 * Return default card protocol.
	 * 
	 * @return byte with default protocol
	 */
	public byte getDefProtocol() {
		byte[] value  =  new byte[1]; 					// Int TD(x).value.

		// Uses TA2 when present, else TD1, else TD1's default of 0.
		if(TXi(SCATR_TA, (byte)2, value) != 2) {
			TXi(SCATR_TD, (byte)1, value);
		}

		// Protocol present in TA2 or TD1, thus extract it and return this value.
		return (byte)(value[0] & 0x00000000FL);
	}

	/**
	 * Return the historical bytes of the ATR.
	 * 
	 * @return copy of the historical bytes
	 */
	public byte [] getHistoricalBytes() {
		return historical.clone();
	}

	/**
	 * Return true if the card is operating in direct convention mode.
	 * @return true if in direct convention, false if inverse
	 */
	public boolean isDirectConvention() {
		return (TS==59);
	}
}
