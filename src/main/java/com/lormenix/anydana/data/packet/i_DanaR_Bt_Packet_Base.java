/*
 * Contract for packets offering initBtResponse setup and getBtRequest request bytes.
 */
package com.lormenix.anydana.data.packet;

public interface i_DanaR_Bt_Packet_Base {
    void initBtResponse();
    byte[] getBtRequest();
}
