/*
 * Stand-in for the AMap search SDK's GeocodeResult, written from the app's callers: the result
 * of a forward geocoding, which the app never asks for, so the stand-in makes none.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
