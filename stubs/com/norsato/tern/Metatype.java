// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 字段类型. */
public enum Metatype {
	STRING
}
