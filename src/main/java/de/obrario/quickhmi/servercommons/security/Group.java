package de.obrario.quickhmi.servercommons.security;

import java.util.ArrayList;

/**
 * One GROUPS row of the security db, with the rights that GROUP_RIGHTS assigns to it.
 */
public class Group {
	private long id;
	private String name;
	private String remark;
	private ArrayList<Right> rights = new ArrayList<Right>();

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final ArrayList<Right> getRights() {
		return rights;
	}
}
