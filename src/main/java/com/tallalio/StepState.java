/*
 * Mutable pair of a step's state character and its attempt count.
 */
package com.tallalio;

public final class StepState {

    int attempts;
    char state;

    public StepState() {
    }
}
