/*
 * Callbacks for each device edge turned upward, each returning a boolean.
 */
package com.telverel.galaxysender;

public interface OrientationListener {
		public boolean onBottomUp();
		public boolean onRightUp();
		public boolean onTopUp();
		public boolean onLeftUp();
}
