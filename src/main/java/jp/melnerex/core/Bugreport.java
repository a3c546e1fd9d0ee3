/*
 * Installs a process-wide uncaught-exception handler that writes a timestamped stack trace to a
 * file and then hands the exception to the handler that was the default before construction.
 * Creating an instance is what installs the handler, and each instance chains to whatever default
 * was in place at that moment. Static helpers write text to a path, creating parent directories,
 * and render an exception's stack trace as a string.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 不具合が発生した際にスタックトレースを記録する
 */
public class Bugreport {
	private final Activity _activity;
	private final String _filepath;
	/**
	 * Receives every uncaught exception after the report is written, so the platform's usual crash
	 * handling still runs.
	 */
	private Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;

	/**
	 * コンストラクタ
	 */
	public Bugreport(String filepath) {
		_filepath = filepath;
		_activity = null;

		// 元のハンドラを保持
		_uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// ハンドラを独自の物に
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				StackTraceElement[] stacks = ex.getStackTrace();
				int stackSize = stacks.length;

				//書式設定
				final String NL = "\n";

				//エラーログフォーマットの作成
				SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
				String dateStr = sdf.format(new Date());

				StringBuilder sb = new StringBuilder();
				sb.append(dateStr);
				if(_activity != null) {
					String vname = getVersionName(_activity);
					int vcode = getVersionCode(_activity);
					sb.append("ver.").append(vname).append("(").append(vcode).append(")");
				}
				sb.append(NL);
				sb.append(ex.toString());


				// Each frame becomes one line in the form class.method(line), for example
				// com.example.Foo.bar(42); file names and causes are not included.
				for (int i = 0; i < stackSize; i++) {
					StackTraceElement ste = stacks[i];
					sb.append(NL);
					sb.append(ste.getClassName()).append(".");
					sb.append(ste.getMethodName());
					sb.append("(").append(ste.getLineNumber()).append(")");
				}

				//テキスト出力
				if(_filepath != null) {
					// Writes with append false, so the file keeps only the most recent crash.
					writeBugreport(sb.toString(), _filepath, false);
				}

				//forceClose終了メッセージ表示
				_uncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});
	}

	/**
	 * 不具合ログをファイルに書き込み
	 */
	public static void writeBugreport(String bugreport, String filepath, boolean append) {
		// Missing parent directories are created first. Write errors are printed rather than
		// thrown, and the stream is closed in finally even when the write fails.
		File file = new File(filepath);
		if(! file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, append);
			fos.write(bugreport.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				// 何もしない
			}
		}
	}

	/**
	 * スタックトレースの文字列を取得します。
	 * @param e Exception オブジェクト.
	 * @return String スタックトレース文字列.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter error = new StringWriter();
		StringWriter error2 = new StringWriter();
		// Printing into a StringWriter captures the full trace text, including any cause chain, in
		// the same form as printStackTrace on the console.
		e.printStackTrace(new PrintWriter(error2));
		String str = error2.toString();
		try {
			error2.close();
		} catch (IOException ex) {
			// 何もしない
		}
		return str;
	}

	/**
	 * アプリのバージョンコードを取得する
	 */
	private static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 何もしない
		}
		return versionCode;
	}

	/**
	 * アプリのバージョン名を取得する
	 */
	private static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		// Stays empty when the package lookup fails.
		String versionName = "";
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 何もしない
		}
		return versionName;
	}
}
