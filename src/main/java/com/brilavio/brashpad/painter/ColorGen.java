/*
 * Callback mapping a position and two integer indices to a packed color.
 */
package com.brilavio.brashpad.painter;

public interface ColorGen {

	int gen(float x, float y, int hI, int vI);

}
