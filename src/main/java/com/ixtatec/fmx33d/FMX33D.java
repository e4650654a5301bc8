/*
 * Entry class; it inherits all behaviour from GameMidlet unchanged.
 */
package com.ixtatec.fmx33d;

import unnamed.GameMidlet;

public class FMX33D extends GameMidlet {
}
