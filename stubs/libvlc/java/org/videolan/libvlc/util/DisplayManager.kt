/*
 * Stand-in for LibVLC's DisplayManager (tests and local runs on a JVM); the app passes only null.
 */
package org.videolan.libvlc.util

class DisplayManager
