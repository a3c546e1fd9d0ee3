/*
 * Downloads a zip of effects in the background and unpacks it into the app's private "effects"
 * directory. The archive is saved in the cache under a name derived from its URL. If a partial
 * file is already there, the download resumes with a Range request. Entry names are listed and
 * checked in one pass over the archive, then extracted in a second pass. Progress runs 0–50 while
 * downloading and 50–100 while unzipping. The task returns the exception that stopped it, or null
 * on success.
 */
package jp.melnerex.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parameter is the URL, progress values are a percent and a fixed maximum of 100, and the result
 * is the failure or null.
 */
public class DownloadTask extends AsyncTask<String, Integer, Exception> {
	public static final String DIR_NAME = "effects";
	
	//connect
	private static final int TIMEOUT_CONNECT = 60*1000;
	private static final int TIMEOUT_READ = 60*1000;
	/**
	 * Kept as a field so connect can drop a connection left by an earlier call; it is set back to
	 * null after each transfer.
	 */
	private HttpURLConnection _connection = null;
	
	//unzip
	private int _zipNum		= 0;
	
	/**
	 * Value supplied by the caller and only handed back by getTag.
	 */
	private final int	_tag;
	private Context _context = null;

	public DownloadTask(final Context context, final int tag) {
		_context = context;
		_tag = tag;
	}
	
	public int getTag(){
		return _tag;
	}
	
	@Override
	protected Exception doInBackground(final String... params) {
		final String url = params[0];
		Debug.log("DownloadTask url = " + url);
		
		Exception res = null;
		String zipPaths[] = null;
		boolean downloaded = false;
		// Same URL gives the same cache file, so a later run finds the partial file and resumes
		// it.
		final String savePath = getLocalFilePath(Util.md5(url));
		
		try {
			//DL
			connect(url, savePath);
			// Set only after the whole body is written, so a failed or cancelled download keeps
			// its partial file for a later Range request.
			downloaded = true;
			
			//Unzip
			zipPaths = getZipFileNames(savePath); 
			// Every name is checked before anything is extracted, and the count sets the step size
			// of the unzip progress.
			setZipNum(zipPaths.length);
			unzip2local(savePath);
			
		} catch (Exception e) {
			res = e;
			// zipPaths is still null when the failure happened during download or listing, so
			// nothing is deleted then.
			deleteFiles(zipPaths);
			
		} finally {
			final File file = new File(savePath);
			// Once fully downloaded, the archive is removed whether or not unzipping succeeded.
			if(downloaded && file.exists()){
				file.delete();
			}
		}
		return res;
	}

	private void setZipNum(final int num){
		_zipNum = num;
	}
	
	private void deleteFiles(final String[] paths){
		if(paths != null){
			for(final String path : paths){
				final File file = new File(path);
				if(file.exists()){
					Debug.log("delete: " + path);
					file.delete();
				}
			}
		}
	}
	
