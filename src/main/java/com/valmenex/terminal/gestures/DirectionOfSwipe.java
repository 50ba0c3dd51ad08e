/*
 * Directions of a one-finger swipe, stored so the repeat timer can replay it.
 */
package com.valmenex.terminal.gestures;

enum DirectionOfSwipe {
	RightToLeft,
	LeftToRight,
	TopToBottom,
	BottomToTop
}
