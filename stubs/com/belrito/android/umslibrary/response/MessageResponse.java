// Stand-in for the maker's UMS library (not served by any registry): the response body of a message fetch.
package com.belrito.android.umslibrary.response;

public class MessageResponse {
}
