/*
 * Builds the request for command code 0x48 from a serial number, and accepts a reply under that
 * code when its checksum is valid. Registering this class also registers the NotionlyCGMData
 * parser, so pasing recognizes code 0x44 as well.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

public class POCTech_Packet_Handshake extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x48;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_Handshake.class);
            isAddSubClass = true;
        }
        POCTech_Packet_NotionlyCGMData.addAubClass();
    }

	//variable
    private String sirialNumber;

	//public method
    public POCTech_Packet_Handshake() {}
    public POCTech_Packet_Handshake(String sirialNumber) {
        this.sirialNumber = sirialNumber;
    }
    public void setSirialNumber(String sirialNumber) {
        this.sirialNumber = sirialNumber;
    }

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        // A null serial, or one that is not exactly 10 characters, yields null. Otherwise the
        // packet is the code byte, the serial's bytes in the platform default charset and the
        // checksum: 12 bytes in all. If the serial encodes to more than 10 bytes, the put
        // overflows the buffer, which is caught and also returns null.
        if (sirialNumber != null && sirialNumber.length() == 10) {
            try {
                byte[] packet = new byte[11];
                ByteBuffer bb = ByteBuffer.wrap(packet);
                bb.put(POCTECH_BLE_PROC);
                bb.put(sirialNumber.getBytes());

                packet = addCheckSum(packet);

                return packet;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean setResponsePacket(byte[] responsePacket) {
        try {
            boolean check = validCheckSum(responsePacket);
            return check;
        } catch (Exception e) {
            return false;
        }
    }
}
