// Small working replacement of the com.baoyz swipe menu list (not served by any registry): only the members the app calls.
package com.baoyz.swipemenulistview;

/**
 * 为每一行建菜单
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
