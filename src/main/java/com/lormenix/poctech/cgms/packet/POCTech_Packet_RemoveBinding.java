/*
 * Builds the fixed request for command code 0x58 and accepts a reply under that code when its
 * checksum is valid. The class registers itself for parsing when loaded, and isAddSubClass keeps
 * it to one registration.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

public class POCTech_Packet_RemoveBinding extends POCTech_Packet_Base{
    private static final byte POCTECH_BLE_PROC = 0x58;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_RemoveBinding.class);
            isAddSubClass = true;
        }
    }

	//public method
    public POCTech_Packet_RemoveBinding(){}

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        try {
            byte[] packet = new byte[3];
            ByteBuffer bb = ByteBuffer.wrap(packet);
            bb.put(POCTECH_BLE_PROC);
            bb.put((byte)0x55);
            bb.put((byte)0xaa);
            // 0x58 + 0x55 + 0xAA = 0x157, so the appended byte is 0x57 and the packet is 58 55 AA
            // 57.
            packet = addCheckSum(packet);

            return packet;
        } catch (Exception e) {
            return null;
        }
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
