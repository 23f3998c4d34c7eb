/*
 * Message content kinds; GattMessagePacketV2 sends the ordinal in four header bits, so entry order
 * is part of the wire format.
 */
package com.jalsatro.blelib.api

enum class ContentType {
    BINARY,
    PLAIN_TEXT,
    JSON,
    NUMERIC,

    REQUEST_CODE,
    RESPONSE_CODE,
    PUBLIC_RSA_KEY,
    AES_KEY,
    AES_IV,
    CHALLENGE
}
