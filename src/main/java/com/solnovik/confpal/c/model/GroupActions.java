/*
 * Holds one action offered on a group: its own id, an int action code, a display name and the
 * owning group's id, which toBean reads from key "group_id".
 */
package com.solnovik.confpal.c.model;

/** An action offered on a group. */
public class GroupActions {
	private int id;
	private int action;
	private String name;
	private int groupId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
