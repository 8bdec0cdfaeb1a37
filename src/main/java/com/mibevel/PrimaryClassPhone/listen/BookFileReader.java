/*
 * Reads the listen feature's two per-book files: a plain unit.xml whose item elements list the
 * unit names, and an encrypted lyric file that is decrypted, rebuilt as UTF-8 text and split into
 * lines for a ChapterList. Both methods are static and keep no state. Each returns null when the
 * file is missing or reading fails early, so callers must check for null.
 */
package com.mibevel.PrimaryClassPhone.listen;

import android.util.Base64;

import com.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.log.Log;

import chapter.ChapterList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tgio.rncryptor.RNCryptorNative;

class BookFileReader {

	/**
	 * Reads the events once. For each item element (tag name compared ignoring case), every
	 * attribute named text is appended in document order. An exception partway through is only
	 * printed, so the list gathered so far is still returned.
	 */
	static List<String> parseItemTexts(String unitXmlPath) {
		List<String> itemTexts = null;
		File file = new File(unitXmlPath);
		if(file.exists()){
			 try (InputStream inputStream = new FileInputStream(unitXmlPath)) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);

				XmlPullParser parser = factory.newPullParser();
				parser.setInput(inputStream, "UTF-8");

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String elementName = parser.getName();
							if (elementName.equalsIgnoreCase("item")) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String name = parser.getAttributeName(i);
									String value = parser.getAttributeValue(i);
									if (name.equalsIgnoreCase("text") && itemTexts != null) {
										itemTexts.add(value);
									}
								}
							}
							break;
						case XmlPullParser.START_DOCUMENT:
							// START_DOCUMENT is the first event the parser reports, so the list
							// exists before any item tag arrives. A failure before this point
							// leaves the result null.
							itemTexts = new ArrayList<String>();
							break;
						default:
							break;
					}
					eventType = parser.next();
				}

				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	   return itemTexts;
	}

	static ChapterList loadLyrics(String lyricPath) {
		byte[] buffer;
		StringBuilder content = new StringBuilder();
		InputStream inputStream = null;
		File file = new File(lyricPath);
		if(file.exists()){
			// 密码以反转形式保存
			String pwd = "YEK_CRL_REVERSED_PLACEHOLDER";
			pwd = new StringBuilder(pwd).reverse().toString();
			buffer = FileUtils.readFileBytes(file);
			// The decryptor takes Base64 text and a password, so the raw file bytes are encoded
			// first.
			String base64Data = android.util.Base64.encodeToString(buffer, Base64.DEFAULT);
			RNCryptorNative decryptor = new RNCryptorNative();
			String jsonString = decryptor.decrypt(base64Data, pwd);
			// If decrypt returns null, getBytes throws, the exception is caught, the stream stays
			// null and the method returns null.
			try {
				// 解密内容转为输入流
				inputStream = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
				Log.info("BookXML","lrc解密完成");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (inputStream == null) {
				return null;
			}
			// 逐字节读取解密内容
			try {
				int ch;
				while ((ch = inputStream.read()) != -1) {
					// Each byte becomes one char from 0 to 255, so a multi-byte UTF-8 sequence is
					// spread over several chars until each line is decoded again below.
					content.append((char) ch);
				}
				inputStream.close(); // 关闭输入流
			} catch (Exception e) {
				e.printStackTrace(); // 处理异常情况
				return null;
			}

			// Lines are split only on CRLF, and trailing empty lines are dropped. Content made
			// only of separators gives zero lines and a null result.
			String[] lrcLines = (content.toString()).split("\\r\\n");
			if (lrcLines.length > 0) {
				ChapterList chapterList = new ChapterList();
				try {
					for (String line : lrcLines) {
						byte[] strTobytes = line.getBytes("8859_1");
						String chapterName = new String(strTobytes, StandardCharsets.UTF_8);
						chapterList.addLine(chapterName);
					}
				} catch (Exception e) {
					e.printStackTrace(); // 处理异常情况
				}
				return chapterList;
			}
		}
		return null;
	}
}
