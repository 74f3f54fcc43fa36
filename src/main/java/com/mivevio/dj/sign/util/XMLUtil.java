/*
 * Builds request XML and parses response XML for sealing and seal verification. createAddSealXml
 * and createSealVerifyXml assemble strings by appending tags. parseGetSealList, parseAddSeal and
 * parseSealVerify walk a response with one shared pull parser, copying trimmed element text into
 * entity objects. Each parse method returns null on null input or on any exception during parsing.
 * Because the parser is a single static instance that setInput resets, parse calls must not run at
 * the same time on different threads.
 */
package com.mivevio.dj.sign.util;

import android.util.Xml;

import com.mivevio.dj.sign.entity.Seal;
import com.mivevio.dj.sign.entity.SealList;
import com.mivevio.dj.sign.entity.SealResult;
import com.mivevio.dj.sign.entity.SealVerify;

import java.io.StringReader;
import java.util.ArrayList;

import org.jdom.output.XMLOutputter;
import org.xmlpull.v1.XmlPullParser;

public class XMLUtil {

	/**
	 * Shared by all three parse methods, and each call restarts it with setInput, so an
	 * overlapping call would switch its input.
	 */
	private static XmlPullParser parser = Xml.newPullParser();

	/**
	 * 解析印章列表
	 *
	 * @param xml
	 * @return
	 */
	public static SealList parseGetSealList(String xml) {
		SealList sl = null;

		// Null or empty input returns null before the parser is touched. Any other input yields a
		// SealList even if no tag matches, with its fields left null.
		if (xml == null || xml.length() == 0)
			return null;

		sl = new SealList();

		try {
			parser.setInput(new StringReader(xml));
			// The loop runs until END_DOCUMENT. nextText leaves the parser on the element's end
			// tag, so the following next continues after the value just read.
			int event = parser.getEventType();
			Seal s = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:

					// getName still returns the same name after nextText, so a single start tag
					// fills at most one field.
					if ("hasError".equals(parser.getName().trim())) {
						sl.hasError = parser.nextText().trim();
					}
					if ("errorMessage".equals(parser.getName().trim())) {
						sl.errorMessage = parser.nextText().trim();
					}

					// A seal start tag opens a new Seal for the sealId and sealName tags that
					// follow. Those tags outside a seal find s null, the NullPointerException is
					// caught, and the method returns null.
					if ("seal".equals(parser.getName().trim())) {
						s = new Seal();
					}
					if ("sealId".equals(parser.getName().trim())) {
						s.sealId = parser.nextText().trim();
					}

					if ("sealName".equals(parser.getName().trim())) {
						s.sealName = parser.nextText().trim();
					}

					break;
				case XmlPullParser.END_TAG:
					// Each seal end tag adds the filled Seal. A response with no seal element
					// leaves seallist null, because SealList creates the list only on the first
					// addSeal.
					if ("seal".equals(parser.getName().trim())) {
						sl.addSeal(s);
						s = null;
					}

					break;
				case XmlPullParser.END_DOCUMENT:

					break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			// Any parse error discards the partial result, so the caller gets null rather than a
			// half-filled list.
			sl = null;
			e.printStackTrace();
		}

		return sl;
	}

	/** The value as XML element text: markup characters escaped, null as the text null. */
	private static String escape(Object value) {
		return new XMLOutputter().escapeElementEntities(String.valueOf(value));
	}

	/**
	 * 盖章请求XML
	 *
	 * @param cert_pass
	 * @param seal
	 * @param seal_name
	 * @param seal_position
	 * @param seal_x
	 * @param seal_y
	 * @param seal_txt
	 * @return
	 */
	public static String createAddSealXml(String cert_pass, Seal seal, String seal_name, String seal_position, String seal_x, String seal_y, String seal_txt) {

		// seal must be non-null, and only its sealId is used; the name comes from seal_name.
		// Values are appended as XML text, and a null one is written as the text null.
		StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<root>");
		sb.append("<info>");

		sb.append("<user>");
		sb.append("<password>");
		sb.append(escape(cert_pass));
		sb.append("</password>");
		sb.append("</user>");

		sb.append("<seal>");
		sb.append("<sealId>");
		sb.append(escape(seal.sealId));
		sb.append("</sealId>");

		sb.append("<sealName>");
		sb.append(escape(seal_name));
		sb.append("</sealName>");

		sb.append("<seal_position>");
		sb.append(escape(seal_position));
		sb.append("</seal_position>");

		sb.append("<seal_x>");
		sb.append(escape(seal_x));
		sb.append("</seal_x>");

		sb.append("<seal_y>");
		sb.append(escape(seal_y));
		sb.append("</seal_y>");

		sb.append("<oriData>");
		sb.append(escape(seal_txt));
		sb.append("</oriData>");

		sb.append("</seal>");
		sb.append("</info>");
		sb.append("</root>");
		return sb.toString();

	}

