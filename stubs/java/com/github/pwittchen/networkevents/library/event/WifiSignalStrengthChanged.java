// Stand-in for NetworkEvents' WifiSignalStrengthChanged event (connectivity helper; not available here).
package com.github.pwittchen.networkevents.library.event;

public class WifiSignalStrengthChanged {
}
