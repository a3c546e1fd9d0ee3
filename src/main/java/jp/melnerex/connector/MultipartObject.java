package jp.melnerex.connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.melnerex.core.Debug;

/**
 * The root is built with the public constructor and has a null name. Children are text or file
 * parts grouped by field name in a HashMap, so field order on the wire follows HashMap iteration,
 * not insertion order.
 */
public class MultipartObject {

	/*! MultipartObjectで統一した境界線 **/
	private static final String BOUNDARY_ROOT  = "----------------snh05sneir6sre2y";
	/**
	 * Both boundaries are fixed, so every request uses the same two.
	 */
	private static final String BOUNDARY_MIXED = "----------------mvb265mh3b7inesn";
	/*! 改行コード **/
	private static final String LINE_BREAK = "\r\n";
	
	/*! 子オブジェクト **/
	private Map<String, ArrayList<MultipartObject>> _childObj = new HashMap<String, ArrayList<MultipartObject>>();
	
	/*! name **/
	private final String _name;
	/*! value **/
	private final String _value;
	/*! fileName **/
	private final String _fileName;
	/*! filePath **/
	private final String _filePath;
	/*! contentType
	 multipartはこの値をセットした上で別の属性を付加してセットされる場合あり
	 multipart以外はこのまま使用可能属性とする
	 **/
	private final String _contentType;
	
	
	/**
	 コンストラクタ
	 */
	public MultipartObject() {
		_name = null;
		_value = null;
		_fileName = null;
		_filePath = null;
		_contentType = "multipart/form-data";
	}
	/**
	 コンストラクタ.テキストセット用
	 @param name name
	 @param value value
	 */
	private MultipartObject(String name, String value) {
		_name = name;
		_value = value;
		_fileName = null;
		_filePath = null;
		_contentType = null;
	}
	/**
	 コンストラクタ.ファイルセット用
	 @param name name
	 @param fileName ファイル名
	 @param filePath ファイルパス
	 @param contentType コンテントタイプ
	 */
	private MultipartObject(String name, String fileName, String filePath, String contentType) {
		_name = name;
		_value = null;
		_fileName = fileName;
		_filePath = filePath;
		_contentType = contentType;
	}
	
	/**
	 contentType を作成して取得
	 複数ファイルアップロード処理を行う為、ルートになる時のみboundaryを設定する
	 @return multipartの場合はcontentTypeを含むboundary文字列を返す
	 */
	public String getContentType() {
		// Only the root, with a null name, gets the ";boundary=" suffix; text children return
		// null.
		return (_name == null) ? _contentType + ";boundary=" + BOUNDARY_ROOT : _contentType;
	}
	
	/**
	 boundary文字列生成
	 @return "----------------" + 英小文字・英大文字・数字からなるランダムな10文字
	 */
	public static String createBoundary() {
		// 乱数初期化
		Random random = new Random();
		
		// 62 characters. Ten random picks after 16 dashes give a 26-character boundary.
		String words = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		int wordsNum = words.length();
		final int rendomMax = 10;
		StringBuilder s = new StringBuilder("----------------");
		for (int i = 0; i < rendomMax; i++) {
			s.append(words.charAt(random.nextInt(wordsNum)));
		}
		return s.toString();
	}
	
	/**
	 子を追加(テキスト)
	 @param name name
	 @param value value
	 */
	public void add(String name, String value) {
		ArrayList<MultipartObject> objects;
		// A repeated name appends to the same list, and a list of two or more is sent as
		// multipart/mixed.
		if (_childObj.containsKey(name)) {
			objects = _childObj.get(name);
		} else {
			objects = new ArrayList<MultipartObject>();
			_childObj.put(name, objects);
		}
		objects.add(new MultipartObject(name, value));
	}
	/**
	 子を追加(ファイル)
	 @param name name
	 @param fileName ファイル名
	 @param filePath ファイルパス
	 @param contentType コンテントタイプ
	 */
	public void add(String name, String fileName, String filePath, String contentType) {
		ArrayList<MultipartObject> objects;
		if (_childObj.containsKey(name)) {
			objects = _childObj.get(name);
		} else {
			objects = new ArrayList<MultipartObject>();
			_childObj.put(name, objects);
		}
		objects.add(new MultipartObject(name, fileName, filePath, contentType));
	}
	
