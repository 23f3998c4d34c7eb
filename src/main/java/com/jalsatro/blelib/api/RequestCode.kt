package com.jalsatro.blelib.api

/** A list of BLE Server Request Codes */
enum class RequestCode(val value: Int)
{
	/**
	 * Codes are given explicitly, so reordering or adding entries does not change an existing
	 * value.
	 */
	FETCH_PUB_KEY(1)
}
