/*
 * Names the two app stores the code can tell apart.
 */
package com.cyrilix;

public enum StoreType {
	GOOGLEPLAY,
	AMAZON
}
