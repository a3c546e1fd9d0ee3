/*
 * Wraps native image routines behind public static methods. Each public method passes its
 * arguments, in the same order, to a private native method. Only file path strings and a few
 * numbers cross into native code, and nothing is returned to Java. No state is kept between calls,
 * so the methods can be called in any order. Methods that take a String array or varargs read a
 * fixed number of leading elements, and that count differs from filter to filter.
 */
package jp.melnerex.core;

public class ImageFilter {

  /**
   * No checks run on the Java side, so rotateType, width and height reach the native routine
   * exactly as given.
   */
  public static void rotateResize(String srcPath, String dstPath, int rotateType, int width, int height) {
    nativeRotateResize(srcPath, dstPath, rotateType, width, height);
  }

  /**
   * 画像を指定範囲のまま指定サイズに変形させる
   * @param srcPath 変換元画像
   * @param dstPath 結果を格納する画像
   * @param dstX 画像中のx座標
   * @param dstY 画像中のy座標
   * @param dstW 切り抜き範囲の幅
   * @param dstH 切り抜き範囲の高さ
   * @param newW　変形後の画像サイズ
   * @param newH　変形後の画像サイズ
   */
  public static void trimming(String srcPath, String dstPath, float dstX, float dstY, float dstW, float dstH, float newW, float newH) {
    // Arguments pass by position, so dstX, dstY, dstW and dstH become the native x, y, w and h,
    // while newW and newH become the native dstW and dstH. Keep that mapping in mind when matching
    // this call to the native side.
    nativeTrimming(srcPath, dstPath, dstX, dstY, dstW, dstH, newW, newH);
  }

  /** グレースケール **/
  public static void filterGrayscale(String srcPath, String dstPath) {
    // Takes only the source and destination paths, with no parameters to tune the conversion.
    nativeGrayscale(srcPath, dstPath);
  }

  /**
   * These are the consecutive values 0 to 3, and nothing in this class checks that a rotateType
   * argument is one of them.
   */
  public final static int ROTATE_0   = 0;
  public final static int ROTATE_90  = 1;
  public final static int ROTATE_180 = 2;
  public final static int ROTATE_270 = 3;



  /** ブレンド **/
  public static void filterBlend(String srcPath, String overrayPath, String dstPath, String maskPath, int mode) {

    // Unlike the other methods, the output path is the third argument here, after the overlay
    // path, and the mask path and the int mode follow it.
    nativeBlend(srcPath, overrayPath, dstPath, maskPath, mode);
  }

  public static void filterN01Electrical(String srcPath, String dstPath, String mat1Path, String mat1MaskPath, String mat2Path, String mat2MaskPath,
      String deco1Path, String deco1MaskPath, String deco2Path, String deco2MaskPath) {


    // Forwards ten paths unchanged: two materials and two decorations, each followed by its mask.
    nativeN01Electrical(srcPath, dstPath, mat1Path, mat1MaskPath, mat2Path, mat2MaskPath, deco1Path, deco1MaskPath, deco2Path, deco2MaskPath);
  }

  public static void filterN02SpaceMountain(String srcPath, String dstPath, String mat1Path, String mat2Path, String mat3Path, String mat4Path,
      String deco1Path, String deco2Path, String deco2MaskPath) {
    // Only the second decoration has a mask path here, and the four materials and the first
    // decoration go without one.
    nativeN02SpaceMountain(srcPath, dstPath, mat1Path, mat2Path, mat3Path, mat4Path, deco1Path, deco2Path, deco2MaskPath);
  }

  public static void filterN03AlicesTeaParty(String srcPath, String dstPath, String deco1Path, String deco1MaskPath) {
    nativeN03AlicesTeaParty(srcPath, dstPath, deco1Path, deco1MaskPath);
  }

  public static void filterN04SplashMountain(String srcPath, String dstPath, String maskPath, String deco1Path, String deco1MaskPath, String deco2Path, String deco2MaskPath) {
    // The native method is spelled nativeN04SplashMaountain, and the single maskPath comes before
    // the two decoration-and-mask pairs.
    nativeN04SplashMaountain(srcPath, dstPath, maskPath, deco1Path, deco1MaskPath, deco2Path, deco2MaskPath);
  }

  public static void filterN05CrystalSkull(String srcPath, String dstPath, String deco1Path, String deco2Path, String deco2MaskPath) {
    // Takes three extra paths: the first decoration without a mask and the second with one.
    nativeN05CrystalSkull(srcPath, dstPath, deco1Path, deco2Path, deco2MaskPath);
  }

