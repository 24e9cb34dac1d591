/*
 * Converts a geo fence between typed fields and pipe-separated text: type 0 is a centre latitude,
 * longitude and integer radius, and type 1 is a start point, an end point, pass-by points and
 * brace-wrapped way points. Two constructors fill the fields directly, the (type, string) one
 * parses text, and getFenceData writes the fields back out. Each type uses only its own fields, so
 * getters for the other type return zeros, nulls or empty lists.
 */
package com.zenrivo.watchcontrol.item;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GeoFenceData {
	private static final String VALUE_SEPARATOR = "|";
	private static final String VALUE_LATLNG_SEPARATOR = ",";
	private static final String VALUE_POINT_START_SEPARATOR = "{";
	private static final String VALUE_POINT_END_SEPARATOR = "}";
	private static final int TYPE_LOCATION = 0;  //圆形
	private static final int TYPE_PATH = 1;

    private int mType;
    private LatLng mStartLatLng;
    private LatLng mEndLatLng;
    private List<LatLng> mPassBy = new ArrayList<LatLng>();
    private List<LatLng> mWayPoints = new ArrayList<LatLng>();

	private double mLatitude;
	private double mLongitude;
	private int mRadiu;

	public GeoFenceData(double lat, double lon, int radiu) {
		mType = TYPE_LOCATION;
		this.mLatitude = lat;
		this.mLongitude = lon;
		this.mRadiu = radiu;
	}

	/**
	 * Type values other than 0 and 1 leave every field at its default. For type 0,
	 * "22.5|113.9|500" gives latitude 22.5, longitude 113.9 and radius 500; fewer than three
	 * fields leave all three at 0.
	 */
	public GeoFenceData(int type, String string) {
		mType = type;
		if (type == TYPE_LOCATION) {
			String[] str = string.split("\\" + VALUE_SEPARATOR);
			if (str.length >= 3) {
				mLatitude = Double.parseDouble(str[0]);
				mLongitude = Double.parseDouble(str[1]);
				mRadiu = Integer.parseInt(str[2]);
			}
		}
		else if (type == TYPE_PATH) {
			prasePathTypeData(string);
		}
	}

    /**
     * Keeps the given lists themselves, so later changes by the caller show through getPassBy and
     * getWayPoint; null lists are skipped on output.
     */
    public GeoFenceData(LatLng start, LatLng end, List<LatLng> passby, List<LatLng> waypoints) {
        mType = TYPE_PATH;
        this.mStartLatLng = start;
        this.mEndLatLng = end;
        this.mPassBy = passby;
        this.mWayPoints = waypoints;
    }

	public LatLng getPointLatLng() {
		return new LatLng(mLatitude, mLongitude);
	}

	public int getRadius() {
		return mRadiu;
	}

    public LatLng getStartLatLng() {
        return mStartLatLng;
    }

    public LatLng getEndLatLng() {
        return mEndLatLng;
    }

    public List<LatLng> getPassBy() {
        return mPassBy;
    }

    public List<LatLng> getWayPoint() {
        return mWayPoints;
    }

	public String getFenceData() {
		String str = null;
		switch (mType) {
			case TYPE_LOCATION:
				str = getLocationTypeData();
				break;
            case TYPE_PATH:
                str = getPathTypeData();
                break;
		}

		return str;
	}

	/**
	 * Builds text only when latitude, longitude and radius are all nonzero: 22.5, 113.9, 500 gives
	 * "22.5|113.9|500", but any zero value, even a real 0.0 coordinate, yields null.
	 */
	private String getLocationTypeData() {
		String str = null;
		StringBuilder stringBuilder = new StringBuilder();
		if (mLatitude != 0) {
			stringBuilder.append(Double.toString(mLatitude));
			if (mLongitude != 0) {
				stringBuilder.append(VALUE_SEPARATOR + Double.toString(mLongitude));
				if (mRadiu != 0) {
					stringBuilder.append(VALUE_SEPARATOR + Integer.toString(mRadiu));
					str = stringBuilder.toString();
				}
			}
		}

		return str;
	}

    /**
     * Needs both start and end, else null. The text is start|end, then |point per pass-by point,
     * then one | and each way point as {lat,lon} with nothing between them, e.g.
     * "1.0,2.0|3.0,4.0|5.0,6.0|{7.0,8.0}{9.0,10.0}".
     */
    private String getPathTypeData() {
        String result = "";
        if (mStartLatLng != null) {
            result = result.concat(getLatLngString(mStartLatLng));
            if (mEndLatLng != null) {
                result = result.concat(VALUE_SEPARATOR + getLatLngString(mEndLatLng));
                if (mPassBy == null || mPassBy.size() == 0) {
                } else {
                    for (LatLng latlng : mPassBy) {
                        result = result.concat(VALUE_SEPARATOR + getLatLngString(latlng));
                    }
                }

                if (mWayPoints != null && mWayPoints.size() != 0) {
                    result = result.concat(VALUE_SEPARATOR);
                    for (LatLng latlng : mWayPoints) {
                        result = result.concat(VALUE_POINT_START_SEPARATOR + getLatLngString(latlng) + VALUE_POINT_END_SEPARATOR);
                    }
                } 
            } else {
                return null;
            }

        } else {
            return null;
        }

        return result;
    }

    /**
     * A null point gives null; a point with latitude or longitude equal to 0 gives the empty
     * string instead of a coordinate pair.
     */
    private String getLatLngString(LatLng latlng) {
        String result = "";
        if (latlng == null) {
            result = null;
        } else {
            if (latlng.latitude != 0 && latlng.longitude != 0) {
                result = result.concat(Double.toString(latlng.latitude)).concat(VALUE_LATLNG_SEPARATOR);
                result = result.concat(Double.toString(latlng.longitude));
            }
        }

        return result;
    }

	private void prasePathTypeData(String data) {
		String[] str = data.split("\\" + VALUE_SEPARATOR);
		// A last field starting with a brace holds the way points; fewer than two fields leave
		// the path empty.
		boolean hasWayPoints = str.length > 0 && str[str.length - 1].startsWith(VALUE_POINT_START_SEPARATOR);
		// Exactly start|end|{...} takes the way points directly; longer input fills pass-by points
		// from index 2 up to, but not including, a trailing brace field, so "a|b|c|{d}{e}" gives
		// pass-by [c] and way points [d, e].
		if (str.length == 3 && hasWayPoints) {
			mStartLatLng = parseLatLngString(str[0]);
			mEndLatLng = parseLatLngString(str[1]);
			mWayPoints = parseWayPointsString(str[2]);
		} else if (str.length >= 2) {
			mStartLatLng = parseLatLngString(str[0]);
			mEndLatLng = parseLatLngString(str[1]);
			for (int i = 2; i < (hasWayPoints ? str.length - 1 : str.length); i++) {
				mPassBy.add(parseLatLngString(str[i]));
			}
			if (hasWayPoints) {
				mWayPoints = parseWayPointsString(str[str.length - 1]);
			}
		}
	}

	/**
	 * Returns null unless the text splits on the comma into exactly two parts, so an empty string
	 * written by getLatLngString reads back as null.
	 */
	private LatLng parseLatLngString(String data) {
		LatLng latlng = null;
		if (data == null) {
		} else {
			String[] str = data.split(VALUE_LATLNG_SEPARATOR);
			if (str == null || str.length != 2) {
			} else {
				latlng = new LatLng(Double.parseDouble(str[0]), Double.parseDouble(str[1]));
			}
		}

		return latlng;
	}

	/**
	 * Splits on the "}{" boundary, then trims the outer braces: a single part drops its first and
	 * last character, otherwise the first part loses its leading { and the last its trailing }, so
	 * "{1,2}{3,4}" becomes "1,2" and "3,4".
	 */
	private List<LatLng> parseWayPointsString(String data) {
		List<LatLng> list = new ArrayList<LatLng>();
		String [] str = data.split("\\" + VALUE_POINT_END_SEPARATOR +  "\\" + VALUE_POINT_START_SEPARATOR);
		if (str == null || str.length == 0) {
		} else if (str.length == 1) {
			list.add(parseLatLngString(str[0].substring(1, str[0].length() - 1)));
		} else {
			list.add(parseLatLngString(str[0].substring(1)));
			for (int i = 1; i < str.length - 1; i++) {
				list.add(parseLatLngString(str[i]));
			}
			list.add(parseLatLngString(str[str.length - 1].substring(0, str[str.length - 1].length() - 1)));
		}

		return list;
	}

}
