/*
 * Contract for close data: each implementation supplies the id of its popup.
 */
package com.lormenix.anydana.popup;

public interface PopupCloseBaseData {

    String getPopupId();

}
