// Stand-in for the Doubango engine class NgnTimer (no media, in-memory): a java.util.Timer.
package org.doubango.ngn.utils;

import java.util.Timer;

public class NgnTimer extends Timer {
}
