/*
 * Encodes and decodes byte-stuffed frames with a table-driven 16-bit CRC. escape and unescape are
 * inverses over the byte values they handle: escape turns flag, escape and control bytes into
 * two-byte sequences starting with 0x7D, and unescape undoes them while making sure the output
 * begins with a header. parseFrame works on an already unescaped frame. It strips the optional
 * sync, address and control bytes, classifies the two-byte protocol field into a small return
 * code, and copies the remaining payload into a fresh array. Every method is static, and the only
 * state is the lookup table and seed set up once at class load.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;

public final class FrameCodec
{
	/**
	 * Indexed by the low byte of (crc XOR input byte); built once in the static block and only
	 * read afterwards.
	 */
	private static int[] crcTable;
	/**
	 * Initial CRC register value read by computeCrc on every call; it is a mutable static, so
	 * changing it alters every later checksum.
	 */
	private static int crcSeed = 65535;
	
	static
	{
		// Precomputed CRC-16/X-25 lookup table (reflected form of polynomial 0x1021)
		int table[];
		
		// Index 0 is never assigned and keeps Java's default of zero, which the update step needs
		// when (crc ^ byte) has a zero low byte.
		table = new int[256];
		table[1] = 4489;
		table[2] = 8978;
		table[3] = 12955;
		table[4] = 17956;
		table[5] = 22445;
		table[6] = 25910;
		table[7] = 29887;
		table[8] = 35912;
		table[9] = 40385;
		table[10] = 44890;
		table[11] = 48851;
		table[12] = 51820;
		table[13] = 56293;
		table[14] = 59774;
		table[15] = 63735;
		table[16] = 4225;
		table[17] = 264;
		table[18] = 13203;
		table[19] = 8730;
		table[20] = 22181;
		table[21] = 18220;
		table[22] = 30135;
		table[23] = 25662;
		table[24] = 40137;
		table[25] = 36160;
		table[26] = 49115;
		table[27] = 44626;
		table[28] = 56045;
		table[29] = 52068;
		table[30] = 63999;
		table[31] = 59510;
		table[32] = 8450;
		table[33] = 12427;
		table[34] = 528;
		table[35] = 5017;
		table[36] = 26406;
		table[37] = 30383;
		table[38] = 17460;
		table[39] = 21949;
		table[40] = 44362;
		table[41] = 48323;
		table[42] = 36440;
		table[43] = 40913;
		table[44] = 60270;
		table[45] = 64231;
		table[46] = 51324;
		table[47] = 55797;
		table[48] = 12675;
		table[49] = 8202;
		table[50] = 4753;
		table[51] = 792;
		table[52] = 30631;
		table[53] = 26158;
		table[54] = 21685;
		table[55] = 17724;
		table[56] = 48587;
		table[57] = 44098;
		table[58] = 40665;
		table[59] = 36688;
		table[60] = 64495;
		table[61] = 60006;
		table[62] = 55549;
		table[63] = 51572;
		table[64] = 16900;
		table[65] = 21389;
		table[66] = 24854;
		table[67] = 28831;
		table[68] = 1056;
		table[69] = 5545;
		table[70] = 10034;
		table[71] = 14011;
		table[72] = 52812;
		table[73] = 57285;
		table[74] = 60766;
		table[75] = 64727;
		table[76] = 34920;
		table[77] = 39393;
		table[78] = 43898;
		table[79] = 47859;
		table[80] = 21125;
		table[81] = 17164;
		table[82] = 29079;
		table[83] = 24606;
		table[84] = 5281;
		table[85] = 1320;
		table[86] = 14259;
		table[87] = 9786;
		table[88] = 57037;
		table[89] = 53060;
		table[90] = 64991;
		table[91] = 60502;
		table[92] = 39145;
		table[93] = 35168;
		table[94] = 48123;
		table[95] = 43634;
		table[96] = 25350;
		table[97] = 29327;
		table[98] = 16404;
		table[99] = 20893;
		table[100] = 9506;
		table[101] = 13483;
		table[102] = 1584;
		table[103] = 6073;
		table[104] = 61262;
		table[105] = 65223;
		table[106] = 52316;
		table[107] = 56789;
		table[108] = 43370;
		table[109] = 47331;
		table[110] = 35448;
		table[111] = 39921;
		table[112] = 29575;
		table[113] = 25102;
		table[114] = 20629;
		table[115] = 16668;
		table[116] = 13731;
		table[117] = 9258;
		table[118] = 5809;
		table[119] = 1848;
		table[120] = 65487;
		table[121] = 60998;
		table[122] = 56541;
		table[123] = 52564;
		table[124] = 47595;
		table[125] = 43106;
		table[126] = 39673;
		table[127] = 35696;
		table[128] = 33800;
		table[129] = 38273;
		table[130] = 42778;
		table[131] = 46739;
		table[132] = 49708;
		table[133] = 54181;
		table[134] = 57662;
		table[135] = 61623;
		table[136] = 2112;
		table[137] = 6601;
		table[138] = 11090;
		table[139] = 15067;
		table[140] = 20068;
		table[141] = 24557;
		table[142] = 28022;
		table[143] = 31999;
		table[144] = 38025;
		table[145] = 34048;
		table[146] = 47003;
		table[147] = 42514;
		table[148] = 53933;
		table[149] = 49956;
		table[150] = 61887;
		table[151] = 57398;
		table[152] = 6337;
		table[153] = 2376;
		table[154] = 15315;
		table[155] = 10842;
		table[156] = 24293;
		table[157] = 20332;
		table[158] = 32247;
		table[159] = 27774;
		table[160] = 42250;
		table[161] = 46211;
		table[162] = 34328;
		table[163] = 38801;
		table[164] = 58158;
		table[165] = 62119;
		table[166] = 49212;
		table[167] = 53685;
		table[168] = 10562;
		table[169] = 14539;
		table[170] = 2640;
		table[171] = 7129;
		table[172] = 28518;
		table[173] = 32495;
		table[174] = 19572;
		table[175] = 24061;
		table[176] = 46475;
		table[177] = 41986;
		table[178] = 38553;
		table[179] = 34576;
		table[180] = 62383;
		table[181] = 57894;
		table[182] = 53437;
		table[183] = 49460;
		table[184] = 14787;
		table[185] = 10314;
		table[186] = 6865;
		table[187] = 2904;
		table[188] = 32743;
		table[189] = 28270;
		table[190] = 23797;
		table[191] = 19836;
		table[192] = 50700;
		table[193] = 55173;
		table[194] = 58654;
		table[195] = 62615;
		table[196] = 32808;
		table[197] = 37281;
		table[198] = 41786;
		table[199] = 45747;
		table[200] = 19012;
		table[201] = 23501;
		table[202] = 26966;
		table[203] = 30943;
		table[204] = 3168;
		table[205] = 7657;
		table[206] = 12146;
		table[207] = 16123;
		table[208] = 54925;
		table[209] = 50948;
		table[210] = 62879;
		table[211] = 58390;
		table[212] = 37033;
		table[213] = 33056;
		table[214] = 46011;
		table[215] = 41522;
		table[216] = 23237;
		table[217] = 19276;
		table[218] = 31191;
		table[219] = 26718;
		table[220] = 7393;
		table[221] = 3432;
		table[222] = 16371;
		table[223] = 11898;
		table[224] = 59150;
		table[225] = 63111;
		table[226] = 50204;
		table[227] = 54677;
		table[228] = 41258;
		table[229] = 45219;
		table[230] = 33336;
		table[231] = 37809;
		table[232] = 27462;
		table[233] = 31439;
		table[234] = 18516;
		table[235] = 23005;
		table[236] = 11618;
		table[237] = 15595;
		table[238] = 3696;
		table[239] = 8185;
		table[240] = 63375;
		table[241] = 58886;
		table[242] = 54429;
		table[243] = 50452;
		table[244] = 45483;
		table[245] = 40994;
		table[246] = 37561;
		table[247] = 33584;
		table[248] = 31687;
		table[249] = 27214;
		table[250] = 22741;
		table[251] = 18780;
		table[252] = 15843;
		table[253] = 11370;
		table[254] = 7921;
		table[255] = 3960;
		crcTable = table;
	}
	
	/**
	 * Walks cursor.length bytes from index 0 through the cursor's accessor, which makes this the
	 * reflected (LSB-first) table form. Each step shifts the register right 8 bits and XORs in the
	 * table entry for the low byte combined with the input byte. The final XOR with 0xFFFF inverts
	 * the result. An empty cursor skips the loop, so the result is 0xFFFF ^ 0xFFFF = 0.
	 */
	public final static int computeCrc(ByteCursor cursor)
	{
		int crc;
		int iLoop;
		int count;
		
		crc = crcSeed;
		for (iLoop = 0, count = cursor.length; count > 0; count--, iLoop++)
		{
			// The table entries and crc >> 8 both stay below 65536, so the register never grows
			// past 16 bits and no mask is needed inside the loop.
			crc = crcTable[(crc ^ cursor.getUnsignedByte(iLoop)) & 0xFF] ^ (crc >> 8);
		}
		return (crc ^ 0xffff) & 0xffff;
	}
	
	/**
	 * Writes straight into outputCursor.data, so that array must already hold up to input length
	 * plus 3 bytes for the header case. Byte 0 is read before the length is checked, so the input
	 * must not be empty.
	 */
	public final static void unescape(ByteCursor	inputCursor,
									  ByteCursor	outputCursor)
	{
		int iLoop;
		int outPtr = 0;
		
		TetherUtils.noOp();
		
		// Input that already starts with the flag is copied as is. Input starting with 0xFF only
		// gets a flag in front. Anything else gets the full three-byte 7E FF 03 header before the
		// data.
		if (inputCursor.getUnsignedByte(0) == 0x7E)
		{
			iLoop = 0;
		}
		else if (inputCursor.getUnsignedByte(0) == 0xFF)
		{
			// Already unescaped header, put sync byte and send out header
			outputCursor.data[outPtr++] = 0x7E;
			iLoop = 0;
		}
		else
		{
			// Put escaped header
			outputCursor.data[outPtr++] = 0x7E;
			outputCursor.data[outPtr++] = (byte)0xFF;
			outputCursor.data[outPtr++] = 0x03;
			iLoop = 0;
		}
		
		// In every branch the loop starts at index 0, so the first input byte is always copied or
		// decoded; the header bytes are only ever added, never consumed.
		for ( ; iLoop < inputCursor.length; iLoop++)
		{
			if (inputCursor.data[iLoop] == 0x7D)
			{
				iLoop++;
				if (iLoop >= inputCursor.length)
				{
					// Escape octet at the end of the buffer has nothing to escape
					break;
				}
				// 0x5E | 0x20 = 0x7E and 0x5D | 0x20 = 0x7D, which restores the flag and escape
				// bytes. For these two values OR and XOR give the same result.
				if (inputCursor.data[iLoop] == 0x5E || inputCursor.data[iLoop] == 0x5D)
				{
					// If char is Escape bit octet or Flag octet, add escape back to get escaped value
					outputCursor.data[outPtr++] = (byte)(inputCursor.data[iLoop] | 0x20);
				}
				else
				{
					// Put the escaped character back
					outputCursor.data[outPtr++] = (byte)(inputCursor.data[iLoop] ^ 0x20);
				}
			}
			else 
			{
				outputCursor.data[outPtr++] = inputCursor.data[iLoop];
			}
		}
		// The output length counts only the bytes written, including any prepended header. An
		// escape pair shrinks two input bytes to one, so the length can be shorter than the input.
		outputCursor.length = outPtr;
	}
	
	/**
	 * Every input byte produces one or two output bytes, so the output holds between n and 2n
	 * bytes for n input bytes. Unlike unescape, no header or flag is added.
	 */
	public final static void escape(ByteCursor	inputCursor,
									ByteCursor	outputCursor)
	{
		int outPtr = 0;
		
		for (int iLoop = 0; iLoop < inputCursor.length; iLoop++)
		{
			// 0x7E and 0x7D are both at least 0x20, so the three special cases never overlap and
			// their order does not matter.
			if (inputCursor.getUnsignedByte(iLoop) < 0x20)
			{
				// swap control character
				outputCursor.putByte(outPtr++, 0x7D);
				// Adding 0x20 to a value below 0x20 equals XOR 0x20, so unescape's XOR reverses
				// it. For example, 0x11 becomes 7D 31, and 0x31 ^ 0x20 = 0x11.
				outputCursor.putByte(outPtr, (inputCursor.data[iLoop] & 0xFF) + 0x20);
			}
			else if (inputCursor.getUnsignedByte(iLoop) == 0x7E)
			{
				// Escape flag octet
				outputCursor.putByte(outPtr++, 0x7D);
				// 0x7E becomes 7D 5E, which unescape turns back into 0x5E | 0x20 = 0x7E.
				outputCursor.putByte(outPtr, 0x5E);
			}
			else if (inputCursor.getUnsignedByte(iLoop) == 0x7D)
			{
				// Escape escape octet
				outputCursor.putByte(outPtr++, 0x7D);
				outputCursor.putByte(outPtr, 0x5D);
			}
			else
			{
				// already normal byte, just copy it without processing
				outputCursor.putByte(outPtr, inputCursor.data[iLoop] & 0xFF);
			}
			// The escape branches have already advanced past the 0x7D, so this single increment
			// moves past the second byte of the pair or the one copied byte.
			outPtr++;
		}
		outputCursor.length = outPtr;
	}
	
	/**
	 * Returns 1 for 0xC021, 2 for 0x8021, and 3 for 0x0021 or a one-byte 0x21. Any other protocol
	 * value is returned raw. A frame too short to parse returns 0 with an empty output.
	 */
	public final static int parseFrame(ByteCursor	inputCursor,
									   ByteCursor	outputCursor)
	{
		ByteCursor	workCursor;
		int			returnCode;
		
		// workCursor shares inputCursor's data array and moves only its own offset and length, so
		// the input bytes are never changed. The copy at the end is the only new array.
		workCursor = new ByteCursor();
		
		// Frames too short to hold the header and trailing FCS carry no payload
		if (inputCursor.length < ((inputCursor.length > 0 && inputCursor.getUnsignedByte(0) == 0xFF) ? 3 : 4))
		{
			// Short input still replaces outputCursor.data, so callers never see stale payload
			// from a previous frame.
			outputCursor.length = 0;
			outputCursor.data = new byte[0];
			return 0;
		}
		
		// Check if the frame starts without a sync byte
		if (inputCursor.getUnsignedByte(0) == 0xFF)
		{
			// Set ptr to zero and shrink by 3 to remove trailing FCS
			workCursor.offset = 0;
			// Three trailing bytes are excluded in both branches; the sync-byte branch also skips
			// one byte at the front. For example, a 12-byte frame starting 0x7E leaves offset 1
			// and length 8.
			workCursor.length = inputCursor.length - 3;
			workCursor.data = inputCursor.data;
		}
		else
		{
			// Set ptr to 1 and shrink by 4 to remove sync byte and trailing FCS
			workCursor.offset = 1;
			workCursor.length = inputCursor.length - 4;
			workCursor.data = inputCursor.data;
		}
		
		// Check if we have leading sync byte
		if (workCursor.length > 0 && workCursor.getUnsignedByte(0) == 0x7E)
		{
			// Move pointer forward to skip another sync byte and adjust buffer size
			workCursor.offset++;
			workCursor.length--;
		}
		
		// Read the trailing FCS and compute the CRC; the two are not compared
		workCursor.getUnsignedShortLE(workCursor.length);
		computeCrc(workCursor);
		
		// The address and control bytes are each optional and checked independently, each with a
		// length guard so an empty remainder is never read.
		if (workCursor.length > 0 && workCursor.getUnsignedByte(0) == 0xff)
		{
			// Skip the address byte
			workCursor.offset++;
			workCursor.length--;
		}
		if (workCursor.length > 0 && workCursor.getUnsignedByte(0) == 0x03)
		{
			workCursor.offset++;
			workCursor.length--;
		}
		// Every two-byte protocol match consumes exactly two bytes before the payload is copied.
		if (workCursor.length >= 2 && workCursor.getUnsignedShortBE(0) == 0xC021)
		{
			// Move pointer forward by 2 bytes
			workCursor.offset += 2;
			workCursor.length -= 2;
			returnCode = 1;
		}
		else if (workCursor.length >= 2 && workCursor.getUnsignedShortBE(0) == 0x8021)
		{
			// Move pointer forward by 2 bytes
			workCursor.offset += 2;
			workCursor.length -= 2;
			returnCode = 2;
		}
		else if (workCursor.length >= 2 && workCursor.getUnsignedShortBE(0) == 0x0021)
		{
			// Move pointer forward by 2 bytes
			workCursor.offset += 2;
			workCursor.length -= 2;
			returnCode = 3;
		}
		else if (workCursor.length > 0 && workCursor.getUnsignedByte(0) == 0x21)
		{
			// The one-byte 0x21 form maps to the same code 3 as 0x0021 but consumes only one byte.
			workCursor.offset++;
			workCursor.length--;
			returnCode = 3;
		}
		else
		{
			String errorString;
			
			int protocolLength;
			
			// The raw big-endian value becomes the return code. For example, a remainder starting
			// 12 34 returns 0x1234 = 4660. With fewer than two bytes left the code is 0.
			returnCode = (workCursor.length >= 2) ? workCursor.getUnsignedShortBE(0) : 0;
			errorString = " received=" + returnCode;
			
			// Skips at most the bytes that remain, so a single leftover byte drops the length to 0
			// rather than below it.
			protocolLength = Math.min(2, workCursor.length);
			workCursor.offset += protocolLength;
			workCursor.length -= protocolLength;
		}
		
		outputCursor.length = workCursor.length;
		
		// A new array sized exactly to the payload, so the caller's output never aliases the input
		// frame.
		outputCursor.data = new byte[workCursor.length];
		
		TetherUtils.copyBytes(outputCursor.data,
				  			  0,
				  			  workCursor.data,
				  			  workCursor.offset,
				  			  workCursor.length);
		
		return returnCode;
	}
	
}
