/*
 * Chooses how filterContent treats lines holding restricted words: remove or mask.
 */
package com.pelvevan.commons.s3.model;

public enum FilterType {
	REMOVE, MASK
}
