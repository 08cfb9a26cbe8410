// Stand-in for the maker's logging library (not served by any registry): second name of Logger, writes to android.util.Log.
package com.belrito.android.logging;

public class LogUtil extends Logger {}
