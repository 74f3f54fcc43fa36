package cn.com.talvevo.pnxclient.net;

import android.util.Xml;

import cn.com.talvevo.pnxclient.pojo.AskInfo;
import cn.com.talvevo.pnxclient.pojo.AuthResult;
import cn.com.talvevo.pnxclient.pojo.CertResponse;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the gateway's answers: plain XML whose element names are the fields of the answer's
 * class (set through their setters). A field of a class type holds that class's elements; an
 * array or list field holds one element per item.
 */
public class GwResponseParse {

	public static CertResponse parserCertResponse(byte[] xml) throws Exception {
		return parse(xml, CertResponse.class);
	}

	public static AskInfo getAskInfo(byte[] xml) throws Exception {
		return parse(xml, AskInfo.class);
	}

	public static AuthResult parseAuthXml(byte[] xml) throws Exception {
		return parse(xml, AuthResult.class);
	}

	private static <T> T parse(byte[] xml, Class<T> type) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
		parser.nextTag();
		return type.cast(read(parser, type));
	}

	private static Method setter(Class<?> type, String name) {
		for (Method m : type.getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterTypes().length == 1)
				return m;
		}
		return null;
	}

	/** Reads the element the parser stands on into a new object of the type. */
	private static Object read(XmlPullParser parser, Class<?> type) throws Exception {
		Object obj = type.newInstance();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			Method m = setter(type, parser.getName());
			if (m == null) {
				skip(parser);
				continue;
			}
			Class<?> p = m.getParameterTypes()[0];
			if (p == String.class) {
				m.invoke(obj, parser.nextText().trim());
			} else if (p.isArray() || p == List.class) {
				Class<?> item = p.isArray() ? p.getComponentType()
						: (Class<?>) ((ParameterizedType) m.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
				List<Object> items = new ArrayList<Object>();
				while (parser.nextTag() == XmlPullParser.START_TAG)
					items.add(read(parser, item));
				if (p == List.class) {
					m.invoke(obj, items);
				} else {
					Object arr = Array.newInstance(item, items.size());
					for (int i = 0; i < items.size(); i++)
						Array.set(arr, i, items.get(i));
					m.invoke(obj, arr);
				}
			} else {
				m.invoke(obj, read(parser, p));
			}
		}
		return obj;
	}

	private static void skip(XmlPullParser parser) throws Exception {
		for (int depth = 1; depth > 0;) {
			int e = parser.next();
			if (e == XmlPullParser.START_TAG)
				depth++;
			else if (e == XmlPullParser.END_TAG)
				depth--;
		}
	}
}
