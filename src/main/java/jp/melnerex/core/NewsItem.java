/*
 * Holds one news entry. It parses the "yyyy.MM.dd" date into epoch milliseconds so items can be
 * sorted, and turns the type code into a label string and a colour resource.
 */
package jp.melnerex.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.melnerex.R;

public class NewsItem {
	/**
	 * Type codes; any other value falls back to the CAM label and green in both mapping methods.
	 */
	public static final int TYPE_CAM = 1;
	public static final int TYPE_LAND = 2;
	public static final int TYPE_SEA = 3;
	public static final int TYPE_RESORT = 4;
	
	private int _id;
	private String _title;
	private String _text;
	private String _url;
	private String _date;
	private long _dateLong;
	private int _type;
	private int _status;
	private String _urlImage;
	
	public NewsItem(final int id, final String title, final int type, final String text, final String date, final String url, final String urlImage, final int status) {
		super();
		_id = id;
		_title = title;
		_type = type;
		// Turns each literal backslash-n pair into a real line break.
		_text = replaceLinebreak(text);
		_date = date;
		_url = url;
		_urlImage = urlImage;
		_status = status;
		// Stays 0 if the date fails to parse, so the item sorts after all dated items in
		// newest-first order.
		_dateLong = 0;
		
		try {
			Date d = string2date(date);
			_dateLong = d.getTime();
		} catch (Exception e) {
			Debug.error(e);
		}
		
		Debug.log(date + " -> " + _dateLong);
	}
	
	private String replaceLinebreak(String str) {
		return str.replace("\\n", "\n");
	}
	
	private Date string2date(String s) throws ParseException {
		// Parsed in the default time zone, giving local midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		Date d = sdf.parse(s);
		return d;
	}
	
	public int getId() {
		return _id;
	}
	public String getTitle() {
		return _title;
	}
	public String getText() {
		return _text;
	}
	public int getType() {
		return _type;
	}
	public String getDate() {
		return _date;
	}
	public long getDateLong() {
		return _dateLong;
	}
	public String getURL() {
		return _url;
	}
	public String getImageURL() {
		return _urlImage;
	}
	public int getStatus() {
		return _status;
	}
	
	/**
	 * Maps a type code to its label string resource.
	 */
	public static int type2StringId(int type) {
		int stringId = R.string.news_type_cam;
		switch (type) {
			case TYPE_CAM:
				stringId = R.string.news_type_cam;
				break;

			case TYPE_LAND:
				stringId = R.string.news_type_land;
				break;

			case TYPE_SEA:
				stringId = R.string.news_type_sea;
				break;
				
			case TYPE_RESORT:
				stringId = R.string.news_type_resort;
				break;

			default:
				stringId = R.string.news_type_cam;
				break;
		}
		return stringId;
	}
	
	/**
	 * Maps a type code to its colour resource.
	 */
	public static int type2ColorId(int type) {
		int colorId = R.color.color_green;
		switch (type) {
			case TYPE_CAM:
				colorId = R.color.color_green;
				break;

			case TYPE_LAND:
				colorId = R.color.color_pink;
				break;

			case TYPE_SEA:
				colorId = R.color.color_blue;
				break;
				
			case TYPE_RESORT:
				colorId = R.color.color_yellow;
				break;

			default:
				colorId = R.color.color_green;
				break;
		}
		return colorId;
	}
}