	/**
	 順次、保持しているデータ・ファイルデータを送信ストリームに書き込んでいく.
	 @param out 送信ストリーム
	 @throws Exception 
	 */
	public void writeDatas(OutputStream out) throws Exception {
		// With no children, nothing is written, not even the closing boundary, so the body is
		// empty.
		if (_childObj.size() == 0) {
			return;
		}
		
		Set<Map.Entry<String, ArrayList<MultipartObject>>> set = _childObj.entrySet();
		for (Map.Entry<String, ArrayList<MultipartObject>> e : set) {
			Debug.log("[" + e.getKey() + "] ");  // HTTPデータ
			
			// boundary
			write(out, "--" + BOUNDARY_ROOT + LINE_BREAK);
			
			ArrayList<MultipartObject> list = e.getValue();
			// A name with a single part is written as a plain form-data part.
			if (list.size() == 1) {
				/**
				 1ファイルのみ
				 --boundary
				 Content-Disposition: form-data; name="datas[]"; filename="file1.jpg"
				 Content-Type: image/jpeg
				 
				 (data)
				 **/
				MultipartObject object = list.get(0);
				writeMultipartObject(out, object, false);
			} else {
				/**
				 複数ファイル
				 --boundary
				 Content-Disposition: form-data; name="datas[]"
				 Content-Type: multipart/mixed; boundary=abcdefghi
				 
				 --abcdefghi
				 Content-Disposition: attachment; filename="file1.jpg"
				 Content-Type: image/jpeg
				 
				 (data)
				 
				 --abcdefghi
				 Content-Disposition: attachment; filename="file1.jpg"
				 Content-Type: image/jpeg
				 
				 (data)
				 
				 --abcdefghi--
				 **/
				
				// ヘッダー情報の構築
				write(out, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE_BREAK);		
				write(out, "Content-Type: multipart/mixed; boundary=" + BOUNDARY_MIXED + LINE_BREAK);
				write(out, LINE_BREAK);
				
				for (MultipartObject object : list) {
					// boundary
					write(out, "--" + BOUNDARY_MIXED + LINE_BREAK);
					
					writeMultipartObject(out, object, true);
				}
				// boundary
				write(out, "--" + BOUNDARY_MIXED + "--" + LINE_BREAK);
			}
		}
		// boundary
		write(out, "--" + BOUNDARY_ROOT + "--"+ LINE_BREAK);
	}
	
	/**
	 @param out 出力ストリーム
	 @param object 出力対象
	 @param mixed 複数選択フラグ
	 @throws Exception 
	 */
	private void writeMultipartObject(OutputStream out, MultipartObject object, boolean mixed) throws Exception {
		// A part counts as a file only when a path is set; otherwise its value is written as text.
		boolean isFile = (object._filePath != null) ? true : false;
		
		// Content-Disposition
		StringBuffer contentDisposition = new StringBuffer();
		if (mixed) {
			// Inside mixed, the field name is already on the outer header, so each inner part is
			// only an attachment.
			contentDisposition.append("attachment");
		} else {
			contentDisposition.append("form-data; name=\"")
					.append(object._name)
					.append("\"");
		}
		if (object._fileName != null) {
			contentDisposition.append("; filename=\"" + object._fileName + "\"");
		}
		write(out, "Content-Disposition: " + contentDisposition.toString() + LINE_BREAK);
		
		// Content-Type
		if (object._contentType != null) {
			// Text parts have a null content type and get no Content-Type header.
			write(out, "Content-Type: " + object._contentType + LINE_BREAK);
		}
		write(out, LINE_BREAK);
		
		// データセット
		if (!isFile) {
			write(out, object._value);
		} else {
			writeFile(out, object._filePath);
		}
		// A CRLF ends the data before the next boundary line.
		write(out, LINE_BREAK);
	}
	
	/**
	 ファイルをhttp通信ストリームに書き込む
	 @param out 出力ストリーム
	 @param path 書き込むファイルのパス
	 @throws Exception 
	 */
	private void writeFile(OutputStream out, String path) throws Exception {
		InputStream fi = null;
		File file = new File(path);
		try {
			// A missing file throws here; the exception propagates and the request body is left
			// incomplete.
			fi = new FileInputStream(file);
			
			byte[] buff = new byte[1024];
			int len;
			while (true) {
				len = fi.read(buff);
				if (len == -1) {
					break;
				}
				out.write(buff, 0, len);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	private void write(OutputStream out, String string) throws Exception {
		// getBytes() encodes with the platform default charset.
		out.write(string.getBytes());
	}
}
