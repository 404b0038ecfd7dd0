/*
 * Receiver built on BaseReceiver, passing it a fixed name string.
 */
package com.drarivio.lschamber;

import com.drarivio.c2dmsupport.BaseReceiver;

public class C2DMReceiver extends BaseReceiver {

	public C2DMReceiver() {
		super("DemoApp Receiver");
	}

}
