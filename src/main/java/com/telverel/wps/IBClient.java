/*
 * Holds TRI_BOOL, a three-valued switch (false, true, default), which SetPlayImage takes as
 * keepAspect.
 */
package com.telverel.wps;

public class IBClient {
	public enum TRI_BOOL { TB_FALSE, TB_TRUE, TB_DEFAULT }
}
