/*
 * Maps the message-box button ids below to fixed English labels and returns an empty string for
 * any other id; langIndex is accepted but not used, so every language gets the same text.
 */
package com.dordenix.angelica;

public class PlatformString
{
	public static final int MB_OK = 0;
    public static final int MB_CANCEL = 1;
    public static final int MB_YES = 2;
    public static final int MB_NO = 3;

	public static CharSequence GetString(int langIndex, int id)
	{
        switch (id) {
            case MB_OK -> {
                return "OK";
            }
            case MB_CANCEL -> {
                return "Cancel";
            }
            case MB_YES -> {
                return "Yes";
            }
            case MB_NO -> {
                return "No";
            }
            default -> {
                return "";
            }
        }
	}
}
