// Stand-in for Google Places (the Places service can't be had here): its requests answer that the service is unavailable.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }
