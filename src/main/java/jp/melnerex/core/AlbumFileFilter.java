/*
 * Accepts only entries that are not directories and whose name ends in ".jpg", matched
 * case-sensitively; it also exposes that extension and ".png" for thumbnails.
 */
package jp.melnerex.core;

import java.io.File;
import java.io.FilenameFilter;

public class AlbumFileFilter implements FilenameFilter {
  
  private final static String EXT = ".jpg";
  private final static String EXT_THUMB = ".png";

  @Override
  public boolean accept(File dir, String filename) {
    boolean result = false;
    File file = new File(dir, filename);
    // A directory is rejected even when its name ends in the extension.
    if (file.isDirectory()) {
      result = false;
    }
    else if( filename.endsWith(EXT) ) {
      result = true;
    }
    return result;
  }
  
  public static String getExtension() {
    return EXT;
  }
  
  public static String getThumbExtension() {
    return EXT_THUMB;
  }

}
