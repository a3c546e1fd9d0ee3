/*
 * Runs in the background to build an EffectData for one photo. It takes the effect type, a source
 * path and an optional output path, runs the matching HappinessEffect filter or copies the file,
 * and then, when analysis is on, studies a grayscale copy of the photo. For type 12 (or a debug
 * flag) and type 99999 it matches ORB features against a poster model image and stores a
 * projective matrix. It always runs Haar cascade face and eye detection and adds one FaceData per
 * face. Progress is reported as a step and a total through publishProgress, so callers see up to
 * six steps.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.melnerex.R;
import jp.melnerex.effect.HappinessEffect;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.core.DMatch;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.core.KeyPoint;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class EffectTask extends AsyncTask<String, Integer, EffectData> {

    // マッチング率(%)と一致数のしきい値
    private static final float MIN_PERCENTAGE = 10.0f;
    /**
     * Both limits must hold before a homography is estimated: at least MIN_PERCENTAGE percent of
     * the photo's descriptors must match within the distance limit, and at least this many matches
     * must exist.
     */
    private static final int MIN_MATTING_NUM = 4;
    // DescriptorMatcher 距離しきい値 (低いほどに、良いマッチング)
    private static final int DESCRIPTOR_MATCHER_THRESHOLD = 45;
    
    /**
     * When false, doInBackground skips every image analysis step and returns only the type and
     * whatever the filter produced.
     */
    private boolean _analyze = true;
    private Activity _activity;

    // effectのアナライズ設定
    public EffectTask(Activity activity, boolean analyze) {
        _activity = activity;
        _analyze = analyze;
    }
    
    // アナライズの判定
    public boolean isAnalyze() {
        return _analyze;
    }
    
    // コンテキスト取得
    protected Activity getContext() {
        return _activity;
    }
    
    // raw情報から対象のカスケードファイルを生成
    private CascadeClassifier createCascade(Context context, int id) throws Exception {
        // The file name is fixed, so each copy, load and delete runs to the end before the next
        // cascade is created in the same cache directory.
        String path = context.getCacheDir().getAbsolutePath() + File.separator + "cascade.xml";
        Util.copy2FileFromRaw(context, id, path);
        // The classifier reads the XML when it is built, which is why the temporary file can be
        // deleted right after.
        CascadeClassifier cc = new CascadeClassifier(path);
        File file = new File(path);
        file.delete();
        return cc;
    }

    // Effect 生成処理
    @Override
    protected EffectData doInBackground(String... params) {
        // Each publishProgress call passes the current step and then the total, here 0 of 6.
        publishProgress(0, 6);

        // パラメータ解析
        int type = Integer.parseInt(params[0]);
        // params[0] must be an integer string and params[1] the source path; a third element, if
        // present, is the output path.
        String src = params[1];
        String dst = null;
        if (params.length >= 3) {
            dst = params[2];
        }
        
        Debug.log("effect処理 type = " + type + ", src = " + src + ", dst = " + dst);

        // 結果データ生成
        EffectData effect = new EffectData();
        effect.setEffectType(type);

        // エフェクト取得
        HappinessEffect happinessEffect;
        // May return null for a type with no effect, in which case no version is set and the
        // output is a plain copy of the source.
        happinessEffect = EffectType.getHappinessEffect(getContext(), type);
        // effect取得に成功した場合はversionのセットを行う。
        if (happinessEffect != null) {
            int effectVersion; 
            // The version comes from the application's boot status, so the Activity's Application
            // must be a BaseApplication.
            BaseApplication app = (BaseApplication) getContext().getApplication();
            BootStatus bootStatus = app.getBootStatus();
            effectVersion = bootStatus.getEffectVersion(type);
            happinessEffect.setVersion(effectVersion);
        }
        
        // 出力先が指定された場合のみ、エフェクト処理実行
        if (dst != null) {
            try {
                // Runs only when dst was given; a failing filter or copy logs the error and ends
                // the task with a null result instead of partial data.
                if (happinessEffect != null) {
                    happinessEffect.onFilter(src, dst);
                } else {
                    Util.copy2File(src, dst);
                }
            } catch (Exception e) {
                Debug.error(e);
                return null;
            }
        }
        // 初期化
        if (happinessEffect != null) {
            // Called with the source path after any filtering, so it sees the unfiltered input
            // even when dst was written.
            happinessEffect.onPreEffect(src);
        }
        publishProgress(1, 6);

        // 解析が必要な場合のみ実行
        if (_analyze) {

            // 原画像をgrayに変更
            Bitmap original = BitmapFactory.decodeFile(src);
            Mat originalMat = new Mat();
            Mat grayMat = new Mat();
            // The Bitmap is recycled right after conversion and the colour Mat released after the
            // grayscale copy, leaving only grayMat for the detectors.
            Utils.bitmapToMat(original, originalMat);
            original.recycle();
            Imgproc.cvtColor(originalMat, grayMat, Imgproc.COLOR_RGB2GRAY);
            originalMat.release();

            // Steps 3 and 4 are reported only when their poster branch runs, so progress can jump
            // from 2 to 5.
            publishProgress(2, 6);

            // 30th のポスター検出
            if (type == 12 || Debug.DEBUG_SHOW_POSTER_EFFECT) {
                // Writes the logo matrix into effect only when the match thresholds pass and a
                // homography is found.
                detectPosters(effect, grayMat);
                publishProgress(3, 6);
            }

            // newポスター検出
            if (type == 99999) {
                // Writes the poster matrix instead of the logo matrix, with its own model image
                // and target size.
                detectNewPosters(effect, grayMat);
                publishProgress(4, 6);
            }

            // 顔検出
            detectFaceAndEyes(effect, grayMat);
            // detectFaceAndEyes catches its own errors, so the task still reaches step 6 even if
            // face detection fails.
            publishProgress(5, 6);

            // 使用後のメモリ破棄
            grayMat.release();

            // 終了通知
            publishProgress(6, 6);
        }

        // Returned on every path except a failed filter or copy.
        return effect;
    }
    
    // 顔の四角形をdebug表示する処理
    public static void debugDrawFaceRect(String path, ArrayList<FaceData> faces) {
        // Overwrites the image at path with a copy that has a translucent rectangle filled over
        // every face, for checking results by eye.
        Debug.log("debug draw face rect path = " + path);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 四角形を表示
        Bitmap src = BitmapFactory.decodeFile(path);
        // An ARGB_8888 canvas is needed because decoded bitmaps are not always mutable; the source
        // is drawn in and then recycled.
        Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(src, 0, 0, paint);
        src.recycle();
        // Alpha 128 out of 255 makes each red fill about half transparent, so the face under it
        // stays visible.
        paint.setColor(Color.argb(128, 255, 0, 0));
        for (FaceData data : faces) {
            canvas.drawRect(data.getFace(), paint);
        }
        try {
            // Compression failures are only logged; the bitmap is recycled either way.
            Util.compress(bmp, path);
        } catch (Exception e) {
            Debug.error(e);
        }
        bmp.recycle();
    }

    // ポスター検出処理
    private void detectPosters(EffectData effect, Mat grayMat) {
        FeatureDetector features = FeatureDetector.create(FeatureDetector.ORB);
        DescriptorExtractor descriptor = DescriptorExtractor.create(DescriptorExtractor.ORB);
        // Hamming distance is the matching measure for ORB's binary descriptors, and the distances
        // compared below are bit counts.
        DescriptorMatcher matcher = DescriptorMatcher.create(4); // BRUTEFORCE_HAMMING

        // モデル画像の読み込み
        Mat modelMat = new Mat();
        Mat modelGrayMat = new Mat();
        // A debug setting can replace the default poster resource with one chosen in preferences.
        int id = DebugPreference.getDefaultPoster();
        if (Debug.DEBUG_USE_POSTER_SELECT) {
            id = DebugPreference.getPosterModelResId(getContext());
        }
        Bitmap modelBitmap = BitmapFactory.decodeResource(getContext().getResources(), id);
        // The model's pixel size is read before recycling, since scaleFactor and the point scaling
        // depend on it.
        int modelWidth = modelBitmap.getWidth();
        int modelHeight = modelBitmap.getHeight();
        Utils.bitmapToMat(modelBitmap, modelMat);
        modelBitmap.recycle();
        Imgproc.cvtColor(modelMat, modelGrayMat, Imgproc.COLOR_RGB2GRAY);
        modelMat.release();

        // モデル画像のキーポイント検出＆特徴量抽出
        MatOfKeyPoint modelKPs = new MatOfKeyPoint();
        // Keypoints and descriptors are computed the same way for the model and the photo, so the
        // indexes in each match can be looked up in both arrays.
        features.detect(modelGrayMat, modelKPs);
        Mat modelDesc = new Mat();
        descriptor.compute(modelGrayMat, modelKPs, modelDesc);

        // 撮影画像のキーポイント検出＆特徴量抽出
        MatOfKeyPoint objKPs = new MatOfKeyPoint();
        Mat objDesc = new Mat();
        MatOfDMatch matches = new MatOfDMatch();

        // The photo's descriptors are the query set and the model's the train set, so queryIdx
        // indexes objKPs and trainIdx indexes modelKPs below.
        features.detect(grayMat, objKPs);
        descriptor.compute(grayMat, objKPs, objDesc);

        // 特徴量のマッチング
        matcher.match(objDesc, modelDesc, matches);

        // ホモグラフィの推定
        int count = 0;

        DMatch[] matches_array = matches.toArray();
        List<Point> model_list = new ArrayList<Point>();
        List<Point> obj_list = new ArrayList<Point>();
        KeyPoint[] modelKPsArray = modelKPs.toArray();
        KeyPoint[] objKPsArray = objKPs.toArray();

        // ポスター比率計算
        float scaleFactor = Math.min((390.0f / modelWidth), (551.0f / modelHeight));
        float drawWidth = 390.0f / scaleFactor;
        float drawHeight = 551.0f / scaleFactor;

        // Each photo descriptor yields one best match; only those within the distance limit become
        // point pairs and add to count.
        for (int i = 0; i < matches_array.length;) {
            if (matches_array[i].distance <= DESCRIPTOR_MATCHER_THRESHOLD) {
                count++;
                // Model points are scaled by 320/modelWidth and shifted by (35, 49); with
                // modelWidth 640, a keypoint at (100, 200) becomes (85, 149).
                float f[] = affineTransform(
                        (float) modelKPsArray[matches_array[i].trainIdx].pt.x,
                        (float) modelKPsArray[matches_array[i].trainIdx].pt.y,
                        35,
                        49,
                        320 / (float) modelWidth);

                // Subtracting from 551 flips y so it grows upward in the model space, and the
                // photo point below is flipped the same way with the image height.
                model_list.add(new Point(f[0], 551.0f - f[1]));
                obj_list.add(new Point(objKPsArray[matches_array[i].queryIdx].pt.x,
                        grayMat.rows() - objKPsArray[matches_array[i].queryIdx].pt.y));
            }
            i++;
        }

        // ポスター認識率(投票)
        float percentage = 0;
        // With no photo descriptors, percentage stays 0, so the threshold check fails rather than
        // dividing by zero.
        if (objDesc.rows() > 0) {
            // The share of photo descriptors that matched: 60 good matches out of 500 gives 12%,
            // which passes the 10% limit.
            percentage = 100f * count / objDesc.rows();
        }

        if (Debug.DEBUG_SHOW_POSTER_VALUE) {
            String msg = "30th ポスター率 " + percentage + "% (" + count + ")";
            Debug.log(msg);
            Debug.toast(getContext(), msg);
        }
        
        // RANSAC with a 3 pixel reprojection limit drops outlying pairs while fitting the model to
        // photo mapping.
        if (percentage >= MIN_PERCENTAGE && count >= MIN_MATTING_NUM) {
            // ホモグラフィ(射影変換行列)の推定
            Mat M = Calib3d.findHomography(new MatOfPoint2f(model_list.toArray(new Point[0])),
                    new MatOfPoint2f(obj_list.toArray(new Point[0])),
                    Calib3d.RANSAC, 3.0);

            // ポスター描画
            if (M.empty()) {
                // An empty result means no homography could be fitted; the effect then keeps no
                // matrix.
                return;
            }
            float[] modelMatrix = new float[9]; // 行列のデータ受け皿
            for (int i = 0; i < 9; i++) {
                // The 3x3 homography is copied in row order, so index i maps to row i/3 and column
                // i%3.
                modelMatrix[i] = (float) M.get(i / 3, i % 3)[0];
            }

            // 3x3行列を4x4行列に変形しておく
            float[] matrix = new float[16];

            // Read as rows of four, the layout keeps the 2D terms in columns 0, 1 and 3 and rows
            // 0, 1 and 3, with the z row and z column set to zero.
            matrix[0] = modelMatrix[0];
            matrix[1] = modelMatrix[1];
            matrix[2] =         0;
            matrix[3] = modelMatrix[2];

            matrix[4] = modelMatrix[3];
            matrix[5] = modelMatrix[4];
            matrix[6] =         0;
            matrix[7] = modelMatrix[5];

            matrix[8] =         0;
            matrix[9] =         0;
            matrix[10] =        0;
            matrix[11] =        0;
            matrix[12] = modelMatrix[6];
            matrix[13] = modelMatrix[7];

            matrix[14] =        0;
            matrix[15] = modelMatrix[8];

            // Stored as the logo matrix; detectNewPosters fills the poster matrix instead.
            effect.setLogoMatrix(matrix);
        }

    }

    // new ポスター検出処理
    private void detectNewPosters(EffectData effect, Mat grayMat) {
        // Same pipeline as detectPosters, except for the model resource, the 575 by 500 target
        // space and the way model points are scaled and shifted.
        FeatureDetector features = FeatureDetector.create(FeatureDetector.ORB);
        DescriptorExtractor descriptor = DescriptorExtractor.create(DescriptorExtractor.ORB);
        DescriptorMatcher matcher = DescriptorMatcher.create(4); // BRUTEFORCE_HAMMING

        // モデル画像の読み込み
        Mat modelMat = new Mat();
        Mat modelGrayMat = new Mat();
        int id = DebugPreference.getNewPoster();
        if (Debug.DEBUG_USE_POSTER_SELECT) {
            id = DebugPreference.getPosterModelResId(getContext());
        }
        Bitmap modelBitmap = BitmapFactory.decodeResource(getContext().getResources(), id);
        int modelWidth = modelBitmap.getWidth();
        int modelHeight = modelBitmap.getHeight();
        Utils.bitmapToMat(modelBitmap, modelMat);
        modelBitmap.recycle();
        Imgproc.cvtColor(modelMat, modelGrayMat, Imgproc.COLOR_RGB2GRAY);
        modelMat.release();

        // モデル画像のキーポイント検出＆特徴量抽出
        MatOfKeyPoint modelKPs = new MatOfKeyPoint();
        features.detect(modelGrayMat, modelKPs);
        Mat modelDesc = new Mat();
        descriptor.compute(modelGrayMat, modelKPs, modelDesc);

        // 撮影画像のキーポイント検出＆特徴量抽出
        MatOfKeyPoint objKPs = new MatOfKeyPoint();
        Mat objDesc = new Mat();
        MatOfDMatch matches = new MatOfDMatch();

        features.detect(grayMat, objKPs);
        descriptor.compute(grayMat, objKPs, objDesc);

        // 特徴量のマッチング
        matcher.match(objDesc, modelDesc, matches);

        // ホモグラフィの推定
        int count = 0;

        DMatch[] matches_array = matches.toArray();
        List<Point> model_list = new ArrayList<Point>();
        List<Point> obj_list = new ArrayList<Point>();
        KeyPoint[] modelKPsArray = modelKPs.toArray();
        KeyPoint[] objKPsArray = objKPs.toArray();

        // ポスター比率計算
        float scaleFactor = Math.min((575.0f / modelWidth), (500.0f / modelHeight));
        // With a 1150x500 model, scaleFactor is min(0.5, 1) = 0.5, giving drawWidth 1150 and
        // drawHeight 1000.
        float drawWidth = 575.0f / scaleFactor;
        float drawHeight = 500.0f / scaleFactor;

        for (int i = 0; i < matches_array.length;) {
            if (matches_array[i].distance <= DESCRIPTOR_MATCHER_THRESHOLD) {
                count++;
                // Continuing that example, the shift is ((1150-1150)/2, (500-1000)/2) = (0, -250),
                // so a point maps to (0.5x, 0.5y - 250).
                float f[] = affineTransform((float) modelKPsArray[matches_array[i].trainIdx].pt.x,
                        (float) modelKPsArray[matches_array[i].trainIdx].pt.y,
                        (modelWidth - drawWidth) * 0.5f,
                        (modelHeight - drawHeight) * 0.5f,
                        scaleFactor);

                // Flipped against 500, the height of this target space, to match the flipped photo
                // y.
                model_list.add(new Point(f[0], 500.0f - f[1]));
                obj_list.add(new Point(objKPsArray[matches_array[i].queryIdx].pt.x,
                        grayMat.rows() - objKPsArray[matches_array[i].queryIdx].pt.y));
            }
            i++;
        }

        // ポスター認識率(投票)
        float percentage = 0;
        if (objDesc.rows() > 0) {
            // Same vote as in detectPosters: matched photo descriptors as a percentage of all of
            // them.
            percentage = 100f * count / objDesc.rows();
        }

        if (Debug.DEBUG_SHOW_POSTER_VALUE) {
            String msg = "New ポスター率 " + percentage + "% (" + count + ")";
            Debug.log(msg);
            Debug.toast(getContext(), msg);
        }
        
        // The same two thresholds apply to both poster kinds.
        if (percentage >= MIN_PERCENTAGE && count >= MIN_MATTING_NUM) {

            // ホモグラフィ(射影変換行列)の推定
            Mat M = Calib3d.findHomography(new MatOfPoint2f(model_list.toArray(new Point[0])),
                    new MatOfPoint2f(obj_list.toArray(new Point[0])),
                    Calib3d.RANSAC, 3.0);

            // ポスター描画
            if (M.empty()) {
                return;
            }
            float[] modelMatrix = new float[9]; // 行列のデータ受け皿
            for (int i = 0; i < 9; i++) {
                modelMatrix[i] = (float) M.get(i / 3, i % 3)[0];
            }

            // 3x3行列を4x4行列に変形しておく
            float[] matrix = new float[16];

            matrix[0] = modelMatrix[0];
            matrix[1] = modelMatrix[1];
            matrix[2] =         0;
            matrix[3] = modelMatrix[2];

            matrix[4] = modelMatrix[3];
            matrix[5] = modelMatrix[4];
            matrix[6] =         0;
            matrix[7] = modelMatrix[5];

            matrix[8] =         0;
            matrix[9] =         0;
            matrix[10] =        0;
            matrix[11] =        0;
            matrix[12] = modelMatrix[6];
            matrix[13] = modelMatrix[7];

            matrix[14] =        0;
            matrix[15] = modelMatrix[8];

            // Kept separate from the logo matrix, so a photo analysed for both kinds can hold
            // both.
            effect.setPosterMatrix(matrix);
        }
    }

    // x,y 座標をscale, Translateで変換する
    private float[] affineTransform(float x, float y, float dx, float dy, float ratio) {
        // 拡大・平行移動
        Matrix matrix = new Matrix();
        // Scaling comes before translation, so the matrix is [ratio 0 dx; 0 ratio dy; 0 0 1] and
        // the offset itself is not scaled.
        matrix.postScale(ratio, ratio);
        matrix.postTranslate(dx, dy);

        // 行列の値を取得
        float[] values = new float[9];
        // getValues returns the nine entries in row order, which is the order the formula below
        // relies on.
        matrix.getValues(values);

        // アフィン変換による変換後の座標値
        // |a b c|   |x|   |a * x + b * y + c * 1|
        // |d e f| * |y| = |d * x + e * y + f * 1|
        // |g h i|   |1|   |1                    |
        float ax = x * values[0] + y * values[1] + 1 * values[2];
        float ay = x * values[3] + y * values[4] + 1 * values[5];

        // The third element is always 1, the homogeneous coordinate; callers use only the first
        // two.
        return (new float[] { ax, ay, 1 });
    }

    // 目と、顔の判定
    private void detectFaceAndEyes(EffectData effect, Mat grayMat) {
        try {
            // Both classifiers are created for each call, copying their XML from raw resources
            // each time.
            CascadeClassifier fCascade = createCascade(_activity, R.raw.haarcascade_frontalface_default);
            CascadeClassifier eCascade = createCascade(_activity, R.raw.haarcascade_eye);
            MatOfRect faces = detectFaces(grayMat, fCascade);
            // Reports step 4 of 5 here, separate from the 6 step count used in doInBackground.
            publishProgress(4, 5);
            if (faces != null) {
                // Each detected face adds one FaceData, in the order the cascade returned them.
                Rect[] faceArray = faces.toArray();
                for (Rect rect : faceArray) {
                    FaceData face = new FaceData();
                    // The face rectangle is copied before detectEye halves rect.height, so the
                    // stored face keeps its full size.
                    face.setFace(rect2Rect((rect)));
                    
                    // 目位置を推定
                    float fx = rect.x + rect.width / 2.0f;
                    // Default eye boxes sit around the face centre: for a 200x200 face at (100,
                    // 100) the left box is (150, 160, 190, 200) and the right (210, 160, 250,
                    // 200).
                    float fy = rect.y + rect.height / 2.0f;
                    float eDist = rect.width * 0.3f;
                    float eWidth = rect.width * 0.2f;
                    float offset = -rect.height * 0.1f;
                    RectF eyeL = new RectF( fx - (eDist / 2) - (eWidth / 2),
                                            fy - (eWidth / 2) + offset,
                                            fx - (eDist / 2) + (eWidth / 2),
                                            fy + (eWidth / 2) + offset);
                    
                    RectF eyeR = new RectF( fx + (eDist / 2) - (eWidth / 2),
                                            fy - (eWidth / 2) + offset,
                                            fx + (eDist / 2) + (eWidth / 2),
                                            fy + (eWidth / 2) + offset);
                    
                    // 顔の上半分で目を検出し、x座標でソートする
                    MatOfRect eye = detectEye(grayMat, rect, eCascade);
                    // These estimates use the full face height because they are computed before
                    // detectEye changes rect.
                    if (eye != null) {
                        // 一度リスト型に直して判定
                        List<Rect> list = eye.toList();
                        // Sorting by centre x makes the first two entries the two leftmost
                        // detections, in image order.
                        Collections.sort(list, new EyeComparator());
                        
                        // 2つ以上検出できた場合のみ採用
                        if (list.size() >= 2) {
                            // 2つの目を絶対座標に直す
                            for (int i = 0; i < 2; i++) {
                                // Cascade results are relative to the face sub-region, so adding
                                // the face origin makes them image coordinates; only the two used
                                // boxes are moved.
                                list.get(i).x += rect.x;
                                list.get(i).y += rect.y;
                            }
                            
                            // 先頭2つを取り出す
                            eyeL = rect2Rect(list.get(0));
                            // With fewer than two detections the estimated boxes are kept.
                            eyeR = rect2Rect(list.get(1));
                        }
                        Debug.log("eye num = " + list.size());
                    }
                    
                    // 目設定
                    face.setEyes(eyeL, eyeR);
                    // Any exception stops the loop, but faces already added stay in the effect.
                    effect.addFace(face);
                }
            }
        } catch (Exception e) {
            // 例え何かのエラーが発生しても処理を止めない。
            Debug.error(e);
        }
    }
    
    // Rect->RectF 変換
    private RectF rect2Rect(Rect rect) {
        // Converts width and height into right and bottom edges, as RectF stores corners.
        return new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
    }

    // canny エッジ検出後に直線検出
    private Mat detectLines(Mat grayMat) {
        int minLineLength = 50;
        int maxGapBetweenLine = 10;
        int threshold = 50;
        Mat detectedEdges = new Mat();

        // Canny with thresholds 80 and 100, aperture 3 and the L2 gradient flag, then a
        // probabilistic Hough transform over the edge map.
        Imgproc.Canny(grayMat, detectedEdges, 80, 100, 3, true);
        Mat lines = new Mat();
        Imgproc.HoughLinesP(detectedEdges, lines, 1, Math.PI / 180, threshold,
                minLineLength, maxGapBetweenLine);
        // Each row of lines holds one segment as x1, y1, x2, y2; segments need 50 votes, 50 pixels
        // of length, and may bridge 10 pixel gaps.
        return lines;
    }
    
    // 顔検出
    private MatOfRect detectFaces(Mat grayMat, CascadeClassifier cascade) throws Exception {
        // Faces narrower than 120 pixels are ignored, and the upper limit is the full image width.
        final int MIN_FACE_SIZE = 120; // 顔の最低サイズ
        final int MAX_FACE_SIZE = grayMat.cols();
        final double SCALE_FACTOR = 1.1;
        final int MIN_NEIGHBORS = 2;

        // No offset is passed, so the whole image is searched and the results are already in image
        // coordinates.
        return detect(grayMat, null, MIN_FACE_SIZE, MAX_FACE_SIZE, SCALE_FACTOR,
                MIN_NEIGHBORS, cascade);
    }

    // 目判定 (顔の上半分のみを探索)
    private MatOfRect detectEye(Mat grayMat, Rect face, CascadeClassifier cascade) throws Exception {
        // Changes the caller's Rect in place, so the sub-region covers only the upper half of the
        // face.
        face.height = face.height * 1 / 2;
        // Integer division: a 200 pixel wide face allows eyes from 20 to 66 pixels.
        final int MIN_EYE_SIZE = face.width / 10; // 目の最低サイズ
        final int MAX_EYE_SIZE = face.width / 3; // 目の最大サイズ
        final double SCALE_FACTOR = 1.1;
        final int MIN_NEIGHBORS = 3;

        return detect(grayMat, face, MIN_EYE_SIZE, MAX_EYE_SIZE, SCALE_FACTOR,
                MIN_NEIGHBORS, cascade);
    }
    
    // 検出 (offset を指定する場合は座標が異なることに注意)
    private MatOfRect detect(Mat grayMat, Rect offset, int minSize, int maxSize,
            double scaleFactor, int minNeighbors, CascadeClassifier cascade) throws Exception {
        // Returns an empty MatOfRect, not null, when nothing is found.
        MatOfRect objects = new MatOfRect();
        
        Mat grayMat2 = null;
        // Without an offset the full image is searched; with one, a sub-matrix over that region is
        // built, sharing the image's pixels.
        if (offset == null) {
            grayMat2 = grayMat;
        } else {
            // 探索region指定 (顔範囲で再度探索)
            grayMat2 = new Mat(grayMat, offset);
        }
        // Flag 2 is marked as CV_HAAR_SCALE_IMAGE; sizes are square, so minSize and maxSize bound
        // both width and height.
        cascade.detectMultiScale(grayMat2, objects, scaleFactor, minNeighbors, 2, // CV_HAAR_SCALE_IMAGE
                new Size(minSize, minSize), new Size(maxSize, maxSize));
        
        if (offset != null) {
            // Only the sub-matrix header made here is released; the caller's grayMat is left
            // alone.
            grayMat2.release();
        }
        
        return objects;
    }
    
    // 中心のx座標でソート
    private class EyeComparator implements Comparator<Rect> {

        @Override
        public int compare(Rect lhs, Rect rhs) {
            // Compares horizontal centres with integer halves of the widths; a negative result
            // puts lhs further left.
            return (lhs.x + lhs.width / 2) - (rhs.x + rhs.width / 2);
        }
        
    }
}
