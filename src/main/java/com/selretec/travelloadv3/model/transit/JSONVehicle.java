/*
 * Holds one transit vehicle's descriptive strings and maps its type string onto VehicleType to
 * pick a display name, a map drawable id, a small drawable id and an MTI type string. Every
 * derived getter calls VehicleType.valueOf(type). So type must hold the exact name of a constant
 * such as BUS: any other string throws IllegalArgumentException, and null throws
 * NullPointerException. The object is Parcelable and writes and reads its five strings in one
 * fixed order.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.selretec.travelload.R;

public class JSONVehicle implements Parcelable{

	public String shortName;
	public  String name;
	public  String type;
	public  String agency_name;
	public  String agency_url;

	@Override
	public String toString() {
		return "JSONVehicel [shortName=" + shortName + ", name=" + name
				+ ", type=" + type + ", agency_name=" + agency_name
				+ ", agency_url=" + agency_url + "]";
	}

	/**
	 * Constant names must match the incoming type strings exactly, including case, because the
	 * getters resolve them with valueOf.
	 */
	public static enum VehicleType{
		RAIL, //	Generic rail service.
		METRO_RAIL, //	Metro services.
		SUBWAY, //	Underground urban rail system.
		TRAM, //	Tram or Streetcar.
		MONORAIL, //	Raised single-beam railways
		HEAVY_RAIL, //	High-capacity railways
		COMMUTER_TRAIN, //	Commuter trains.
		HIGH_SPEED_TRAIN, //	High-speed rail service.
		BUS, //	Bus services.
		INTERCITY_BUS, //	Intercity Bus
		TROLLEYBUS, //	Trolleybus services.
		SHARE_TAXI, //	Shared Taxi services
		FERRY, //	Ferry services.
		CABLE_CAR, //	Aerial Trams, Cable Cars.
		GONDOLA_LIFT, //	Aerial Lift, Gondola Lifts, Suspended Cable Car, Airtrams.
		FUNICULAR, //	Funiculars
		OTHER, // Any vehicle not defined by the type
	}


	public String getName(){
		VehicleType t = VehicleType.valueOf(type);
		switch (t) {
		case CABLE_CAR:
		case COMMUTER_TRAIN:
		case BUS:
		case FUNICULAR:
		case GONDOLA_LIFT:
		case INTERCITY_BUS:
		case METRO_RAIL:
		case MONORAIL:
		case SUBWAY:
		case TRAM:
			if(!name.equals(shortName))
				return name+" "+shortName;
			else
				return shortName;
		case RAIL:
		case HEAVY_RAIL:
		case FERRY:
		case HIGH_SPEED_TRAIN:
		case OTHER:
		case SHARE_TAXI:
		case TROLLEYBUS:
		default:
			return shortName;
		}
	}

	public int getMapIcon(){
		int s;
		VehicleType t = VehicleType.valueOf(type);
		switch (t) {
		case BUS:
		case INTERCITY_BUS:
			s = R.drawable.map_bus;
			break;
		case FERRY:
			s = R.drawable.map_ship;
			break;
		case FUNICULAR:
		case CABLE_CAR:
		case COMMUTER_TRAIN:
		case GONDOLA_LIFT:
		case HEAVY_RAIL:
		case METRO_RAIL:
		case MONORAIL:
		case RAIL:
		case HIGH_SPEED_TRAIN:
		case SUBWAY:
		case TRAM:
			s = R.drawable.map_rail;
			break;
		// Only TROLLEYBUS, SHARE_TAXI and OTHER reach this default pin, since every other constant
		// is listed above.
		default:
			s = R.drawable.pin_default;
			break;
		}
		return s;
	}

	public int getSmallIcon(){
		int s;
		VehicleType t = VehicleType.valueOf(type);
		switch (t) {
		case BUS:
		case INTERCITY_BUS:
			s = R.drawable.bus_small;
			break;
		case FERRY:
			s = R.drawable.ship_small;
			break;
		case FUNICULAR:
		case CABLE_CAR:
		case COMMUTER_TRAIN:
		case GONDOLA_LIFT:
		case HEAVY_RAIL:
		case METRO_RAIL:
		case MONORAIL:
		case RAIL:
		case HIGH_SPEED_TRAIN:
		case SUBWAY:
		case TRAM:
			s = R.drawable.rail_small;
			break;
		// TROLLEYBUS, SHARE_TAXI and OTHER get 0 instead of a drawable id.
		default:
			s = 0;
			break;
		}
		return s;
	}
	
	/**
	 * Returns "RAILBUS" for both bus types and "RAILSHIP" for FERRY. FERRY falls into default,
	 * which only breaks and keeps the value. Every other type gets null.
	 */
	public String getMtiType(){
		VehicleType t = VehicleType.valueOf(type);
		String s = null;
		switch (t) {
		case BUS:
		case INTERCITY_BUS:
			s="RAILBUS";
			break;
		case FERRY:
			s="RAILSHIP";
		default:
			break;
		}
		return s;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(shortName);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(agency_name);
		dest.writeString(agency_url);
	}

	public static final Parcelable.Creator<JSONVehicle> CREATOR = new Parcelable.Creator<JSONVehicle>() {
		@Override
		public JSONVehicle createFromParcel(Parcel source) {
			return new JSONVehicle(source);
		}
		@Override
		public JSONVehicle[] newArray(int size) {
			return new JSONVehicle[size];
		}
	};
	
	private JSONVehicle(Parcel in){
		shortName = in.readString();
		name = in.readString();
		type = in.readString();
		agency_name = in.readString();
		agency_url = in.readString();
	}
	
	public JSONVehicle() {
	}

}
