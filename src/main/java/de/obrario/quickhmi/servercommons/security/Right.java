/*
 * One RIGHTS row kept in plain fields: setters fill id, name and the system and super-user flags,
 * and only the id has a getter.
 */
package de.obrario.quickhmi.servercommons.security;

/**
 * One RIGHTS row of the security db.
 */
public class Right {
	private long id;
	private String name;
	private boolean system;
	private boolean superUser;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setSystem(boolean system) {
		this.system = system;
	}

	public final void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}
}
