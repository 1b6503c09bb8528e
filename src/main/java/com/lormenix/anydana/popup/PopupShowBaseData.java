/*
 * Marker contract for popup show data; it declares no members.
 */
package com.lormenix.anydana.popup;

public interface PopupShowBaseData {

}
