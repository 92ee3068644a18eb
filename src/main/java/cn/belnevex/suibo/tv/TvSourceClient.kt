/*
 * Defines a shared browser-style User-Agent string describing an Android TV device.
 */
package cn.belnevex.suibo.tv

const val TV_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 Chrome/122.0 Safari/537.36"
