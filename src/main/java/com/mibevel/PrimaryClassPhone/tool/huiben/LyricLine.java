/*
 * Holds one lyric line's start and end times, and parses a bracketed time tag from a raw line into
 * the start time in milliseconds.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

public class LyricLine {
	private float startTime;
	private float endTime;

	public float getStartTime() {
		return startTime;
	}

	public float getEndTime() {
		return endTime;
	}
	/**
	 * "1:02.5" gives 60000 + 2500 = 62500 and "3.25" gives 3250; text with neither a colon nor a
	 * dot gives 0, and an unparsable minute counts as 0.
	 */
	public int parseTime(String time_str) {
		if (!time_str.contains(":") && time_str.contains(".")) { // 文件以秒为单位
			return ((int) (Float.parseFloat(time_str) * 1000));
		} else if (!time_str.contains(":")) {
			return 0;
		}
		String[] time = time_str.split(":");
		if (time.length < 2)
			return 0;
		int minute = 0;
		try {
			minute = Integer.parseInt(time[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (60 * minute * 1000 + (int) (Float.parseFloat(time[1]) * 1000)); // 分钟+秒
	}
	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}
	public void setEndTime (float endTime){
		this.endTime = endTime;
	}
	public void parseLine(String lyric) {
		if (lyric.equals("")) {
			return;
		} else {
			if (lyric.indexOf("[") != -1 && lyric.lastIndexOf("]") != -1) {
				int idx_1 = lyric.indexOf("["), idx_2 = lyric.lastIndexOf("]");
				// Needs at least one character between the first "[" and the last "]"; otherwise
				// startTime is left unchanged.
				if (idx_2 < 2 || idx_1 + 1 >= idx_2)
					return;
				String time = lyric.substring(idx_1 + 1, idx_2);
				this.startTime = parseTime(time);
			}
		}
	}
}
