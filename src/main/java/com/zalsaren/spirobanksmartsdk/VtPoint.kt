/*
 * One immutable volume-time point, with volume in liters and time in seconds.
 */
package com.zalsaren.spirobanksmartsdk

class VtPoint(val volume_L: Float, val time_s: Float)
