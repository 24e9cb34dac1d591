/*
 * Turns encoded fence settings into display text and decides whether a watch position lies inside
 * a fence that is active right now. Times are minutes from midnight, and effective days are a
 * 7-bit mask in which bit 0 is Monday and bit 6 is Sunday. isWatchInSafeArea and
 * isStartAndEndTimeEffective both apply the same gate, isDayOfWeekEffective and then
 * isTimeEffective, against the device's current local time. isWatchInSafeArea then measures the
 * distance from the fence centre to the watch and compares it with the fence radius. The query
 * projection and the index constants describe one table layout, so they must change together.
 */
package com.zenrivo.watchcontrol.utils;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.item.GeoFenceData;

import java.util.Calendar;

public class GeoFenceUtil {
	
	/**
	 * Fixed key strings, one per fence field. Changing a value changes the key for every reader
	 * and writer of that constant.
	 */
	public static final String ELECTRONICFENCE_ID_KEY = "efid";
	public static final String ELECTRONICFENCE_NAME_KEY = "name";
	public static final String ELECTRONICFENCE_OLDNAME_KEY = "oldname";
	public static final String ELECTRONICFENCE_SETTER_KEY = "setter";
	public static final String ELECTRONICFENCE_EFFECTIVEDATE_KEY = "effectivedate";
	public static final String ELECTRONICFENCE_ENTERTIME_KEY = "effecttime";
	public static final String ELECTRONICFENCE_EXITTIME_KEY = "ineffecttime";
	public static final String ELECTRONICFENCE_LATITUDE_KEY = "eflatitude";
	public static final String ELECTRONICFENCE_LONGITUDE_KEY = "eflongitude";
	public static final String ELECTRONICFENCE_RADIUS_KEY = "efradius";
	public static final String ELECTRONICFENCE_CENTERPOINT_TYPE = "efcenterpointtype";
	public static final String ELECTRONICFENCE_ADDRESS_KEY = "address";
	
	public static final String ELECTRONICFENCE_WATCHID_KEY = "efwatchid";
	
	public static final String ELECTRONICFENCE_START_LATITUDE_KEY = "efstartlatitude";
	public static final String ELECTRONICFENCE_START_LONGITUDE_KEY = "efstartlongitude";
	public static final String ELECTRONICFENCE_END_LATITUDE_KEY = "efendlatitude";
	public static final String ELECTRONICFENCE_END_LONGITUDE_KEY = "efendlongitude";
	
	public static final String ELECTRONICFENCE_DATA_KEY = "efdata";
	public static final String ELECTRONICFENCE_DATATYPE_KEY = "datatype";
	
	//电子围栏数据中数据类型值
	public static final int EF_DATA_TYPE_LOCATION = 0;	//单点
	public static final int EF_DATA_TYPE_PATH = 1;		//线路
	
	//进入转盘选定点时请求码
	public static final int REQUEST_CENTERPOINT = 1;
	public static final int REQUEST_STARTPOINT = 2;
	public static final int REQUEST_ENDPOINT = 3;
	
	//数据库查询条件
	public static String[] projection = {
		"_id", "watch_id", "ef_name", "ef_data_type",
		"ef_data", "ef_enterTime", "ef_exitTime",
		"ef_setter", "ef_effectivedate", "ef_address",
	};
	
