package com.seltezo.xwd;

/**
 * The characters that stand for rebus squares in a grid. Readers hand them out in array order,
 * and the array's length is the number of rebuses a grid may hold. None of them is a letter,
 * digit, space or any other character the grid formats use, and none changes with case.
 */
public interface RebusConstants {

	char[] REBUS_INPUTS = { '!', '@', '$', '%', '&', '*', '+', '=', '?', '^', '~', '|' };

}
