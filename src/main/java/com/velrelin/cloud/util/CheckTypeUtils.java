/*
 * Tells file types apart by extension only. Each check lower-cases the name and tests it against a
 * case-insensitive pattern anchored at the end of the string, so only the final extension counts.
 */
package com.velrelin.cloud.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckTypeUtils {
	final static String TAG = CheckTypeUtils.class.getSimpleName();

	/**
	 * Because of (?i), the upper-case alternatives add nothing. ".+?" needs at least one character
	 * before the dot, so ".png" alone is false while "a.PNG" is true.
	 */
	private static Pattern IMAGE_PATTERN = Pattern
			.compile("(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$");

	private static Pattern AUDIO_PATTERN = Pattern
			.compile("(?i).+?\\.(FLAC|flac|APE|ape)$");

	/**
	 * "a.ttxt" is false here because the character before "txt" must be the dot; that name matches
	 * isSubtitles instead.
	 */
	private static Pattern TEXT_PATTERN = Pattern
			.compile("(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi)$");

	private static Pattern PDF_PATTERN = Pattern.compile("(?i).+?\\.(PDF|pdf)$");

	private static Pattern VCF_PATTERN = Pattern.compile("(?i).+?\\.(VCF|vcf)$");

	private static Pattern APK_PATTERN = Pattern.compile("(?i).+?\\.(APK|apk)$");

	/**
	 * Covers legacy and Open XML Word, Excel and PowerPoint extensions; PDF is checked separately.
	 */
	private static Pattern OFFICE_PATTERN = Pattern
			.compile("(?i).+?\\.(DOC|doc|DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|PPTX|pptx|POT|pot|PPS|pps)$");

	private static Pattern DB_PATTERN = Pattern.compile("(?i).+?\\.(DB|db)$");

	private static Pattern SUBTITLES_PATTERN = Pattern
			.compile("(?i).+?\\.(SUB|sub|TTXT|ttxt|SSA|ssa|ASS|ass|SRT|srt)$");

	public static boolean isSubtitles(String fileName) {
		// A null fileName throws a NullPointerException here. "movie.srt.bak" is false because
		// only the last extension is tested.
		Matcher mPath = SUBTITLES_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAPK(String fileName) {
		Matcher mPath = APK_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDB(String fileName) {
		Matcher mPath = DB_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isVCF(String fileName) {
		Matcher mPath = VCF_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isImage(String fileName) {
		Matcher mPath = IMAGE_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAudio(String fileName) {
		Matcher mPath = AUDIO_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isText(String fileName) {
		Matcher mPath = TEXT_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPDF(String fileName) {
		Matcher mPath = PDF_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOffice(String fileName) {
		Matcher mPath = OFFICE_PATTERN.matcher(fileName.toLowerCase());
		if (mPath.find()) {
			return true;
		} else {
			return false;
		}
	}
}