	private void connect(final String urlStr, final String savePath) throws Exception {
		// Size of an existing partial file becomes the resume point; zero means a full request
		// with no Range header.
		long offset = getFileSize(savePath);
		final File file = new File(savePath);
		final Map<String,String> header = new HashMap<String,String>();
		if(offset > 0) header.put("Range", "bytes=" + offset + "-");

		if(_connection != null){
			_connection.disconnect();
			_connection = null;
		}
		
		BufferedOutputStream bout = null;
		InputStream in = null;
		
		try {		
			URL url = new URL(urlStr);
			_connection = (HttpURLConnection) url.openConnection();
			
			for(final Map.Entry<String, String> entry : header.entrySet()){
				_connection.addRequestProperty(entry.getKey(), entry.getValue());
				Debug.log("[request header] " + entry.getKey() + ": " + entry.getValue());
			}
			_connection.setRequestMethod("GET");
			_connection.setConnectTimeout(TIMEOUT_CONNECT);
			_connection.setReadTimeout(TIMEOUT_READ);

			_connection.connect();
		
			final int resCode = _connection.getResponseCode();
			Debug.log("download res code = " + resCode + " " + _connection.getResponseMessage());
			if(!(200 <= resCode && resCode < 300)){
				throw new Exception(resCode + " " + _connection.getResponseMessage());
			}
			//取得サイズ
			long length = _connection.getContentLength();
			//保存先フォルダ生成
			if(!file.getParentFile().exists()) file.getParentFile().mkdirs(); 

			// 206 means only the remainder is sent, so the file is opened for appending and length
			// becomes the full size; for example "bytes 100-999/1000" gives 1000.
			if(resCode == 206){
				final String conRange = _connection.getHeaderField("Content-Range");
				Debug.log("Content-Range: " + conRange);
				if(conRange != null && conRange.startsWith("bytes")){
					final String regRange = conRange.split(" ")[1];
					final String[] sepRange = regRange.split("/");
					// 全体のサイズ取得
					length = Long.parseLong(sepRange[1]);
					// 範囲はログ出力のみで保存なし
					final String[] range = sepRange[0].split("-");
					final long offsetByHeader = Long.parseLong(range[0]);
					final long lastByte = Long.parseLong(range[1]);
					Debug.log("range "+ offsetByHeader + "-" + lastByte);
				}
				bout = new BufferedOutputStream(new FileOutputStream(file,true));
			} else {
				// Any other 2xx carries the whole body, so the file is truncated and counting
				// restarts at zero.
				offset = 0;
				bout = new BufferedOutputStream(new FileOutputStream(file));
			}
			pushConnectProgress(offset, length);
			
			in = _connection.getInputStream();
			final byte[] b = new byte[1024*1024];
			int l = 0;
			try { 
				// Loop ends when read returns 0 or -1.
				while(0 < (l = in.read(b))){
					//キャンセル
					if(this.isCancelled()){
						throw new CancelException();
					}
					
					bout.write(b, 0, l);
					offset = offset + l;
					pushConnectProgress(offset, length);
				}
				bout.flush();
			} catch (Exception e) {
				// Read, write and cancellation failures in the loop all surface wrapped as
				// StrageException.
				throw new StrageException(e);
			}
			//読み込んだサイズが合っていなければストレージエラーとする
			if(offset < length){
				throw new StrageException("size is incorrect." + offset + "(" + length +")");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (bout != null) {
				try {
					bout.close();
				} catch (Exception e) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
			// Disconnected on every path, so the field never keeps a finished connection.
			if(_connection != null){
				_connection.disconnect();
				_connection = null;
			}
		}
	}
	
	private void pushConnectProgress(final long complete, final long max){
		// Negative max (unknown length) publishes nothing; otherwise 25 of 100 bytes gives
		// 50*25/100 = 12.
		if(max < 0) return;
		publishProgress(
				(int)(50 * complete / max), //50%
				100
				);
	}

	private void pushUnzipProgress(final int index){
		// Entry 3 of 4 gives 50 + 150/4 = 87; _zipNum must already be set by setZipNum.
		publishProgress(
				50 + (50 * index / _zipNum),//50%
				100
				);
	}

	/**
	 * Archive lives in the app cache dir under the given name.
	 */
	private String getLocalFilePath(final String saveFileName) {
		final StringBuilder sb = new StringBuilder();
		sb.append(_context.getCacheDir().getAbsolutePath());
		sb.append(File.separator);
		sb.append(saveFileName);
		
		return sb.toString();
	}
	
	private long getFileSize(final String path){
		final File localFile = new File(path);
		long localFileSize = 0;
		if(localFile.exists()){
			localFileSize = localFile.length();
		}
		return localFileSize;
	}
	
	public static String getDownloadDirPath(final Context context){
		final File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);
		String dirPath = dir.getAbsolutePath();
		// Trailing separator lets getZipFileNames append entry names directly.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return dirPath;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so a name like "../x" that lands outside dirPath is
	 * rejected; dirPath itself is allowed.
	 */
	private static File resolveEntry(final String dirPath, final String name) throws IOException {
		final File dir = new File(dirPath);
		final File file = new File(dir, name);
		final String dirCanonical = dir.getCanonicalPath();
		final String fileCanonical = file.getCanonicalPath();
		if (!fileCanonical.equals(dirCanonical) && !fileCanonical.startsWith(dirCanonical + File.separator)) {
			throw new IOException("invalid zip entry: " + name);
		}
		return file;
	}
	
	private String[] getZipFileNames(final String path) throws Exception{
		ZipInputStream zipIs = null;
		final Vector<String> vectStr = new Vector<String>();
		try {
			final String unzipDirPath = getDownloadDirPath(_context);
			ZipEntry entry;
			//Unzip
			zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
			while((entry = zipIs.getNextEntry()) != null){
				// Called only for its check; the stored path is plain concatenation, matching the
				// file unzip2local writes for names that pass.
				resolveEntry(unzipDirPath, entry.getName());
				final StringBuilder sb = new StringBuilder(unzipDirPath).append(entry.getName());
				vectStr.add(sb.toString());
				zipIs.closeEntry();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (zipIs != null) {
				try {
					zipIs.close();
				} catch (Exception e) {}
			}
		}
		
		final String[] strs = new String[vectStr.size()];
		vectStr.copyInto(strs);
		return strs; 
	}
	
	/**
	 * Second pass over the archive: directory entries are created with mkdirs, file entries
	 * overwrite any existing file, and the absolute paths handled are returned.
	 */
	private List<String> unzip2local(final String zipPath) throws Exception {
		ZipInputStream zipIs = null;
		BufferedOutputStream bos = null;
		ZipEntry entry;
		int count = 0;
		final List<String> list = new ArrayList<String>();
		
		try {
			//Unzip
			zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			
			// entry全てを回る
			final String unzipDirPath = getDownloadDirPath(_context);
			while((entry = zipIs.getNextEntry()) != null){
				//キャンセル
				if(this.isCancelled()){
					throw new CancelException();
				}

				final File file = resolveEntry(unzipDirPath, entry.getName());
				list.add(file.getAbsolutePath()); 
				Debug.log("zip list[" + (list.size()-1) + "]: " + file.getAbsolutePath()); 
				//for unzip
				if (entry.isDirectory()) { //create directory
					Debug.log("create dir.");
					file.mkdirs();
				} else { //create file
					Debug.log("create file.");
					if (!file.getParentFile().exists())	file.getParentFile().mkdirs();
					bos = new BufferedOutputStream(new FileOutputStream(file, false));
					final byte[] buf = new byte[1024 * 1024];
					int len = 0;
					while ((len = zipIs.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					// Closed and nulled for each entry so the finally block does not close it
					// again.
					bos.close();
					bos = null;
				}
				zipIs.closeEntry();
				count++;
				pushUnzipProgress(count);
			}
		} catch (Exception e) {
			// Any failure, including cancellation and rejected names, is rethrown as
			// StrageException.
			throw new StrageException(e);
        } finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {}
			}
			if (zipIs != null) {
				try {
					zipIs.close();
				} catch (Exception e) {}
			}
		}
		return list; 
	}
}
