/*
 * Holds the original, filtered and thumbnail image paths of one album item, together with the
 * ExifAppData read from the original JPEG.
 */
package jp.melnerex.core;

public class AlbumItem {

  private String _imageOriginalPath; // オリジナル画像        org
  private String _imageFilteredPath; // フィルター画像(メインで使う画像)  fil
  private String _imageThumbPath; // サムネイル画像    thum
  ExifAppData _exifAppData = null;

  /**
   * Starts with an empty ExifAppData and no paths; the setters fill in the paths afterwards.
   */
  public AlbumItem() {
    _exifAppData = new ExifAppData();
  }

  /**
   * Any exception thrown while ExifAppData reads the file reaches the caller, so no item is
   * produced.
   */
  public AlbumItem(final String jpgPath, final String filteredPath, final String thumbPath) throws Exception {
    analyze(jpgPath, filteredPath, thumbPath);
  }

  private void analyze(final String jpgPath, final String filteredPath, final String thumPath) throws Exception {
    // ファイルからexifAppDataを取り出す
    Debug.log("AlbumItem analyze : " + jpgPath + ", filter = " + filteredPath);
    _imageOriginalPath = jpgPath;
    _imageFilteredPath = filteredPath;
    _imageThumbPath = thumPath;
    // Only the original path is read from disk; the filtered and thumbnail paths are stored as
    // given.
    _exifAppData = ExifAppData.read(jpgPath);
  }
  
  public void setImageOriginalPath(final String path) {
    _imageOriginalPath = path;
  }
  
  public void setImageFilteredPath(final String path) {
    _imageFilteredPath = path;
  }
  
  public void setImageThumbPath(final String path) {
    _imageThumbPath = path;
  }
  
  public String getImageOriginalPath() {
    return _imageOriginalPath;
  }

  public String getImageFilteredPath() {
    return _imageFilteredPath;
  }
  
  public String getImageThumbPath() {
    return _imageThumbPath;
  }

  public ExifAppData getExifData() {
    return _exifAppData;
  }
}
