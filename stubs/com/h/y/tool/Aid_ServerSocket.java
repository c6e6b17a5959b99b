// Stand-in for com.h.y.tool.Aid_ServerSocket of the iApp runtime library (not to be had here): the tree uses the type socketServer only.
package com.h.y.tool;

public class Aid_ServerSocket {

	public static class socketServer {
	}
}
