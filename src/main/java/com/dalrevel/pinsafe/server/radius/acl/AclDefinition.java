package com.dalrevel.pinsafe.server.radius.acl;

/**
 * One ACL rule of a group in the ACL file: its name attribute and its text.
 */
public class AclDefinition {
	private String name;
	private String defintion;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefintion() {
		return defintion;
	}

	public void setDefintion(String defintion) {
		this.defintion = defintion;
	}

	@Override
	public String toString() {
		return name + "=" + defintion;
	}
}
