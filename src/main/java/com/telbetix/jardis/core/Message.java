/*
 * Marker type for the protocol messages passed to Handler.consume and Handler.receive.
 */
package com.telbetix.jardis.core;

public interface Message {

}
