/*
 * Turns XML requests into sealing and verification calls and wraps each outcome in an XML reply
 * string. The public methods parse the request with getRootElement and walk its info children.
 * They fetch seal data through GBK form POSTs to urlAddress plus an endpoint name plus serverType,
 * and hand the pieces to DSign. Network helpers mark failures by returning text that starts with
 * "X-", and callers branch on that prefix. The errorMessage field is shared state: every failure
 * path writes it and then calls errorReturn, which copies it into the reply, so overlapping calls
 * on one instance overwrite each other's message.
 */
package com.dj.websign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StrictMode;

import cn.com.talvevo.pnxclient.pojo.CertEntry;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the XML replies for the seal list, sealing and verification calls. Every reply is a
 * root/info document whose hasError child reports the outcome. Failures carry their text through
 * errorMessage, which errorReturn reads.
 */
public class WebSignClient {
	/**
	 * Base URL that every endpoint name is appended to; getSealList(String) and addSeal read it,
	 * so it must be set before either is called.
	 */
	private String urlAddress;
	/**
	 * Text of the most recent failure. It is never cleared, so errorReturn emits whatever was
	 * assigned last.
	 */
	private String errorMessage;
	/**
	 * Suffix placed after each endpoint name; with the default, "/GetSealData" becomes
	 * "/GetSealData.php".
	 */
	private String serverType = ".php";
	/**
	 * Copied into the MESSAGE element by returnMsg and returnMsgForSaveFile.
	 */
	private String message;

