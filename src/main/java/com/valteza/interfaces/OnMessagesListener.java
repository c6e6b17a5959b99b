/*
 * Callback receiving any message object together with an Aid_ServerSocket.socketServer.
 */
package com.valteza.interfaces;

import com.h.y.tool.Aid_ServerSocket;

public interface OnMessagesListener {
    void Message(Object x, Aid_ServerSocket.socketServer c);
}
