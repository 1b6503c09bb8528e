/*
 * Builds the request for command code 0x55 that asks for one reading by its dataNo. Whenever
 * addAubClass runs, it also registers the reply parser for code 0x47, so the answer can be parsed.
 * A reply under this class's own code is accepted on its checksum alone.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

public class POCTech_Packet_RequestRetransmissionData extends POCTech_Packet_Base {
    private static final byte POCTECH_BLE_PROC = 0x55;
    public static boolean isAddSubClass = false;
    static {
        addAubClass();
    }
    public static void addAubClass() {
        if (!isAddSubClass) {
            addSubClass(POCTECH_BLE_PROC, POCTech_Packet_RequestRetransmissionData.class);
            isAddSubClass = true;
        }
        POCTech_Packet_ResponseRetransmissionData.addAubClass();
    }

    private int dataNo = 0;

	//public method
    public POCTech_Packet_RequestRetransmissionData(){}
    public POCTech_Packet_RequestRetransmissionData(int dataNo) {
        this.dataNo = dataNo;
    }
    public void setDataNo(int dataNo) {
        this.dataNo = dataNo;
    }

	//override method
    @Override
    public byte[] getRequestPacket() {
        commCode = POCTECH_BLE_PROC;
        try {
            byte[] packet = new byte[3];
            ByteBuffer bb = ByteBuffer.wrap(packet);
            bb.put(POCTECH_BLE_PROC);
            // dataNo is sent as two big-endian bytes and only the low 16 bits survive. For
            // example, 300 becomes 01 2C and the packet is 55 01 2C 82, while 70000 would be sent
            // as 11 70.
            bb.put((byte)((dataNo >> 8) & 0xff));
            bb.put((byte)(dataNo & 0xff));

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