	/**
	 * 解析盖章结束
	 *
	 * @param arrSealValue
	 * @return
	 */
	public static SealResult parseAddSeal(String arrSealValue) {
		SealResult sr = null;

		// As in parseGetSealList, null or empty input returns null, and tags absent from the
		// response leave their fields null.
		if (arrSealValue == null || arrSealValue.length() == 0)
			return null;

		sr = new SealResult();

		try {
			parser.setInput(new StringReader(arrSealValue));
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:

					if ("hasError".equals(parser.getName().trim())) {
						sr.hasError = parser.nextText().trim();
					}

					// Only hasError, sealRes and errorMessage are read; every other tag is passed
					// over.
					if ("sealRes".equals(parser.getName().trim())) {
						sr.sealRes = parser.nextText().trim();
					}

					if ("errorMessage".equals(parser.getName().trim())) {
						sr.errorMessage = parser.nextText().trim();
					}

					break;
				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.END_DOCUMENT:

					break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			// Malformed input or any other exception turns the whole result into null.
			sr = null;
			e.printStackTrace();
		}

		return sr;
	}

	/**
	 * 验章请求
	 *
	 * @param arrSealValue
	 * @param arrSealNameAndTxt 印章名称与原文交替排列
	 * @return
	 */
	public static String createSealVerifyXml(String arrSealValue, String... arrSealNameAndTxt) {

		// Rejects a missing seal value and a missing, empty or odd-length argument list, because
		// names and texts are read in pairs. Three values, for example, would leave the last name
		// without a text.
		if (arrSealValue == null || arrSealValue.length() == 0 || arrSealNameAndTxt == null
				|| arrSealNameAndTxt.length == 0 || arrSealNameAndTxt.length % 2 != 0)
			return null;

		StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<root>");
		sb.append("<info>");

		sb.append("<sealRes>");
		// The seal value is appended as it is, not through escape, so it enters the request as
		// markup. The names and texts are escaped.
		sb.append(arrSealValue);
		sb.append("</sealRes>");
		int i = 0;
		// Each pass consumes two entries. For A, t1, B, t2 it writes two verify elements: A with
		// t1 and B with t2.
		while (i < arrSealNameAndTxt.length) {

			sb.append("<verify>");
			sb.append("<sealName>");
			sb.append(escape(arrSealNameAndTxt[i++]));
			sb.append("</sealName>");

			sb.append("<oriData>");
			sb.append(escape(arrSealNameAndTxt[i++]));
			sb.append("</oriData>");

			sb.append("</verify>");
		}
		sb.append("</info>");
		sb.append("</root>");
		return sb.toString();

	}

	/**
	 * 验章解析
	 *
	 * @param arrSealVerify
	 * @return
	 */
	public static ArrayList<SealVerify> parseSealVerify(String arrSealVerify) {
		ArrayList<SealVerify> arr = null;

		// Only null returns null here. Empty or unmatched input can still yield an empty list.
		if (arrSealVerify == null)
			return null;
		arr = new ArrayList<>();
		try {
			parser.setInput(new StringReader(arrSealVerify));
			int event = parser.getEventType();
			SealVerify sv = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:

					// Matches Seal with a capital S, unlike the seal tag in parseGetSealList. A
					// field tag before it finds sv null, and the method returns null.
					if ("Seal".equals(parser.getName().trim())) {
						sv = new SealVerify();
					} else if ("cert_id".equals(parser.getName().trim())) {
						sv.cert_id = parser.nextText().trim();
					} else if ("seal_x".equals(parser.getName().trim())) {
						sv.seal_x = parser.nextText().trim();
					} else if ("seal_y".equals(parser.getName().trim())) {
						sv.seal_y = parser.nextText().trim();
					} else if ("user_id".equals(parser.getName().trim())) {
						sv.user_id = parser.nextText().trim();
					} else if ("seal_id".equals(parser.getName().trim())) {
						sv.seal_id = parser.nextText().trim();
					} else if ("seal_name".equals(parser.getName().trim())) {
						sv.seal_name = parser.nextText().trim();
					} else if ("seal_time".equals(parser.getName().trim())) {
						sv.seal_time = parser.nextText().trim();
					} else if ("seal_position".equals(parser.getName().trim())) {
						sv.seal_position = parser.nextText().trim();
					} else if ("seal_picture".equals(parser.getName().trim())) {
						sv.seal_picture = parser.nextText().trim();
					} else if ("verifyRes".equals(parser.getName().trim())) {
						sv.verifyRes = parser.nextText().trim();
					} else if ("errorMsg".equals(parser.getName().trim())) {
						sv.errorMsg = parser.nextText().trim();
					}

					break;
				case XmlPullParser.END_TAG:
					// Each completed Seal element is appended, so the list keeps document order.
					if ("Seal".equals(parser.getName().trim())) {
						arr.add(sv);
						sv = null;
					}

					break;
				case XmlPullParser.END_DOCUMENT:

					break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			// Any exception discards the whole list, including entries already parsed.
			arr = null;
			e.printStackTrace();
		}

		return arr;
	}
}
