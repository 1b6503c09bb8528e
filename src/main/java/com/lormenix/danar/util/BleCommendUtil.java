package com.lormenix.danar.util;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Builds and opens BLE frames. The code holds no cipher, so the body travels in plain text.
 *
 * Frame: A5 A5 | L | body | CRC hi | CRC lo | 5A 5A
 * - body = [type, opcode, payload...]; L = body length (type + opcode + payload), at most 0x7F
 *   because BTCommUtil reads the length byte signed. A frame is L + 7 bytes.
 * - CRC = BtCommendUtil.GenerateCrc over the body only (the BT frame CRC, seed 0), high byte
 *   first, as in BtCommendUtil.getCommByte.
 * - With L counting the body, BTCommUtil's end test (buf[2] <= endIdx - 4) skips any 5A 5A
 *   inside the body or the CRC, so no byte needs escaping.
 *
 * Type bytes:
 * - 0x01: handshake request from the app: message 0 [01 00 name(ASCII)], 1 [01 01],
 *   208 [01 D0 p0 p1] (stored passkey), 209 [01 D1] (passkey request).
 * - 0xA1: packet request from the app: [A1 opcode getRequest()...].
 * - From the pump: 0x02 handshake reply, 0xB2 response, 0xC3 notification (BTCommUtil,
 *   DanaR_Packet_Base.pasingResponse).
 */
public class BleCommendUtil {

	public static final byte PACKET_START = (byte) 0xA5;
	public static final byte PACKET_END = (byte) 0x5A;

	public static final byte TYPE_HANDSHAKE_REQUEST = (byte) 0x01;
	public static final byte TYPE_PACKET_REQUEST = (byte) 0xA1;

	private static BleCommendUtil mInstance = null;

	public static BleCommendUtil getInstance() {
		if (mInstance == null) {
			mInstance = new BleCommendUtil();
		}
		return mInstance;
	}

	/**
	 * msgOrOpcode 0, 1, 208 and 209 are handshake messages, anything else is a packet opcode
	 * (no request packet uses those four numbers). Message 0 carries deviceName; the others carry
	 * params, which may be null.
	 */
	public byte[] getEncryptionPacket(Context context, int msgOrOpcode, byte[] params, String deviceName) {
		boolean isHandshake = msgOrOpcode == 0 || msgOrOpcode == 1 || msgOrOpcode == 208 || msgOrOpcode == 209;

		byte[] payload = params;
		if (msgOrOpcode == 0) {
			payload = deviceName == null ? null : deviceName.getBytes(Charset.forName("US-ASCII"));
		}
		int payloadLength = payload == null ? 0 : payload.length;

		byte[] body = new byte[2 + payloadLength];
		body[0] = isHandshake ? TYPE_HANDSHAKE_REQUEST : TYPE_PACKET_REQUEST;
		body[1] = (byte) (msgOrOpcode & 0xFF);
		if (payloadLength > 0) {
			System.arraycopy(payload, 0, body, 2, payloadLength);
		}

		int crc = BtCommendUtil.GenerateCrc(body, body.length) & 0xFFFF;

		byte[] frame = new byte[body.length + 7];
		frame[0] = PACKET_START;
		frame[1] = PACKET_START;
		frame[2] = (byte) body.length;
		System.arraycopy(body, 0, frame, 3, body.length);
		frame[3 + body.length] = (byte) ((crc >> 8) & 0xFF);
		frame[4 + body.length] = (byte) (crc & 0xFF);
		frame[5 + body.length] = PACKET_END;
		frame[6 + body.length] = PACKET_END;
		return frame;
	}

	/**
	 * Takes a whole frame as BTCommUtil cuts it and returns the body [type, opcode, payload...],
	 * or null when the markers, the length or the CRC do not match. Only the first end byte is
	 * checked: when the CRC ends in 5A, BTCommUtil may cut the frame one byte early.
	 */
	public byte[] getDescriptionPacket(Context context, byte[] frame) {
		if (frame == null || frame.length < 8 || frame[0] != PACKET_START || frame[1] != PACKET_START) {
			return null;
		}
		int length = frame[2] & 0xFF;
		if (length < 2 || frame.length < length + 6 || frame[5 + length] != PACKET_END) {
			return null;
		}

		byte[] body = new byte[length];
		System.arraycopy(frame, 3, body, 0, length);

		int crc = BtCommendUtil.GenerateCrc(body, length) & 0xFFFF;
		int received = ((frame[3 + length] & 0xFF) << 8) | (frame[4 + length] & 0xFF);
		if (crc != received) {
			return null;
		}
		return body;
	}
}
