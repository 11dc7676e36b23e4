/*
 * Stores a named set of favourite routes as a ", "-joined id string plus Gson JSON of route names
 * grouped by type, along with an order value. The second constructor builds both strings from an
 * id list and a map such as groupByType produces. getRouteIds parses the id string back and caches
 * the list, while routesList is only a runtime holder set by callers.
 */
package ua.in.citybus.model;

import android.text.TextUtils;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;

/**
 * Favorite route set
 */

@Entity public class FavRoute {

	private long    id;
	private String  name;
	private String  routes;
	private String  routeNamesJSON;
	private int order = 0;

	// runtime cache
	private ArrayList<Long> routeIDs;
	private List<Route> routesList;

	// empty constructor for ObjectBox
	public FavRoute() {}

	public FavRoute( String name, String routes, String routeNamesJSON ) {
		this.name = name;
		this.routes = routes;
		this.routeNamesJSON = routeNamesJSON;
	}

	public FavRoute( String name, ArrayList<Long> routeIDs,
	                 androidx.collection.ArrayMap<Integer, List<String>> routeNames ) {
		this.name = name;
		this.routeIDs = routeIDs;
		// The ", " separator must match the one getRouteIds splits on; ids [12, 34] become "12,
		// 34" and parse back to [12, 34].
		this.routes = TextUtils.join( ", " , routeIDs );
		this.routeNamesJSON = CityBusApplication.getGson().toJson(routeNames);
	}

	/**
	 * Keeps each type's names in input order: routes A (type 1), B (type 2), C (type 1) give {1:
	 * [A, C], 2: [B]}, with names already trimmed by Route.getName.
	 */
	public static androidx.collection.ArrayMap<Integer, List<String>> groupByType( List<Route> routes ) {
		androidx.collection.ArrayMap<Integer, List<String>> routeNames = new androidx.collection.ArrayMap<>();
		List<String> list;
		int type;
		for ( Route route : routes ) {
			type = route.getType();
			if ( !routeNames.containsKey( type ) ) {
				routeNames.put( type, new ArrayList<>() );
			}
			list = routeNames.get( type );
			list.add(route.getName());
		}
		return routeNames;
	}

	public long  getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int   getOrder() {
		return order;
	}

	public ArrayList<Long> getRouteIds() {
		if ( null == routeIDs ) {
			String[] routesStr = TextUtils.split(routes, ", ");
			routeIDs = new ArrayList<>(routesStr.length);
			for ( String routeStr : routesStr ) {
				routeIDs.add(Long.valueOf(routeStr));
			}
		}
		return routeIDs;
	}

	String getRouteNamesJSON() {
		return routeNamesJSON;
	}

	public String getRoutes() {
		return routes;
	}

	public List<Route> getRoutesList() {
		return routesList;
	}

	// setters
	public void  setId( long id ) {
		this.id = id;
	}

	public void  setOrder( int order ) {
		this.order = order;
	}

	public void setRoutesList(List<Route> routesList) {
		this.routesList = routesList;
	}
}
