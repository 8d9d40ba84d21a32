/*
 * Maps ethnicity categories to the integer codes 18 to 23; fromInt scans the constants and returns
 * NOT_DEFINED for any unknown code, such as 5.
 */
package com.zalsaren.spirobanksmartsdk;

public enum Ethnicity {
    CAUCASIAN(18),
    AFRICAN_AMERICAN(19),
    NORTH_EAST_ASIAN(20),
    SOUTH_EAST_ASIAN(21),
    OTHER(22),
    NOT_DEFINED(23);
    public int value;
    Ethnicity(int value){
        this.value = value;
    }

    public static Ethnicity fromInt(int value) {
        for (Ethnicity code : Ethnicity.values()) {
            if (code.value == value) {
                return code;
            }
        }
        return Ethnicity.NOT_DEFINED;
    }
}