  public static void filterN06ArielsPlayground(String srcPath, String dstPath,
      String deco1Path, String deco1MaskPath,
      String deco2Path, String deco2MaskPath,
      String deco3Path, String deco3MaskPath,
      String deco4Path, String deco4MaskPath,
      String deco5Path, String deco5MaskPath) {
    // Forwards twelve strings: the source, the destination, then five decoration paths, each
    // followed by its mask.
    nativeN06ArielsPlayground(srcPath, dstPath, deco1Path, deco1MaskPath, deco2Path, deco2MaskPath, deco3Path, deco3MaskPath, deco4Path, deco4MaskPath, deco5Path, deco5MaskPath);
  }

  public static void filterN07(String srcPath, String dstPath, String ... args) {
    // Uses exactly the first five varargs. Passing fewer throws ArrayIndexOutOfBoundsException
    // before any native call, passing a null array throws NullPointerException, and extra elements
    // are ignored.
    nativeN07(srcPath, dstPath, args[0], args[1], args[2], args[3], args[4]);
  }

  public static void filterN08(String srcPath, String dstPath, String ... args) {
    // Unpacks the same way as filterN07, taking the first five varargs.
    nativeN08(srcPath, dstPath, args[0], args[1], args[2], args[3], args[4]);
  }

  public static void filterN09(String srcPath, String dstPath, String ... args) {
    // Forwards the first four varargs, and calling it with fewer fails in Java before reaching
    // native code.
    nativeN09(srcPath, dstPath, args[0], args[1], args[2], args[3]);
  }

  public static void filterN10(String srcPath, String dstPath, String ... args) {
    // Needs at least six varargs, and only the first six are forwarded.
    nativeN10(srcPath, dstPath, args[0], args[1], args[2], args[3], args[4], args[5]);
  }

