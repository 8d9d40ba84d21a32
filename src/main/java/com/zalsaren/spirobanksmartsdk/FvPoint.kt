/*
 * Holds one flow value and one volume value, both read-only.
 */
package com.zalsaren.spirobanksmartsdk

class FvPoint(val flow_Ls: Float, val volume_L: Float)
