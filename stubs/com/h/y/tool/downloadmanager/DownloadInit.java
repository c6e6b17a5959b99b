// Stand-in for com.h.y.tool.downloadmanager.DownloadInit of the iApp runtime library (not to be had here): the tree uses the type only.
package com.h.y.tool.downloadmanager;

public class DownloadInit {
}
