/*
 * Pairs each gender with its integer code, 0 or 1. fromInt returns the first constant whose code
 * matches, scanning in declaration order.
 */
package com.zalsaren.spirobanksmartsdk;

public enum Gender {
    MALE(0),
    FEMALE(1);
    public int value;
    Gender(int value){
        this.value = value;
    }

    /**
     * Unknown codes give null, which Patient rejects.
     */
    public static Gender fromInt(int value) {
        for (Gender gender : Gender.values()) {
            if (gender.value == value) {
                return gender;
            }
        }
        return null;
    }
}