	public void setUrlAddress(String urlAddress) {
		this.urlAddress = urlAddress;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	/**
	 * 解析xml获取rootelement
	 */
	private Element getRootElement(String xmlStr) {
		Element element = null;
		SAXBuilder saxBuilder = new SAXBuilder();
		// 不加载外部实体
		saxBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				// Every external entity or DTD the parser asks for resolves to an empty stream, so
				// parsing reads nothing beyond the given string and such references expand to
				// empty text.
				return new InputSource(new StringReader(""));
			}
		});
		StringReader reader = new StringReader(xmlStr);
		try {
			// Malformed XML raises JDOMException and reader errors raise IOException; both map to
			// the same message.
			Document doc = saxBuilder.build(reader);
			element = doc.getRootElement();
		} catch (JDOMException e) {
			errorMessage = "xml格式不合法,无法解析";
			e.printStackTrace();
		} catch (IOException e) {
			errorMessage = "xml格式不合法,无法解析";
			e.printStackTrace();
		}
		// Null means parsing failed. In that case errorMessage is already set, and callers go
		// straight to errorReturn.
		return element;
	}

	/**
	 * 获取xml的字符串
	 */
	private String getXMLString(Document doc) {
		// Setting an indent on the compact format turns on line breaks with two-space nesting. The
		// encoding only names utf-8 in the XML declaration, because outputString returns a Java
		// String.
		Format format = Format.getCompactFormat();
		format.setEncoding("utf-8");
		format.setIndent("  ");
		XMLOutputter outputter = new XMLOutputter(format);
		return outputter.outputString(doc);
	}

	/**
	 * 接口出错时的返回数据
	 */
	private String errorReturn() {
		Document doc = new Document();
		Element rootE = new Element("root");
		doc.setRootElement(rootE);

		Element infoE = new Element("info");
		rootE.addContent(infoE);

		Element hasErrorE = new Element("hasError");
		infoE.addContent(hasErrorE);

		Element errorMessageE = new Element("errorMessage");
		infoE.addContent(errorMessageE);

		// Always "1" here, so a reply from this method always reads as a failure.
		hasErrorE.setText("1");
		errorMessageE.setText(errorMessage);
		return getXMLString(doc);
	}

	/**
	 * 获取印章图片列表接口的返回数据
	 */
	private String sealListReturnXml(String seals) {
		Document doc = new Document();
		Element rootE = new Element("root");
		doc.setRootElement(rootE);

		Element infoE = new Element("info");
		rootE.addContent(infoE);

		Element hasErrorE = new Element("hasError");
		infoE.addContent(hasErrorE);

		Element errorMessageE = new Element("errorMessage");
		infoE.addContent(errorMessageE);

		// A null or empty list leaves hasError and errorMessage empty and adds no sealList, so the
		// reply reads as neither success nor failure. The public getSealList can pass an empty
		// body here.
		if (seals != null && !seals.equals("")) {
			hasErrorE.setText("0");
			errorMessageE.setText("");

			// The reply is expected as "id,name;id,name". For example, "7,A;9,B" gives two seal
			// elements. String.split drops trailing empty strings, so "7,A;" still yields only one
			// seal. An entry without a comma, such as a notice, is no seal and is left out.
			String[] sealInfos = seals.split(";");
			Element sealListE = new Element("sealList");
			infoE.addContent(sealListE);
			for (int i = 0; i < sealInfos.length; i++) {
				// Only the first two fields are used, so "7,A,extra" gives id 7 and name A.
				String[] sealInfo = sealInfos[i].split(",");
			if (sealInfo.length < 2)
				continue;
				Element sealE = new Element("seal");
				sealListE.addContent(sealE);

				Element sealIdE = new Element("sealId");
				sealIdE.setText(sealInfo[0]);
				sealE.addContent(sealIdE);

				Element sealNameE = new Element("sealName");
				sealNameE.setText(sealInfo[1]);
				sealE.addContent(sealNameE);
			}
		}
		return getXMLString(doc);
	}

	/**
	 * 盖章接口的返回数据
	 */
	private String addSealReturnXml(String sealRes) {
		Document doc = new Document();
		Element rootE = new Element("root");
		doc.setRootElement(rootE);

		Element infoE = new Element("info");
		rootE.addContent(infoE);

		Element hasErrorE = new Element("hasError");
		infoE.addContent(hasErrorE);

		Element errorMessageE = new Element("errorMessage");
		infoE.addContent(errorMessageE);

		// A null result leaves hasError empty. addSeal only calls this with a non-empty result.
		if (sealRes != null) {
			hasErrorE.setText("0");
			errorMessageE.setText("");

			Element sealResE = new Element("sealRes");
			sealResE.setText(sealRes);
			infoE.addContent(sealResE);
		}
		return getXMLString(doc);
	}

	/**
	 * 获取印章列表
	 */
	@SuppressLint("NewApi")
	private String getSealList(String certInfo, String address) {
		// Allows network access on the calling thread. The policy stays on that thread after this
		// method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String seals;
		HttpClient httpClient = new DefaultHttpClient();
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		try {
			// Certificate text is encoded as GBK bytes, then Base64. CRLF breaks in the encoder
			// output are stripped so they do not end up inside the KEY_SN form value.
			String user_id_base64 = Base64.encodeToString(certInfo.getBytes("gbk")).replaceAll("\r\n", ""); // 去掉换行

			params.add(new BasicNameValuePair("KEY_SN", user_id_base64));
			HttpPost postMethod = new HttpPost(address);
			postMethod.setEntity(new UrlEncodedFormEntity(params, "gbk"));
			HttpResponse response = httpClient.execute(postMethod); // 执行POST请求
			// The body is read as GBK whatever the HTTP status, unlike getSealDataById, which
			// accepts only 200.
			seals = EntityUtils.toString(response.getEntity(), "gbk"); // 获得响应实体

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			seals = "X-" + e1.getMessage();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			seals = "X-" + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			seals = "X-" + e.getMessage();
		} finally {
			// Runs on success and on failure, releasing the client's connections either way.
			httpClient.getConnectionManager().shutdown();
		}
		return seals;
	}

	/**
	 * Sets errorMessage before calling errorReturn, because errorReturn only reads the field.
	 */
	private String notFoundNode(String nodeName) {
		errorMessage = "缺少" + nodeName + "节点";
		return errorReturn();
	}

	/**
	 * Only userFlag is checked, against "0", "1" or "2"; any other name returns false. For
	 * userFlag, nodeValue must be non-null, or equals throws.
	 */
	private boolean nodeValueIllegal(String nodeName, String nodeValue) {
		boolean hasError = false;
		if (nodeName.equals("userFlag")) {
			if (!nodeValue.equals("1") && !nodeValue.equals("0") && !nodeValue.equals("2")) {
				hasError = true;
				errorMessage = nodeName + "的值不符合要求";
			}
		}
		return hasError;
	}

	/**
	 * Posts only when flag is "2", sending user_id in Base64 as KEY_SN. Any other flag returns the
	 * bare "X-", which the prefix convention reads as failure.
	 */
	private String getCert(String flag, String certInfo, String user_id, String user_psw, String address) {
		String pfx = "X-";
		if (flag.equals("2")) {
			HttpClient httpClient = new DefaultHttpClient();
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			try {
				String user_id_base64 = Base64.encodeToString(user_id.getBytes("gbk")).replaceAll("\r\n", ""); // 去掉换行

				params.add(new BasicNameValuePair("KEY_SN", user_id_base64));
				HttpPost postMethod = new HttpPost(address);
				postMethod.setEntity(new UrlEncodedFormEntity(params, "gbk"));
				HttpResponse response = httpClient.execute(postMethod); // 执行POST请求
				pfx = EntityUtils.toString(response.getEntity(), "gbk"); // 获得响应实体

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				pfx = "X-" + e1.getMessage();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				pfx = "X-" + e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				pfx = "X-" + e.getMessage();
			}
		}
		return pfx;
	}

	/**
	 * 获取证书对应的印章列表
	 */
	public String getSealList(String certNo) {
		String result;

		// A null or empty certNo fails at once, without any network call.
		if (certNo != null && !certNo.equals("")) {
			// The endpoint is urlAddress + "/GetSealList" + serverType. For a base of "/ws" and
			// the default ".php", that gives "/ws/GetSealList.php". If urlAddress was never set,
			// Java concatenation puts "null" at the front of the path.
			String seals = getSealList(certNo, urlAddress + "/GetSealList" + serverType);
			if (seals != null && !seals.startsWith("X-")) {

				result = sealListReturnXml(seals);
			} else {
				// The whole helper text, prefix included, becomes the reply message, for example
				// "X-Connection refused".
				errorMessage = seals;
				result = errorReturn();
			}
		} else {
			// Carries the same "X-" prefix as network failures, so both kinds of error read alike.
			errorMessage = "X-未获取到证书信息";
			result = errorReturn();
		}
		return result;
	}

	/**
	 * 盖章
	 */
	public String addSeal(String xmlStr, CertEntry cert, Context context) {
		String result;

		// A null cert makes this call throw NullPointerException before any XML is read.
		cert.getAilas();
		// 获取rootElement
		Element element = getRootElement(xmlStr);
		if (element == null) {
			result = errorReturn();
		} else {
			// 1.获取info节点
			Element infoE = element.getChild("info");
			// 2.获取pfx密码
			Element userE = infoE == null ? null : infoE.getChild("user");
			// Nodes are checked in the order info, user, password, seal, sealId, sealName,
			// seal_position, seal_x, seal_y, oriData, and only the first missing one is reported.
			// Present but empty values pass unchecked.
			if (infoE == null) {
				result = notFoundNode("info");
			} else if (userE == null) {
				result = notFoundNode("user");
			} else {
				Element passwordE = userE.getChild("password");
				if (passwordE == null) {
					result = notFoundNode("password");
				} else {
					String pfx_psw = passwordE.getText();

					// 3.获取印章信息
					Element sealE = infoE.getChild("seal");
					if (sealE == null) {
						result = notFoundNode("seal");
					} else {
						Element sealIdE = sealE.getChild("sealId");
						if (sealIdE == null) {
							result = notFoundNode("sealId");
						} else {
							String sealId = sealIdE.getText();
							Element sealNameE = sealE.getChild("sealName");
							if (sealNameE == null) {
								result = notFoundNode("sealName");
							} else {
								String sealName = sealNameE.getText();
								Element seal_positionE = sealE.getChild("seal_position");
								if (seal_positionE == null) {
									result = notFoundNode("seal_position");
								} else {
									String seal_position = seal_positionE.getText();

									Element seal_xE = sealE.getChild("seal_x");
									if (seal_xE == null) {
										result = notFoundNode("seal_x");
									} else {
										String seal_x = seal_xE.getText();
										Element seal_yE = sealE.getChild("seal_y");
										if (seal_yE == null) {
											result = notFoundNode("seal_y");
										} else {
											String seal_y = seal_yE.getText();
											Element oriDataE = sealE.getChild("oriData");
											if (oriDataE == null) {
												result = notFoundNode("oriData");
											} else {
												String oriData = oriDataE.getText();

												DSign util = new DSign();
												// 获取印章数据
												String seal_data = getSealDataById(sealId, urlAddress + "/GetSealData" + serverType);
												// Any "X-" failure is replaced by a not-found
												// message naming the id, so the HTTP status or
												// exception text never reaches the reply.
												if (seal_data == null || seal_data.startsWith("X-")) {
													errorMessage = "未找到id为" + sealId + "的印章";
													result = errorReturn();
												} else {
													
													String sealRes = util.addSealShanxiCABase64(context,cert, pfx_psw, seal_data, sealId, sealName, seal_position, seal_x, seal_y, oriData);
													// A null or empty signing result counts as failure,
													// and the reason comes from DSign rather than from
													// this class.
													if (sealRes == null || sealRes.equals("")) {
														errorMessage = util.getErrorMessage();
														result = errorReturn();
													} else {
														result = addSealReturnXml(sealRes);
													}

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Loads the sealRes data into DSign, registers each verify entry's seal name and original
	 * text, and returns the XML that parseAllSeal builds. Parse and missing-node failures still
	 * produce errorReturn replies.
	 */
	public String verifyDoc(String xmlStr, Context context) {
		String retXml;
		DSign util = new DSign();
		Element element = getRootElement(xmlStr);
		// Stays true unless the request has no verify children. parseAllSeal is called in both
		// cases.
		boolean hasVerify = true;
		if (element == null) {
			retXml = errorReturn();
		} else {
			// 1.获取info节点
			Element infoE = element.getChild("info");
			if (infoE == null) {
				retXml = notFoundNode("info");
			} else {
				// 2.获取返回的印章数据
				Element sealResE = infoE.getChild("sealRes");
				if (sealResE == null) {
					retXml = notFoundNode("sealRes");
				} else {
					util.setStoreData(sealResE.getText());
					// 3.获取需要验章的文档
					List<Element> verifyEs = infoE.getChildren("verify");
					// JDOM's getChildren returns an empty list rather than null, so with no verify
					// entries the loop below runs zero times.
					if (verifyEs == null || verifyEs.size() == 0) {
						hasVerify = false;
					}
					for (int i = 0; i < verifyEs.size(); i++) {
						Element verifyE = verifyEs.get(i);
						// 4.获取印章名，缺少节点时跳过
						Element sealNameE = verifyE.getChild("sealName");
						// An entry that lacks sealName or oriData is skipped silently and does not
						// reset hasVerify.
						if (sealNameE != null) {
							String sealName = sealNameE.getText();
							// 5.获取原文
							Element oriDataE = verifyE.getChild("oriData");
							if (oriDataE != null) {
								util.SetSealSignData(sealName, oriDataE.getText());
							}
						}
					}
					retXml = util.parseAllSeal(hasVerify, context);
				}
			}
		}
		return retXml;
	}

	/**
	 * Uses an uppercase ROOT/INFO layout that is separate from the root/info replies. MESSAGE
	 * comes from message, so that field must be set before the call.
	 */
	private String returnMsg(String ret, String pageNo) {

		Document doc = new Document();
		Element rootE = new Element("ROOT");
		doc.setRootElement(rootE);
		Element infoE = new Element("INFO");
		rootE.addContent(infoE);
		Element hasErrorE = new Element("RETCODE");
		infoE.addContent(hasErrorE);
		Element pageNoE = new Element("PAGENO");
		infoE.addContent(pageNoE);
		Element errorMessageE = new Element("MESSAGE");
		infoE.addContent(errorMessageE);

		// The caller's page number and return code are written as given; there are no checks on
		// their values.
		pageNoE.setText(pageNo);
		hasErrorE.setText(ret);
		errorMessageE.setText(message);
		return getXMLString(doc);
	}

	/**
	 * Same ROOT/INFO layout as returnMsg, with FILEURL in place of PAGENO. MESSAGE is again taken
	 * from message.
	 */
	private String returnMsgForSaveFile(String ret, String fileUrl) {

		Document doc = new Document();
		Element rootE = new Element("ROOT");
		doc.setRootElement(rootE);
		Element infoE = new Element("INFO");
		rootE.addContent(infoE);
		Element hasErrorE = new Element("RETCODE");
		infoE.addContent(hasErrorE);
		Element FILEURLE = new Element("FILEURL");
		infoE.addContent(FILEURLE);
		Element errorMessageE = new Element("MESSAGE");
		infoE.addContent(errorMessageE);

		FILEURLE.setText(fileUrl);
		hasErrorE.setText(ret);
		errorMessageE.setText(message);
		return getXMLString(doc);
	}

	private String getSealDataById(String sealId, String address) {
		String sealData;
		HttpClient httpClient = new DefaultHttpClient();
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		try {
			// The seal id goes into SEAL_ID as plain text, not Base64 as KEY_SN is in the other
			// requests.
			params.add(new BasicNameValuePair("SEAL_ID", sealId));
			HttpPost postMethod = new HttpPost(address);
			postMethod.setEntity(new UrlEncodedFormEntity(params, "gbk"));
			HttpResponse response = httpClient.execute(postMethod); // 执行POST请求
			if (response.getStatusLine().getStatusCode() == 200) {
				sealData = EntityUtils.toString(response.getEntity(), "gbk"); // 获得响应实体
			} else {
				// A non-200 reply becomes "X-httpcode:" plus the status, for example
				// "X-httpcode:404", which addSeal treats as a missing seal.
				sealData = "X-httpcode:" + response.getStatusLine().getStatusCode();
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			sealData = "X-" + e1.getMessage();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			sealData = "X-" + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			sealData = "X-" + e.getMessage();
		} finally {
			// Releases connections whether the request succeeded, returned a bad status or threw.
			httpClient.getConnectionManager().shutdown();
		}
		return sealData;
	}
}
