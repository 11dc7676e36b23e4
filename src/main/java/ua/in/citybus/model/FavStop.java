/*
 * Persists one favourite stop by its stop id with a name and an order value that starts at 0; the
 * id is filled in when ObjectBox stores it.
 */
package ua.in.citybus.model;

import io.objectbox.annotation.Entity;

/**
 *  Favorite stop record
 */

@Entity public class FavStop {

    private long id;
	private String name;
	private int  order = 0;
	private long stopId;
	
	public FavStop() {
	}

	public FavStop( String name, long stopId ) {
		this.stopId = stopId;
		this.name = name;
	}

	public long getId() {
		return id;
	}
	public String getName() { return name; }
	public int  getOrder() { return order; }
	public long getStopId() { return stopId; }

	public void setId( long id ) {
		this.id = id;
	}
	public void setOrder( int order ) {
		this.order = order;
	}
}
