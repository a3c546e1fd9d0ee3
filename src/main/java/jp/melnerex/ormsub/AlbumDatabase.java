/*
 * Opens "album.db" at schema version 3 through the Database base class, with AlbumData as its only
 * table. init seeds the table from picture files on disk, but only while it has no records, so
 * later calls add nothing. Each matching file becomes one AlbumData, and all of them are inserted
 * in a single transaction. selectPicture and deletePicture find records by fileName.
 */
package jp.melnerex.ormsub;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import jp.melnerex.core.AlbumFileFilter;
import jp.melnerex.core.AlbumItem;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.MainActivity;
import jp.melnerex.orm.Database;
import jp.melnerex.orm.Model;

public class AlbumDatabase extends Database {

	public AlbumDatabase(Context context) {
		super(context, "album.db", 3);
	}
	
	@Override
	protected ArrayList<Class<? extends Model>> onCreateTables() {
		//	テーブル作成
		//	アルバムDB
		ArrayList<Class<? extends Model>> list = new ArrayList<Class<? extends Model>>();
        list.add(AlbumData.class);
        return list;
	}
	
	//	データーベースの初期化（アルバムデータ生成)
	public void init() throws Exception{
		//	レコード取得
		ArrayList<AlbumData> data = selectAll(AlbumData.class);
		//	※レコード数を確認する←レコード数が０以上ならinitRegistは行わない。
		if(data.size() <= 0){
			{
				//	画像ファイルを参照し、
				File baseDir = new File(CameraActivity.getPictureDirectoryPath(getContext()));
				//	アルバム対象の画像ファイルのみDB登録
				File[] files = baseDir.listFiles(new AlbumFileFilter());
				// listFiles returns null when the directory is missing or cannot be read; both
				// that case and an empty result insert nothing.
				if (files != null && files.length > 0) {
					//	ファイル数が０以上なら処理開始
					initRegist(files);
				}
			}

		}
	}
	//	レコード作成
	private void initRegist(File[] pictureFiles) throws Exception{
		// Every record is built, including its EXIF read, before the transaction begins, so the
		// transaction only performs inserts.
		final ArrayList<AlbumData> pictures = new ArrayList<AlbumData>();
		for(File file : pictureFiles){
			String filename = file.getName();
			//	サムネイルの画像名取得と生成
			String filenameThumb = MainActivity.deleteExtention(filename) + AlbumFileFilter.getThumbExtension();
			// The filtered image keeps the same file name in the filtered directory. The thumbnail
			// uses the deleteExtention result plus the thumbnail extension.
			AlbumItem item = new AlbumItem(
					file.getAbsolutePath(),
					//	フィルターの画像path取得
					CameraActivity.getFilteredDirectoryPath(getContext()) + filename,
					//	サムネイルの画像path取得
					CameraActivity.getThumbDirectoryPath(getContext()) + filenameThumb
					);
			AlbumData pic = AlbumData.albumItemToPicture(item);//アルバムアイテムから変換
			pictures.add(pic);
		}
		//	レコード追加
		transaction(new Transaction() {
			@Override
			public boolean exec() {
				for(AlbumData pic : pictures){
					insert(pic);
				}
				return true;
			}
		});
	}
	
	public AlbumData selectPicture(String fileName){
		//	シングルクォートをエスケープしてSQL文字列リテラルに埋め込む
		String escaped = (fileName == null)? null: fileName.replace("'", "''");
		// Doubling quotes keeps the literal intact, so a'b is embedded as 'a''b'. A null name
		// concatenates as the text null and matches only a stored "null".
		String selection = camelToSnake("fileName") + "='" + escaped + "'";
		Debug.log("select picture: selection = " + selection);
		ArrayList<AlbumData> list = select(AlbumData.class, selection);
		// Returns only the first match, or null when nothing matches.
		return (list.size() > 0)? list.get(0): null;
	}
	
	public boolean deletePicture(String fileName){
		// When no record matches, target is null and is passed to delete as is.
		AlbumData target = selectPicture(fileName);
		return delete(target);
	}
}