  public static void filterN11(String srcPath, String dstPath, boolean reflex, String ... args) {
    // reflex is forwarded as the third native argument, ahead of the ten paths taken from args[0]
    // to args[9].
    nativeN11(srcPath, dstPath, reflex, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
  }

  public static void filterN12(String srcPath, String dstPath, String ... args) {
    // Needs at least six varargs, and only the first six are forwarded.
    nativeN12(srcPath, dstPath, args[0], args[1], args[2], args[3], args[4], args[5]);
  }

  public static void filterN13(String srcPath, String dstPath, String ... args) {
    // Needs at least four varargs, and only the first four are forwarded.
    nativeN13(srcPath, dstPath, args[0], args[1], args[2], args[3]);
  }


  public static void filterP01Castle(String srcPath, String dstPath, String params[]) {
    // Takes a plain array rather than varargs, so callers must build the array themselves. Only
    // the first nine entries are used, and a shorter array throws before the native call.
    nativeP01Castle(srcPath, dstPath, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
  }

  public static void filterP51(String srcPath, String dstPath, String params[]) {
    nativeP01Castle(srcPath, dstPath, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
  }

  public static void filterP02Mediterranean(String srcPath, String dstPath, String params[]) {
    // Uses only the first four array entries.
    nativeP02Mediterranean(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterP03Tink(String srcPath, String dstPath, String blurMaskPath, String deco1Path, String deco1MaskPath) {
    // Uses fixed parameters instead of an array: a blur mask path and one decoration with its
    // mask.
    nativeP03Tink(srcPath, dstPath, blurMaskPath, deco1Path, deco1MaskPath);
  }

  public static void filterP04AquaSphere(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path) {
    // Forwards three named input paths in order.
    nativeP04AquaSphere(srcPath, dstPath, input1Path, input2Path, input3Path);
  }

  public static void filterP13(String srcPath, String dstPath, String ...params) {
    // The largest unpacking in this class, taking twelve entries from params[0] to params[11].
    nativeP13(srcPath, dstPath, params[0], params[1], params[2], params[3],
        params[4], params[5], params[6], params[7],
        params[8], params[9], params[10], params[11]);
  }

  public static void filterP14(String srcPath, String dstPath, String ...params) {
    // Uses only the first two entries.
    nativeP14(srcPath, dstPath, params[0], params[1]);
  }

  public static void filterP23(String srcPath, String dstPath, String ...params) {
    // Needs six entries.
    nativeP23(srcPath, dstPath, params[0], params[1], params[2], params[3], params[4], params[5]);
  }

  public static void filterP24(String srcPath, String dstPath, String ...params) {
    // Needs four entries.
    nativeP24(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterP33(String srcPath, String dstPath, String ...params) {
    // Needs four entries.
    nativeP33(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterP34(String srcPath, String dstPath, String ...params) {
    // Needs six entries.
    nativeP34(srcPath, dstPath, params[0], params[1], params[2], params[3], params[4], params[5]);
  }

  public static void filterP43(String srcPath, String dstPath, String ...params) {
    // Needs four entries.
    nativeP43(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterP44(String srcPath, String dstPath, String ...params) {
    // Needs four entries.
    nativeP44(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterP54(String srcPath, String dstPath, String ...params) {
    // Needs three entries.
    nativeP54(srcPath, dstPath, params[0], params[1], params[2]);
  }

  public static void filterP55(String srcPath, String dstPath, String ...params) {
    // Needs two entries.
    nativeP55(srcPath, dstPath, params[0], params[1]);
  }

  public static void filterD01(String srcPath, String dstPath, String params[]) {
    // Uses the array form again and reads the first four entries.
    nativeD01(srcPath, dstPath, params[0], params[1], params[2], params[3]);
  }

  public static void filterD02(String srcPath, String dstPath, String params[]) {
    // Reads the first six array entries.
    nativeD02(srcPath, dstPath, params[0], params[1], params[2], params[3], params[4], params[5]);
  }

  /**
   * These private static native methods are bound at runtime through JNI. If the loaded library
   * has no matching symbol, the first call throws UnsatisfiedLinkError.
   */
  private native static void nativeRotateResize(String srcPath, String dstPath,
      int rotateType, int width, int height);

  private native static void nativeTrimming(String srcPath, String dstPath,
      float x, float y, float w, float h, float dstW, float dstH);

  private native static void nativeGrayscale(String srcPath, String dstPath);
  private native static void nativeBlur(String srcPath, String dstPath, int size);
  private native static void nativeBlend(String srcPath, String overrayPath, String dstPath, String maskPath, int mode) ;
  private native static void nativeN01Electrical(String srcPath, String dstPath, String mat1Path, String mat1MaskPath, String mat2Path, String mat2MaskPath,
      String deco1Path, String deco1MaskPath, String deco2Path, String deco2MaskPath);
  private native static void nativeN02SpaceMountain(String srcPath, String dstPath, String mat1Path, String mat2Path, String mat3Path, String mat4Path,
      String deco1Path, String deco2Path, String deco2MaskPath);
  private native static void nativeN03AlicesTeaParty(String srcPath, String dstPath, String deco1Path, String deco1MaskPath);
  private native static void nativeN04SplashMaountain(String srcPath, String dstPath, String maskPath, String deco1Path, String deco1MaskPath, String deco2Path, String deco2MaskPath);
  private native static void nativeN05CrystalSkull(String srcPath, String dstPath, String deco1Path, String deco2Path, String deco2MaskPath);
  private native static void nativeN06ArielsPlayground(String srcPath, String dstPath, String deco1Path, String deco1MaskPath, String deco2Path, String deco2MaskPath, String deco3Path, String deco3MaskPath, String deco4Path, String deco4MaskPath, String deco5Path, String deco5MaskPath);
  /**
   * The inputNPath names carry no meaning beyond their position, so the order of the wrapper's
   * array or varargs is the whole contract.
   */
  private native static void nativeN07(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path);
  private native static void nativeN08(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path);
  private native static void nativeN09(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeN10(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path);
  private native static void nativeN11(String srcPath, String dstPath, boolean reflex, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path, String input7Path, String input8Path, String input9Path, String input10Path);
  private native static void nativeN12(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path);
  private native static void nativeN13(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);

  private native static void nativeP01Castle(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path, String input7Path, String input8Path, String input9Path);
  private native static void nativeP02Mediterranean(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeP03Tink(String srcPath, String dstPath, String blurMaskPath, String deco1Path, String deco1MaskPath);
  private native static void nativeP04AquaSphere(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path);
  private native static void nativeP51(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path, String input7Path, String input8Path, String input9Path);
  private native static void nativeP13(String srcPath, String dstPath,
      String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path,
      String input7Path, String input8Path, String input9Path, String input10Path, String input11Path, String input12Path);
  private native static void nativeP14(String srcPath, String dstPath, String input1Path, String input2Path);
  private native static void nativeP23(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path);
  private native static void nativeP24(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeP33(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeP34(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path);
  private native static void nativeP43(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeP44(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeP54(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path);
  private native static void nativeP55(String srcPath, String dstPath, String input1Path, String input2Path);

  private native static void nativeD01(String srcPath,String dstPath, String input1Path, String input2Path, String input3Path, String input4Path);
  private native static void nativeD02(String srcPath, String dstPath, String input1Path, String input2Path, String input3Path, String input4Path, String input5Path, String input6Path);

}
