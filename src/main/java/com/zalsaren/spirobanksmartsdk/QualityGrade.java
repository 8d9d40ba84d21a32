/*
 * Session grades; NOT_APPLICABLE lies outside the graded scale of A–F and U.
 */
package com.zalsaren.spirobanksmartsdk;

/**
 * Grade of a session of trials, from A (best) to F; U is usable but not acceptable.
 */
public enum QualityGrade {
    A, B, C, D, E, F, U, NOT_APPLICABLE
}