	//查询出来的表中参数的位置
	public static int IEF_FENCE_ID_INDEX = 0;
	/**
	 * Each index is the position of its column in projection; for example ef_data is the fifth
	 * entry, so IEF_FENCE_DATA_INDEX is 4. Reordering projection means renumbering these non-final
	 * fields.
	 */
	public static int IWI_ID_INDEX = 1;
	public static int IEF_FENCE_NAME_INDEX = 2;
	public static int IEF_FENCE_DATA_TYPE_INDEX = 3;
	public static int IEF_FENCE_DATA_INDEX = 4;
	public static int IEF_FENCE_ENTERTIME_INDEX = 5;
	public static int IEF_FENCE_EXITTIME_INDEX = 6;
	public static int IEF_FENCE_SETTER_INDEX = 7;
	public static int IEF_FENCE_EFFECTIVEDATE_INDEX = 8;
	public static int IEF_FENCE_ADDRESS_INDEX = 9;
	
	
	/**
	 * Splits a minute count into hour and minute, joins them with the colon resource, and pads
	 * with the zero resource when a part is below 10. For example, 545 gives hour 9 and minute 5,
	 * which becomes zero, 9, colon, zero, 5.
	 */
	public static String parseEFTime(Context context, int timetemp){
		int hour = timetemp/60;
		int min = timetemp % 60;
		String afterParseTime = null;
		
		if (hour < 10) {
			if (min < 10) {
				afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.zero)).append(hour).append(context.getResources().getString(R.string.colon)).append(context.getResources().getString(R.string.zero)).append(min).toString(); 
			} else {
				afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.zero)).append(hour).append(context.getResources().getString(R.string.colon)).append(min).toString(); 
			}
		} else if(hour >=24){
            // A count of 24 hours or more means the next day. For example, 1530 gives hour 25,
            // which is shown as the second_day prefix, then zero, 1, colon, 30.
            int second_hour = hour-24;
            if(second_hour < 10){
                if (min < 10) {
                    afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.second_day)).append(context.getResources().getString(R.string.zero)).append(second_hour).append(context.getResources().getString(R.string.colon)).append(context.getResources().getString(R.string.zero)).append(min).toString();
                }else{
                    afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.second_day)).append(context.getResources().getString(R.string.zero)).append(second_hour).append(context.getResources().getString(R.string.colon)).append(min).toString();
                }
            }else{
                if (min < 10){
                    afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.second_day)).append(second_hour).append(context.getResources().getString(R.string.colon)).append(context.getResources().getString(R.string.zero)).append(min).toString();
                }else{
                    afterParseTime = new StringBuilder().append(context.getResources().getString(R.string.second_day)).append(second_hour).append(context.getResources().getString(R.string.colon)).append(min).toString();
                }
            }
        }else if (hour < 24) {
            if (min < 10) {
                afterParseTime = new StringBuilder().append(hour).append(context.getResources().getString(R.string.colon)).append(context.getResources().getString(R.string.zero)).append(min).toString();
            } else {
                afterParseTime = new StringBuilder().append(hour).append(context.getResources().getString(R.string.colon)).append(min).toString();
            }
        }
		
    	return afterParseTime;
	}
	
	/**
	 * 将编码的生效日期进行解析
	 * @param context
	 * @param effectivedatavalue
	 * @return 可阅读的日期描述
	 */
	public static String parseEFEffectiveData(Context context, int effectivedatavalue){
		String effectivedata = null;
		
		// Mask 31 is bits 0 to 4 (Monday to Friday, as isDayOfWeekEffective maps days) and 127 is
		// all seven bits. Each of these gets its own single label instead of a list.
		if (effectivedatavalue == 31) {
			effectivedata = context.getResources().getString(R.string.fectivedata_weekdays);
		} else if(effectivedatavalue == 127){
			effectivedata = context.getResources().getString(R.string.fectivedata_week);
		} else{
			StringBuilder efdata = new StringBuilder();
			int lastindex = 0;
			String[] weekdayitem = {
					context.getResources().getString(R.string.fectivedata_one),
					context.getResources().getString(R.string.fectivedata_two),
					context.getResources().getString(R.string.fectivedata_three),
					context.getResources().getString(R.string.fectivedata_four),
					context.getResources().getString(R.string.fectivedata_five),
					context.getResources().getString(R.string.fectivedata_six),
					context.getResources().getString(R.string.fectivedata_seven),
			};
			
			efdata.append(context.getResources().getString(R.string.fectivedata_weekday));
			// The first pass finds the highest set bit so that the second pass can leave the comma
			// off the last day. For mask 5 (bits 0 and 2), lastindex is 2 and the text is the
			// weekday prefix, then one, a comma, then three. Mask 0 yields the prefix alone, and
			// bits above 6 are ignored.
			for(int i=0; i<7; i++){
				int deta = 1 << i;
				if ((effectivedatavalue & deta) == deta) {
					lastindex = i;
				}
			}
			for (int i=0; i<7; i++) {
				int deta = 1 << i;
				if ((effectivedatavalue & deta) == deta) {
					if (lastindex != i) {
						efdata.append(new StringBuilder().append(weekdayitem[i]).append(",").toString());
					} else if(lastindex == i){
						efdata.append(weekdayitem[i]);
					}
				}
			}
			
			effectivedata = efdata.toString();
		}
    	
    	return effectivedata;
	}
	
	
	/**
	 * 判断手表定位坐标位置是否处于安全区域,将手表坐标与设置的安全区域进行比较
	 * @param efitem 安全区域设置
	 * @param curlatlng 当前手表坐标
	 * @return 在安全区域内 true 不在安全区域内 false
	 */
	public static boolean isWatchInSafeArea(ElectronicFenceItem efitem, LatLng curlatlng) {
		boolean isSafeArea = false;
		
		if (efitem == null) {
			return isSafeArea;
		}
		
		// Reads the current day and time in the device's default time zone and expresses the time
		// as minutes since midnight, the same unit as the fence enter and exit times.
		long curtimestamp = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(curtimestamp);
		int curdayofweek = calendar.get(Calendar.DAY_OF_WEEK);
		int curhour = calendar.get(Calendar.HOUR_OF_DAY);
		int curmin = calendar.get(Calendar.MINUTE);
		int currenttimetemp = curhour*60+curmin;
		
		if (isDayOfWeekEffective(efitem.getEFEffectiveData(), curdayofweek)
				&& isTimeEffective(efitem.getEfEnterTime(), efitem.getEFExitTime(), currenttimetemp)) {
			// The fence data is parsed with type 0, the EF_DATA_TYPE_LOCATION value, so only its
			// centre point and radius are used here. curlatlng is dereferenced only once the fence
			// is active.
			GeoFenceData safearea = new GeoFenceData(0, efitem.getEFData());
			// This is a flat-earth approximation. Degree differences are taken, the longitude
			// difference is shrunk by the cosine of the watch latitude, and the result is scaled
			// by the Earth radius of 6372797 m and by π/180 to give metres. For example, a 0.001°
			// latitude gap gives about 111.2 m.
			double lat = safearea.getPointLatLng().latitude - curlatlng.latitude;
			double lon = safearea.getPointLatLng().longitude - curlatlng.longitude;
			double coslat = Math.cos(Math.toRadians(curlatlng.latitude));
			double dis = 6372797 * Math.sqrt(lat * lat + lon * lon * coslat * coslat) * Math.PI / 180;

			LogWriter.d("GeoFenceUtil", "name = " + efitem.getEFName() + " , dis = " + dis + ", radiu = " + safearea.getRadius());
			
			// The radius is compared directly with metres, and a point exactly on the boundary
			// counts as inside. A fence that is not active at the current time always yields
			// false, even when the watch is at its centre.
			if (safearea.getRadius() >= dis) { // 判断定位在安全区域内
				isSafeArea = true;
			}
		}
		
		return isSafeArea;
	}
	
	/**
	 * 判断开启或结束电子围栏日期、时间是否满足
	 * @return 满足 true 不满足 false
	 */
	public static boolean isStartAndEndTimeEffective(ElectronicFenceItem efitem){
		// Applies the same day-and-time gate as isWatchInSafeArea without any distance check, and
		// returns false for a null item.
		boolean isEffective = false;
		
		if (efitem == null) {
			return isEffective;
		}
		
		long curtimestamp = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(curtimestamp);
		int curdayofweek = calendar.get(Calendar.DAY_OF_WEEK);
		int curhour = calendar.get(Calendar.HOUR_OF_DAY);
		int curmin = calendar.get(Calendar.MINUTE);
		int currenttimetemp = curhour*60+curmin;
		
		if (isDayOfWeekEffective(efitem.getEFEffectiveData(), curdayofweek)
				&& isTimeEffective(efitem.getEfEnterTime(), efitem.getEFExitTime(), currenttimetemp)){
			isEffective = true;
		}
		
		return isEffective;
	}
	
	/**
	 * Maps Calendar's Sunday-first numbering (1 to 7) onto the Monday-first mask. For example,
	 * Wednesday is 4, which becomes 1<<2 = 4, and that bit is set in mask 31. The default case
	 * keeps the Monday bit, but Calendar only returns 1 to 7.
	 */
	private static boolean isDayOfWeekEffective(int effectivedata, int curdayofweek) {
		int curdayofweekvalue = 1;
		switch (curdayofweek) {
		case 1:
			curdayofweekvalue = 1 << 6;
			break;
		case 2:
			curdayofweekvalue = 1 << 0;
			break;
		case 3:
			curdayofweekvalue = 1 << 1;
			break;
		case 4:
			curdayofweekvalue = 1 << 2;
			break;
		case 5:
			curdayofweekvalue = 1 << 3;
			break;
		case 6:
			curdayofweekvalue = 1 << 4;
			break;
		case 7:
			curdayofweekvalue = 1 << 5;
			break;
		default:
			break;
		}
		
		if ((curdayofweekvalue & effectivedata) == curdayofweekvalue){
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Only windows that stay within one day are active, and both ends are inclusive. With enter
	 * 480 and exit 1020, the current time 1020 is active. When exit is at or before enter, the
	 * result is always false.
	 */
	private static boolean isTimeEffective(int entertime, int exittime, int currentime) {
		if (exittime > entertime) { //没有跨天
			if (exittime >= currentime && entertime <= currentime) {
				return true;
			}
		}
		return false;
	}
	
}
