// Stand-in for the maker's logging library (not served by any registry): second name of logging.Logger, writes to android.util.Log.
package com.belrito.android.log;

public class Logger extends com.belrito.android.logging.Logger {}
