package com.zallador.app.tn.eda.processors;

import com.wm.app.tn.data.TuplePair;

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads what the command receivers need from an event element.
 */
public abstract class AbstractBaseCommandReceiver {

	/**
	 * The format of the date strings that the event processor's converter gives, e.g.
	 * 2026-12-12 10:40:00.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Returns the text of the first descendant element with the tag, or null when there is none.
	 */
	protected String getNodeValue(String tag, Element element) {
		NodeList nl = element.getElementsByTagName(tag);
		// Searches all descendants in document order, so a nested element with the same tag can be
		// the one read.
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	/**
	 * Splits a date string of DATE_FORMAT into its date and its half hour of the day, 0 to 47;
	 * 10:40 is half hour 21.
	 */
	protected TuplePair<Date, Integer> getDateAndHalfhour(String dateString) {
		// A string not in DATE_FORMAT throws DateTimeParseException; HH is the 24-hour clock.
		LocalDateTime time = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern(DATE_FORMAT));
		// Minutes below 30 give the first half of the hour, e.g. 10:29 gives 20 and 23:59 gives
		// 47.
		return new TuplePair<Date, Integer>(Date.valueOf(time.toLocalDate()), time.getHour() * 2 + time.getMinute() / 30);
	}
}
