/*
 * Holds only the speaker's function name, which toBean fills from key "function_name".
 */
package com.solnovik.confpal.c.model;

/** The part a speaker has in a session or presentation. */
public class Talk {
	private String functionName;

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
}
