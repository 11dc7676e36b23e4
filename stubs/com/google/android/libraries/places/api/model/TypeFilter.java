// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }
