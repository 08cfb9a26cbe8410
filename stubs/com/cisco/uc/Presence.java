// Stand-in for Cisco's UC presence library (not served by any registry): one presence update.
package com.cisco.uc;

public class Presence {
}
