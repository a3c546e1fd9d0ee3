/*
 * Process-wide holder for the boot status, the park flag and an album count, shared by activities
 * through getBaseApplication; the park flag chooses BaseActivity's analytics category prefix.
 */
package jp.melnerex.core;

import android.app.Application;

public class BaseApplication extends Application {
  
  private BootStatus _bootStatus;
  private boolean _parkIn;
  private int _albumNum;
  
  /**
   * Starts with no boot status, outside the park, and an album count of zero.
   */
  public BaseApplication() {
    _bootStatus = null;
    _parkIn = false;
    _albumNum = 0;
  }
  
  public void setBootStatus(final BootStatus bootStatus) {
    _bootStatus = bootStatus;
  }
  
  public BootStatus getBootStatus() {
    return _bootStatus;
  }
  
  public void setParkIn(final boolean parkIn) {
    _parkIn = parkIn;
  }
  
  public boolean isParkIn() {
    return _parkIn;
  }
  
  public void setAlbumNum(final int albumNum) {
    _albumNum = albumNum;
  }
  
  public int getAlbumNum() {
    return _albumNum;
  }

}
