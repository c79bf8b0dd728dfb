/*
 * Frames and unframes the serial control and data stream. processInput collects bytes across
 * calls, cuts frames that end at a 126 byte, unescapes and parses each one with FrameCodec, and
 * routes it by type to LcpHandler, IpConfigHandler or PacketRouter.dispatchPacket. The static
 * builders produce control messages: replies to code-1 requests, code-6 answers to code 5, and
 * this side's own code-1 requests. queueForUsb prefixes the type, appends a CRC, escapes the
 * frame, wraps it in 126 bytes and passes it to PacketRouter.sendPacket. When the instance state
 * is 1, the next type-2 frame moves it to 2, and setState then sends the IP configuration request.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteAccumulator;
import com.net.codec.ByteCursor;
import com.net.codec.PppControlHeader;
import com.net.codec.TlvMessage;

public final class TunnelProcessor {
	private ByteCursor inputBuffer;
	public int state;

	public TunnelProcessor() {
		this.inputBuffer = new ByteCursor();
		this.inputBuffer.data = null;
		this.inputBuffer.length = 0;
		this.state = 0;
	}

	/**
	 * Walks the options from byte 4 for the header length minus 4. An option type missing from the
	 * table goes to the reject list; an option with a matching type but different bytes puts the
	 * table entry on the nak list. The reply code is 4 if anything was rejected, otherwise 3 if
	 * anything was nakked, otherwise 2, which echoes the request body. Example: one changed known
	 * option plus one unknown type yields code 4 carrying only the unknown option. With null
	 * options and a count of 0, as processInput passes, every option is rejected.
	 */
	public static int buildResponse(ByteCursor request, byte[][] options, int count, ByteCursor outResponse) {
		PppControlHeader req = PppControlHeader.parse(request.data);
		TetherUtils.noOp();
		ByteAccumulator rejected = new ByteAccumulator();
		ByteAccumulator nakked = new ByteAccumulator();
		int remaining = TetherUtils.swapHalfWord(req.length) - 4;
		for (int offset = 4; remaining > 0;) {
			byte[] data = request.data;
			// A length below 2 would never advance offset, so it ends the scan just as an option
			// running past the data does.
			if (offset + 2 > data.length || (data[offset + 1] & 0xFF) < 2 || offset + (data[offset + 1] & 0xFF) > data.length) {
				break;
			}
			TlvMessage reqOpt = new TlvMessage();
			reqOpt.type = data[offset + 0];
			reqOpt.length = data[offset + 1] & 0xFF;
			reqOpt.value = new byte[reqOpt.length];
			TetherUtils.copyBytes(reqOpt.value, 0, data, offset + 2, reqOpt.length - 2);
			boolean match = false;
			for (int k = 0; k < count; k++) {
				TlvMessage tbl = TlvMessage.parse(options[k]);
				if (reqOpt.type == tbl.type) {
					match = true;
					if (TetherUtils.compareBytes(reqOpt.toBytes(), tbl.toBytes(), reqOpt.length) != 0) {
						nakked.append(tbl.toBytes(), tbl.length);
					}
					break;
				}
			}
			if (!match) {
				rejected.append(reqOpt.toBytes(), reqOpt.length);
			}
			remaining -= reqOpt.length;
			offset += reqOpt.length;
		}
		TetherUtils.noOp();
		int bodyLength = rejected.count > 0 ? rejected.count : (nakked.count > 0 ? nakked.count : request.length - 4);
		outResponse.data = new byte[Math.max(256, bodyLength + 4)];
		PppControlHeader resp = new PppControlHeader();
		resp.identifier = req.identifier;
		if (rejected.count > 0) {
			resp.code = 4;
			resp.length = TetherUtils.swapHalfWord(rejected.count + 4);
			TetherUtils.copyBytes(outResponse.data, 4, rejected.buffer, 0, rejected.count);
		} else if (nakked.count > 0) {
			resp.code = 3;
			resp.length = TetherUtils.swapHalfWord(nakked.count + 4);
			TetherUtils.copyBytes(outResponse.data, 4, nakked.buffer, 0, nakked.count);
		} else {
			resp.code = 2;
			resp.length = TetherUtils.swapHalfWord(request.length);
			TetherUtils.copyBytes(outResponse.data, 4, request.data, 4, request.length - 4);
		}
		TetherUtils.copyBytes(outResponse.data, 0, resp.toBytes(), 0, 4);
		// The length comes from the reply header, not from the buffer, which is at least 256 bytes
		// long.
		outResponse.length = TetherUtils.swapHalfWord(resp.length);
		return resp.code;
	}

	/**
	 * The options follow a four-byte code-1 header in a fixed 256-byte buffer, so together they
	 * must fit in 252 bytes. Example: a single six-byte option gives a length of 10.
	 */
	public static void buildRequest(byte identifier, byte[][] options, int count, ByteCursor outRequest) {
		outRequest.data = new byte[256];
		int total = 0;
		int offset = 4;
		for (int i = 0; i < count; i++) {
			TlvMessage tlv = TlvMessage.parse(options[i]);
			TetherUtils.copyBytes(outRequest.data, offset, tlv.toBytes(), 0, tlv.length);
			offset += tlv.length;
			total += tlv.length;
		}
		outRequest.length = 4 + total;
		PppControlHeader hdr = new PppControlHeader();
		hdr.length = TetherUtils.swapHalfWord(outRequest.length);
		hdr.identifier = identifier;
		hdr.code = 1;
		TetherUtils.copyBytes(outRequest.data, 0, hdr.toBytes(), 0, 4);
	}

	public static void buildAck(ByteCursor request, ByteCursor outAck) {
		PppControlHeader req = PppControlHeader.parse(request.data);
		TetherUtils.noOp();
		outAck.length = 4;
		outAck.data = new byte[outAck.length];
		PppControlHeader ack = new PppControlHeader();
		ack.identifier = req.identifier;
		ack.code = 6;
		ack.length = TetherUtils.swapHalfWord(4);
		TetherUtils.copyBytes(outAck.data, 0, ack.toBytes(), 0, 4);
	}

	/**
	 * The prefix depends on messageType: type 3 gets the single byte 33; type 2 gets two bytes,
	 * 32801 big-endian; type 1 gets four bytes, 255, 3 and then 49185; any other type is written
	 * as two bytes. The payload follows, then a two-byte little-endian CRC from FrameCodec.
	 * Example: a 10-byte payload of type 2 makes a 14-byte frame before escaping. The result is
	 * always true.
	 */
	public static boolean queueForUsb(ByteCursor payload, int messageType) {
		int header = 2;
		int offset = 1;
		ByteCursor frame = new ByteCursor(payload.length + 16);
		if (messageType == 3) {
			frame.putByte(0, 33);
			header = 1;
		} else if (messageType == 2) {
			frame.putUnsignedShortBE(0, 32801);
		} else if (messageType == 1) {
			frame.data[0] = (byte) 255;
			frame.data[1] = 3;
			frame.putUnsignedShortBE(2, 49185);
			header = 4;
		} else {
			TetherUtils.noOp();
			frame.putUnsignedShortBE(0, messageType);
		}
		frame.length = payload.length + header;
		TetherUtils.copyBytes(frame.data, header, payload.data, 0, payload.length);
		int crc = FrameCodec.computeCrc(frame);
		frame.putUnsignedShortLE(frame.length, crc);
		frame.length += 2;
		ByteCursor escapedBuffer = new ByteCursor();
		escapedBuffer.data = new byte[payload.length * 2 + 128];
		// The escaped bytes start at index 1, after the opening 126, and the 2 added to length
		// counts this byte and the closing 126.
		escapedBuffer.data[0] = 126;
		escapedBuffer.offset = offset;
		FrameCodec.escape(frame, escapedBuffer);
		escapedBuffer.offset = 0;
		escapedBuffer.length += 2;
		escapedBuffer.data[escapedBuffer.length - 1] = 126;
		PacketRouter.sendPacket(escapedBuffer);
		return true;
	}

	/**
	 * Scans while at least 10 bytes remain. A frame is taken from the current start through the
	 * next 126 byte, then unescaped, parsed and routed. A frame with no closing 126 is saved whole
	 * in inputBuffer, and fewer than 10 trailing bytes are also saved for the next call. The
	 * result is always 0.
	 */
	public final int processInput(ByteCursor buffer) {
		int combinedSize = this.inputBuffer.length + buffer.length;
		ByteCursor working = new ByteCursor(combinedSize);
		if (this.inputBuffer.length > 0) {
			TetherUtils.copyBytes(working.data, 0, this.inputBuffer.data, 0, this.inputBuffer.length);
			this.inputBuffer.data = null;
		}
		// The old inputBuffer.length is still needed here as the copy offset, so it is cleared
		// only afterwards.
		TetherUtils.copyBytes(working.data, this.inputBuffer.length, buffer.data, 0, buffer.length);
		this.inputBuffer.data = null;
		this.inputBuffer.length = 0;
		int start = 0;
		int remaining = working.length;
		byte[] scanData = working.data;
		while (remaining >= 10) {
			int end;
			// start stays where it is, so the frame that is cut keeps its leading 126 bytes.
			for (end = start; remaining > 0 && scanData[end] == 126; start += 0) {
				end++;
				remaining--;
			}
			while (remaining > 0 && scanData[end] != 126) {
				end++;
				remaining--;
			}
			if (remaining > 0) {
				end++;
				remaining--;
				ByteCursor escaped = new ByteCursor(end - start);
				TetherUtils.copyBytes(escaped.data, 0, scanData, start, end - start);
				TetherUtils.noOp();
				int maxFrame = escaped.length + 10;
				ByteCursor unescaped = new ByteCursor(maxFrame);
				FrameCodec.unescape(escaped, unescaped);
				ByteCursor cursor = new ByteCursor();
				int type = FrameCodec.parseFrame(unescaped, cursor);
				if (type == 0) {
					start = end;
				} else if (type >= 4) {
					PppControlHeader header = PppControlHeader.parse(cursor.data);
					if (header.code == 1 || header.code == 5) {
						ByteCursor response = new ByteCursor();
						if (header.code == 1) {
							buildResponse(cursor, null, 0, response);
						} else {
							buildAck(cursor, response);
						}
						queueForUsb(response, type);
					}
					start = end;
				} else {
					switch (type) {
					case 1:
						LcpHandler.handleMessage(cursor);
						start = end;
						break;
					case 2:
						IpConfigHandler.handleIpConfig(cursor);
						if (this.state == 1) {
							setState(2);
						}
						start = end;
						break;
					case 3:
						PacketRouter.dispatchPacket(cursor);
						start = end;
						break;
					default:
						start = end;
						break;
					}
				}
			} else {
				this.inputBuffer = new ByteCursor(working.length - start);
				TetherUtils.copyBytes(this.inputBuffer.data, 0, working.data, start, this.inputBuffer.length);
				start = end;
			}
		}
		if (remaining > 0 && remaining < 10) {
			this.inputBuffer = new ByteCursor(remaining);
			TetherUtils.copyBytes(this.inputBuffer.data, 0, working.data, start, remaining);
		}
		return 0;
	}

	public final void setState(int value) {
		this.state = value;
		// The condition reduces to value 2, and each such call sends a request even if the state
		// was already 2.
		if (this.state != 1 && this.state == 2) {
			IpConfigHandler.sendIpConfig();
		}
	}
}
