/*
 * Request and response for command byte 0x53. The request is the command byte followed by 0x55 and
 * 0xAA, passed through addCheckSum. The response counts as accepted when validCheckSum passes. The
 * static block hands the command byte and this class to POCTech_Packet_Base.addSubClass once.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

public class POCTech_Packet_StartInitialization extends POCTech_Packet_Base {
    final private static byte POCTECH_BLE_PROC = 0x53;
    public static boolean isAddSubClass = false;

    static{
        addAubClass();
    }

    public static void addAubClass(){
        if(!isAddSubClass) {
            POCTech_Packet_Base.addSubClass( POCTECH_BLE_PROC, POCTech_Packet_StartInitialization.class );
            isAddSubClass = true;
        }
    }

    @Override
    public byte[] getRequestPacket()
    {
        commCode = POCTECH_BLE_PROC;
        try{
            byte[] packet = new byte[3];
            ByteBuffer buffer = ByteBuffer.wrap( packet );
            buffer.put( POCTECH_BLE_PROC );
            buffer.put( (byte)0x55 );
            buffer.put( (byte)0xAA );
            return addCheckSum( packet );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    @Override
    protected boolean setResponsePacket( byte[] packet )
    {
        // Any exception from the checksum check is reported as false, the same as a mismatch.
        try
        {
            if( validCheckSum( packet ) )
            {
                return true;
            }
        }
        catch( Exception e )
        {
        }

        return false;
    }
}
