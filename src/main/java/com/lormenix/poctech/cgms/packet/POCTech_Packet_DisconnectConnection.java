/*
 * Builds the fixed request for command code 0x45 and accepts a reply under that code only when its
 * checksum is valid. The class registers itself for parsing when loaded, and isAddSubClass keeps
 * it to one registration.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

public class POCTech_Packet_DisconnectConnection extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x45;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_DisconnectConnection.class);
            isAddSubClass = true;
        }
    }

    public POCTech_Packet_DisconnectConnection(){}

	//override
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        try {
            byte[] packet = new byte[3];
            ByteBuffer bb = ByteBuffer.wrap(packet);
            bb.put(POCTECH_BLE_PROC);
            bb.put((byte)0x55);
            bb.put((byte)0xaa);
            // 0x45 + 0x55 + 0xAA = 0x144, so the byte keeps 0x44 and the packet is 45 55 AA 44.
            packet = addCheckSum(packet);

            return packet;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean setResponsePacket(byte[] responsePacket) {
        try {
            // Any exception from the check counts as a rejection.
            boolean check = validCheckSum(responsePacket);
            return check;
        } catch (Exception e) {
            return false;
        }
    }
}
